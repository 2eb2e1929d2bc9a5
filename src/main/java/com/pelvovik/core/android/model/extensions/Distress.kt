/*
 * Maps a distress or a bare distress status to Android resource ids for display: status text, a
 * button label built from rightStatus(), and a status icon. Each helper is a plain when over the
 * status enum, and callers resolve the returned Int through the resource system themselves. The
 * two text mappings differ for en route, all safe and escalated, so a distress and its status
 * alone can show different wording.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Distress.Status.*

fun Distress.statusStringResource(): Int =
    when (currentStatus) {
        NEW -> R.string.status_new_enum
        NEW_ASSIGNED -> R.string.status_assigned_enum
        IN_PROGRESS_EN_ROUTE -> R.string.status_en_route_enum
        IN_PROGRESS_ON_SITE -> R.string.status_on_site
        IN_PROGRESS_SAFE_ON_SITE -> R.string.status_safe_on_site
        IN_PROGRESS_VISUAL_CONTACT -> R.string.status_visual_contact
        IN_PROGRESS_ALL_SAFE -> R.string.status_contact_made
        RESOLVED -> R.string.status_resolved_enum
        RESOLVED_ESCALATED -> R.string.distress_status_resolved_escalated
        RESOLVED_ABORTED -> R.string.status_aborted
        else -> R.string.status_aborted
    }

fun Distress.Status.stringResource(): Int =
    when (this) {
        NEW -> R.string.status_new_enum
        NEW_ASSIGNED -> R.string.status_assigned_enum
        IN_PROGRESS_EN_ROUTE -> R.string.status_on_the_way
        IN_PROGRESS_ON_SITE -> R.string.status_on_site
        IN_PROGRESS_SAFE_ON_SITE -> R.string.status_safe_on_site
        IN_PROGRESS_VISUAL_CONTACT -> R.string.status_visual_contact
        IN_PROGRESS_ALL_SAFE -> R.string.status_all_safe_enum
        RESOLVED -> R.string.status_resolved_enum
        RESOLVED_ESCALATED -> R.string.status_escalated_enum
        RESOLVED_ABORTED -> R.string.status_aborted
    }

/**
 * Uses the text of whatever rightStatus() returns; when that is null, the unknown label is used
 * instead.
 */
fun Distress.Status.rightButtonLabelFor() = this.rightStatus()?.stringResource() ?: R.string.status_unknown

/**
 * All five in-progress states share one icon, and NEW and NEW_ASSIGNED share another; unmatched
 * values fall back to the aborted icon.
 */
fun Distress.statusImageResource(): Int =
    when (currentStatus) {
        NEW -> R.drawable.icon_status_new
        NEW_ASSIGNED -> R.drawable.icon_status_new
        IN_PROGRESS_EN_ROUTE -> R.drawable.icon_status_in_progress
        IN_PROGRESS_ON_SITE -> R.drawable.icon_status_in_progress
        IN_PROGRESS_SAFE_ON_SITE -> R.drawable.icon_status_in_progress
        IN_PROGRESS_VISUAL_CONTACT -> R.drawable.icon_status_in_progress
        IN_PROGRESS_ALL_SAFE -> R.drawable.icon_status_in_progress
        RESOLVED -> R.drawable.icon_status_resolved
        RESOLVED_ESCALATED -> R.drawable.icon_status_incomplete
        RESOLVED_ABORTED -> R.drawable.icon_status_aborted
        else -> R.drawable.icon_status_aborted
    }
