/*
 * Turns a trip's status into Android string and drawable resource IDs for display. Two extensions
 * on Trip read currentStatus and always return a resource, sending unlisted values to the aborted
 * entry. Two extensions on Trip.Status return null for statuses they do not map. statusLabelFor
 * wraps one of these and replaces null with an empty-status string, so its result is never null.
 */
package com.pelvovik.core.android.model.extensions

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.pelvovik.core.android.R
import com.pelvovik.core.android.model.entity.Trip

/**
 * DRAFT and NEW share the "new" label. Trip-leg statuses reuse the approach-leg labels: for
 * example, IN_PROGRESS_TRIP_EN_ROUTE shows the same text as IN_PROGRESS_EN_ROUTE. Any other value
 * reaching the else branch gets the aborted label, so this function never returns null.
 */
@StringRes
fun Trip.statusStringResource(): Int {
    return when(currentStatus) {
        Trip.Status.DRAFT -> R.string.status_new_enum
        Trip.Status.NEW -> R.string.status_new_enum
        Trip.Status.NEW_ASSIGNED -> R.string.status_assigned_enum
        Trip.Status.IN_PROGRESS_EN_ROUTE -> R.string.status_en_route_enum
        Trip.Status.IN_PROGRESS_ON_SITE -> R.string.status_on_site
        Trip.Status.IN_PROGRESS_SAFE_ON_SITE -> R.string.status_safe_on_site
        Trip.Status.IN_PROGRESS_VISUAL_CONTACT -> R.string.status_visual_contact
        Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE -> R.string.status_en_route_enum
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> R.string.status_on_site
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> R.string.status_safe_on_site
        Trip.Status.IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF -> R.string.trip_status_in_progress_trip_passenger_dropped_off
        Trip.Status.RESOLVED -> R.string.status_resolved_enum
        Trip.Status.RESOLVED_ESCALATED -> R.string.status_escalated_enum
        Trip.Status.RESOLVED_CANCELLED -> R.string.trip_status_resolved_cancelled
        Trip.Status.RESOLVED_ABORTED -> R.string.status_aborted
        else -> R.string.status_aborted
    }
}

/**
 * Statuses fall into five icons. DRAFT, NEW and NEW_ASSIGNED get the new icon, every IN_PROGRESS_*
 * status gets the in-progress icon, and RESOLVED gets the resolved icon. RESOLVED_ESCALATED and
 * RESOLVED_CANCELLED get the incomplete icon, while RESOLVED_ABORTED and any unlisted value get
 * the aborted icon.
 */
@DrawableRes
fun Trip.statusImageResource(): Int {
    return when (currentStatus) {
        Trip.Status.DRAFT -> R.drawable.icon_status_new
        Trip.Status.NEW -> R.drawable.icon_status_new
        Trip.Status.NEW_ASSIGNED -> R.drawable.icon_status_new
        Trip.Status.IN_PROGRESS_EN_ROUTE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_ON_SITE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_SAFE_ON_SITE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_VISUAL_CONTACT -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> R.drawable.icon_status_in_progress
        Trip.Status.IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF -> R.drawable.icon_status_in_progress
        Trip.Status.RESOLVED -> R.drawable.icon_status_resolved
        Trip.Status.RESOLVED_ESCALATED -> R.drawable.icon_status_incomplete
        Trip.Status.RESOLVED_CANCELLED -> R.drawable.icon_status_incomplete
        Trip.Status.RESOLVED_ABORTED -> R.drawable.icon_status_aborted
        else -> R.drawable.icon_status_aborted
    }
}

/**
 * This differs from Trip.statusStringResource in several ways. IN_PROGRESS_EN_ROUTE maps to
 * status_on_the_way, and the two destination statuses get destination-specific labels. DRAFT,
 * IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF and every RESOLVED_* variant return null, so callers must
 * handle null.
 */
@StringRes
fun Trip.Status.statusStringResource(): Int? {
    return when (this) {
        Trip.Status.NEW -> R.string.status_new_enum
        Trip.Status.NEW_ASSIGNED -> R.string.status_assigned_enum
        Trip.Status.IN_PROGRESS_EN_ROUTE -> R.string.status_on_the_way
        Trip.Status.IN_PROGRESS_ON_SITE -> R.string.status_on_site
        Trip.Status.IN_PROGRESS_SAFE_ON_SITE -> R.string.status_safe_on_site
        Trip.Status.IN_PROGRESS_VISUAL_CONTACT -> R.string.status_visual_contact

        // Trip modules
        Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE -> R.string.status_en_route_enum
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> R.string.at_destination_label
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> R.string.status_safe_at_destination

        Trip.Status.RESOLVED -> R.string.status_resolved_enum
        else -> null
    }
}

@StringRes
fun Trip.statusLabelFor(): Int {
    // A DRAFT trip gets null from the Status mapping and shows trip_state_status_empty. The same
    // happens when currentStatus is null, because the safe call skips the mapping.
    return currentStatus?.statusStringResource() ?: R.string.trip_state_status_empty
}

/**
 * Returns proper button label for current trip's status.
 * If it's an end of trip, the suggested button label is "Finish trip" value
 */
@StringRes
fun Trip.Status.buttonStringResource(): Int? {
    // Only in-progress statuses and RESOLVED have labels. DRAFT, NEW, NEW_ASSIGNED and the
    // RESOLVED_* variants return null. Trip-leg en route and dropped-off use action-specific
    // strings rather than the status labels above.
    return when (this) {
        Trip.Status.IN_PROGRESS_EN_ROUTE -> R.string.status_on_the_way
        Trip.Status.IN_PROGRESS_ON_SITE -> R.string.status_on_site
        Trip.Status.IN_PROGRESS_SAFE_ON_SITE -> R.string.status_safe_on_site
        Trip.Status.IN_PROGRESS_VISUAL_CONTACT -> R.string.status_visual_contact

        // Trip modules
        Trip.Status.IN_PROGRESS_TRIP_EN_ROUTE -> R.string.trip_action_status_trip_en_route
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> R.string.at_destination_label
        Trip.Status.IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> R.string.status_safe_at_destination
        Trip.Status.IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF -> R.string.trip_action_status_in_progress_trip_passenger_dropped_off
        Trip.Status.RESOLVED -> R.string.finish_trip_action
        else -> null
    }
}
