/*
 * Maps patrol status to string and icon resource ids and filters scan locations down to
 * checkpoints. The text helper tolerates a missing status, while the icon helper relies on
 * currentStatus() returning one.
 */
package com.pelvovik.core.android.model.extensions

import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Patrol

fun Patrol.Status.stringResource(): Int =
    when (this) {
        Patrol.Status.NEW -> R.string.status_new_enum
        Patrol.Status.IN_PROGRESS -> R.string.status_in_progress_enum
        Patrol.Status.RESOLVED_SUCCESSFUL -> R.string.patrol_status_resolved_complete
        Patrol.Status.RESOLVED_INCOMPLETE -> R.string.patrol_status_resolved_incomplete
        Patrol.Status.RESOLVED_ABORTED -> R.string.status_aborted
    }

/**
 * Reads the nullable currentStatus property; a null status shows the unknown label.
 */
fun Patrol.statusStringResource(): Int = currentStatus?.stringResource() ?: R.string.status_unknown

fun Patrol.statusImageResource(): Int =
    when (currentStatus()) {
        Patrol.Status.NEW -> R.drawable.icon_status_new
        Patrol.Status.IN_PROGRESS -> R.drawable.icon_status_in_progress
        Patrol.Status.RESOLVED_SUCCESSFUL -> R.drawable.icon_status_resolved
        Patrol.Status.RESOLVED_INCOMPLETE -> R.drawable.icon_status_incomplete
        Patrol.Status.RESOLVED_ABORTED -> R.drawable.icon_status_aborted
    }

// Keeps only scan locations whose defined point exists and is not a waypoint
fun List<Patrol.PatrolScanLocation>?.allCheckPoints(): List<Patrol.PatrolScanLocation>? =
    this?.filter { it.definedLocation?.point?.isWaypoint == false }
