/*
 * Holds one user message with optional metadata, offering a case-insensitive search over title and
 * body and a check separating system notifications from direct messages.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class UserMessage(
    val id: String? = null,
    val title: String? = null,
    val body: String? = null,
    val senderId: String? = null,
    val recipientId: String? = null,
    val createdAt: Date? = null,
    val sentAt: Date? = null,
    val acknowledgedAt: Date? = null,
    val service: Service? = null,
    val objectId: String? = null,
    val notificationType: String? = null,
    val priority: Priority? = null
) {
    fun matches(needle: String?): Boolean =
        when {
            // A null needle matches every message; an empty needle matches whenever title or body
            // is non-null.
            needle == null -> true
            title?.contains(needle, true) == true -> true
            body?.contains(needle, true) == true -> true
            else -> false
        }

    /**
     * Any other notification type, including null, counts as system.
     */
    fun isSystem() = notificationType != "DIRECT_MESSAGE"

    enum class Service {
        DISTRESS,
        PATROL,
        USERS,
        EVENTS,
        TRANSPORT,
        ASSETS,
        NOTIFICATION,
        TASKS,
        TASK,
        REGION,
        MEDIA
    }

    enum class Priority {
        L,
        M,
        H
    }
}
