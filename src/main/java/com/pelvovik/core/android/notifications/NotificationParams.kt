package com.pelvovik.core.android.notifications

import com.pelvovik.core.android.model.entity.UserMessage
import java.util.Date

/**
 * Format of the data block in notifications:
 *
 * {
 *     "id" : "<id>",
 *     "sid" : "<site unique id>",
 *     "svc" : "<Service>",
 *     "type" : "<Type>",
 *     "priority" : "<Priority>",
 *     "time" : "<time>",
 *     "title" : "<title>",
 *     "body" : "<body>"
 *     "oid" : "<id of associated object>"
 * }
 *
 */

data class NotificationParams(
    val id : String? = null,
    val sid : String? = null,
    val svc : UserMessage.Service? = null,
    val type : Type? = null,
    val time : String? = null,
    val priority : UserMessage.Priority? = null,
    val title : String? = null,
    val body : String? = null,
    val oid : String? = null,

    // Identifier of the notification in the tray.
    val trayId : Int? = null
) {
    /**
     * Values are matched by exact name against the "type" field, so renaming a constant stops
     * matching payloads that use the old name.
     */
    enum class Type {
        NEW,
        ASSIGNED,
        ESCALATED,
        START_SCHEDULED_TASK,
        PATROL_START,
        PATROL_STARTED,
        PATROL_COMPLETED,
        SAFE_ON_SITE,
        CANCELLED,
        SITE_UPDATED;

        /**
         * True only for NEW and ASSIGNED.
         */
        fun newOrAssigned() = listOf(NEW, ASSIGNED).contains(this)
    }

    /**
     * The notification's own time string is not parsed; the message is stamped with the current
     * moment of conversion. Type and trayId are not carried over.
     */
    fun toUserMessage() = UserMessage(
        id = id,
        title = title,
        body = body,
        senderId = sid,
        createdAt = Date(),
        service = svc,
        objectId = oid,
        priority = priority
    )

    companion object {
        // Matching is exact and case-sensitive on the enum constant name, so a null, blank or
        // unknown string gives null rather than an exception.
        fun serviceFrom(s: String?) = s?.let { ss -> UserMessage.Service.values().find { it.name == ss } }
        fun typeFrom(s: String?) = s?.let { ss -> NotificationParams.Type.values().find { it.name == ss } }
        fun priorityFrom(s : String?) = s?.let { ss -> UserMessage.Priority.values().find { it.name == ss } }
    }
}
