/*
 * Turns TaskItem state into display resources and text for lists and map markers. Most functions
 * are pure lookups that return resource IDs, and the ones that take a Context resolve those IDs
 * into strings. secondarySummaryText chains several fallbacks, and its last step reads site and
 * business client data from the RegionManager singleton. The marker functions pick drawables by
 * whether a task is a parent and whether its category is MAINTENANCE.
 */
package com.pelvovik.core.android.model.extensions

import android.content.Context
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.service.RegionManager
import com.pelvovik.core.android.util.DateUtil
import com.pelvovik.core.android.util.toHumanLongTimeDateString

/**
 * WAITING shares the in-progress icon, and a task with a null status shows the aborted icon.
 */
fun TaskItem.statusImageResource(): Int = when(status) {
    TaskItem.Status.NEW -> R.drawable.icon_status_new
    TaskItem.Status.IN_PROGRESS -> R.drawable.icon_status_in_progress
    TaskItem.Status.WAITING -> R.drawable.icon_status_in_progress
    TaskItem.Status.RESOLVED_COMPLETE -> R.drawable.icon_status_resolved
    TaskItem.Status.RESOLVED_INCOMPLETE -> R.drawable.icon_status_incomplete
    TaskItem.Status.RESOLVED_ABORTED -> R.drawable.icon_status_aborted
    null -> R.drawable.icon_status_aborted
}

/**
 * NOT_RATED through LOW are green, MEDIUM is orange, and HIGH and VERY_HIGH are red; a null rating
 * gets purple.
 */
fun TaskItem.severityColorResource(): Int = when(severityRating) {
    Event.General.SeverityRating.NOT_RATED -> R.color.sr_green
    Event.General.SeverityRating.VERY_LOW -> R.color.sr_green
    Event.General.SeverityRating.LOW -> R.color.sr_green
    Event.General.SeverityRating.MEDIUM -> R.color.sr_orange
    Event.General.SeverityRating.HIGH -> R.color.sr_red
    Event.General.SeverityRating.VERY_HIGH -> R.color.sr_red
    else -> R.color.sr_purple1
}

fun TaskItem.Status.stringResource(): Int = when(this) {
    TaskItem.Status.NEW -> R.string.status_new_enum
    TaskItem.Status.IN_PROGRESS -> R.string.status_in_progress_enum
    TaskItem.Status.WAITING -> R.string.status_task_waiting
    TaskItem.Status.RESOLVED_COMPLETE -> R.string.status_completed
    TaskItem.Status.RESOLVED_INCOMPLETE -> R.string.status_resolved_incomplete_enum
    TaskItem.Status.RESOLVED_ABORTED -> R.string.status_aborted
}

fun TaskItem.Evidence.Type.stringResource() = when (this) {
    TaskItem.Evidence.Type.CHECKBOX -> R.string.task_evidence_type_checkbox
    TaskItem.Evidence.Type.QRCODE -> R.string.qr_code_title
    TaskItem.Evidence.Type.DESCRIPTION -> R.string.description_label
    TaskItem.Evidence.Type.NUMERIC -> R.string.task_evidence_type_numeric
    TaskItem.Evidence.Type.AUDIO -> R.string.audio_label
    TaskItem.Evidence.Type.IMAGE -> R.string.image_title
    TaskItem.Evidence.Type.VIDEO -> R.string.video_label
    TaskItem.Evidence.Type.OPTION_SINGLE -> R.string.single_option_label
    TaskItem.Evidence.Type.OPTION_MULTIPLE -> R.string.multiple_option_label
    TaskItem.Evidence.Type.SIGNATURE -> R.string.signature_label
    TaskItem.Evidence.Type.UNKNOWN -> R.string.unknown_label
}

/**
 * Resolves the label through the given context, so the text follows that context's current
 * resource configuration.
 */
fun TaskItem.Evidence.Type.description(context: Context): String = context.getString(stringResource())

/**
 * Fills the multiline template with the type's resolved label and the free-text description; a
 * null type passes null as the first format argument.
 */
fun TaskItem.Evidence.displayMultiline(context: Context): String =
    context.getString(R.string.task_edit_evidence_multiline, type?.stringResource()?.let { context.getString(it) }, description)

/**
 * Returns the first text available among these: a schedule window or duration text, the
 * description, a started or finished timestamp sentence, and then a site or business client name.
 * It returns null only when all of them are missing.
 */
fun TaskItem.secondarySummaryText(context: Context): String? =
    DateUtil.humanWindowAndOrDuration(
        startDate = schedule?.startAfter,
        endDate = schedule?.finishBefore,
        duration = expectedDuration,
        context = context
    ) ?: when {
        // An empty description is skipped just like a null one, so the result falls through to the
        // timestamps.
        !description.isNullOrEmpty() -> description
        else -> {
            val taskStartDate: String? = timeStarted?.toHumanLongTimeDateString()
            val taskFinishDate: String? = timeFinished?.toHumanLongTimeDateString()
            var value: String? = null
            // Set the value to prioritise finish date first.
            taskStartDate?.let { date ->
                value = context.getString(R.string.task_sublabel_started_at, date)
            }
            // This runs after the start block, so when both dates exist the finished-at sentence
            // replaces the started-at one. For example, a task started at 9:00 and finished at
            // 10:00 yields only the finished sentence.
            taskFinishDate?.let { date ->
                value = context.getString(R.string.task_sublabel_finished_at, date)
            }
            // The business client lookup runs only when there is no timestamp text and the site
            // lookup returns null.
            value // return date value
            // If no date value then get site or business client name
            ?: RegionManager.getInstance()
                .run { siteInfoOrNull(siteId) ?: businessClientInfoOrNull(businessClientId) }
        }
    }

/**
 * A MAINTENANCE task gets a purple marker: a teardrop for a parent and a circle for a child. Every
 * other category, null included, gets the cleaning marker for a parent and the subsequent-location
 * marker for a child.
 */
fun mapIconImageResource(isParent: Boolean = true, taskCategory: String?): Int {
    return if (isParent && listOf("MAINTENANCE").contains(taskCategory)) {
        R.drawable.icon_light_purple_teardrop
    } else if(!isParent && listOf("MAINTENANCE").contains(taskCategory)) {
        R.drawable.icon_light_purple_circle
    } else if(isParent) {
        R.drawable.icon_cleaning_task
    } else if(!isParent) {
        R.drawable.icon_task_subsequent_location_marker
    } else {
        throw Exception()
    }
}

/**
 * Halo counterpart of mapIconImageResource with the same four-way branching, so each marker case
 * has a matching halo; isParent also defaults to true here.
 */
fun mapHaloImageResource(isParent: Boolean = true, taskCategory: String?): Int {
    return if (isParent && listOf("MAINTENANCE").contains(taskCategory)) {
        R.drawable.icon_light_purple_teardrop_halo
    } else if (!isParent && listOf("MAINTENANCE").contains(taskCategory)) {
        R.drawable.icon_light_purple_circle_overlay
    } else if(isParent) {
        R.drawable.icon_tear_green_halo
    } else if(!isParent) {
        R.drawable.icon_round_cleaner_overlay
    } else {
        throw Exception()
    }
}
