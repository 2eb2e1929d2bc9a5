/*
 * Holds optional criteria for narrowing a list of user messages, where null or empty fields impose
 * no constraint. filter keeps the messages that pass every set criterion, and count reports how
 * many criteria are active.
 */
package com.pelvovik.core.android.helper

import com.pelvovik.core.android.model.entity.UserMessage
import java.util.Date

data class MessageFilter(
    val fromDate: Date? = null,
    val toDate: Date? = null,
    val includeAcknowledged: Boolean? = null,
    val senderId: String? = null,
    val recipientId: String? = null,
    val participantIds: List<String> = emptyList(),
) {
    fun filter(list: List<UserMessage>) = list.filter { message -> matches(message) }
    /**
     * The date range counts as one criterion, and includeAcknowledged counts only when false. For
     * example, fromDate, toDate and senderId set gives 2.
     */
    fun count() = listOf(
        fromDate != null || toDate != null,
        includeAcknowledged == false,
        senderId != null,
        recipientId != null,
        participantIds.isNotEmpty()
    ).count { it }

    private fun matches(message: UserMessage): Boolean {
        val messageDate = message.createdAt
        // Messages with no createdAt pass both date checks. Bounds are inclusive because after and
        // before are strict.
        if (messageDate != null && fromDate?.after(messageDate) == true)
            return false
        if (messageDate != null && toDate?.before(messageDate) == true)
            return false
        if (includeAcknowledged == false && message.acknowledgedAt != null)
            return false
        if (senderId != null || recipientId != null) {
            // This passes if either side matches. With senderId "a" and recipientId null, a
            // message from "a" passes.
            if (message.senderId != senderId && message.recipientId != recipientId) {
                return false
            }
        }
        // Both sender and recipient must be in participantIds.
        return participantIds.isEmpty() || (participantIds.contains(message.senderId) && participantIds.contains(message.recipientId))
    }
}
