/*
 * Models a distress case between a distressee and a responder, with its status history, estimates
 * and a current status that drives the derived flags. Status orders the in-progress steps into a
 * chain that leftStatus and rightStatus walk one step at a time, and its companion groups the
 * values into lists. The isNew, isResolved and inProgress checks all read currentStatus, while
 * displayEta and matches read the two users for display and search.
 */
package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.util.calculateDistanceInMeters
import com.pelvovik.core.android.util.getDistanceString
import com.pelvovik.core.android.util.getTimeStringFromMinutes
import java.util.Date

data class Distress(
    val id: String? = null,
    val ref: String? = null,
    val statusAudit: List<StatusAudit<Status>>? = null,
    val distressee: User? = null,
    val responder: User? = null,
    val estimatedTime: Long? = null,
    val estimatedDistance: Double? = null,
    val currentStatusTimestamp: Date? = null,
    val currentStatus: Status? = null
) {

    enum class Status {
        NEW,
        NEW_ASSIGNED,
        IN_PROGRESS_EN_ROUTE,
        IN_PROGRESS_ON_SITE,
        IN_PROGRESS_SAFE_ON_SITE,
        IN_PROGRESS_VISUAL_CONTACT,
        IN_PROGRESS_ALL_SAFE,
        RESOLVED,
        RESOLVED_ESCALATED,
        RESOLVED_ABORTED;

        /**
         * Steps back one stage along the in-progress chain; EN_ROUTE and every value outside the
         * chain give null, so callers must handle having no earlier step.
         */
        fun leftStatus(): Status? {
            return when (this) {
                IN_PROGRESS_ALL_SAFE -> IN_PROGRESS_VISUAL_CONTACT
                IN_PROGRESS_VISUAL_CONTACT -> IN_PROGRESS_SAFE_ON_SITE
                IN_PROGRESS_SAFE_ON_SITE -> IN_PROGRESS_ON_SITE
                IN_PROGRESS_ON_SITE -> IN_PROGRESS_EN_ROUTE
                else -> null
            }
        }

        /**
         * Steps forward one stage; ALL_SAFE leads out of the chain to RESOLVED, and values outside
         * the chain give null.
         */
        fun rightStatus(): Status? {
            return when (this) {
                IN_PROGRESS_ALL_SAFE -> RESOLVED
                IN_PROGRESS_VISUAL_CONTACT -> IN_PROGRESS_ALL_SAFE
                IN_PROGRESS_SAFE_ON_SITE -> IN_PROGRESS_VISUAL_CONTACT
                IN_PROGRESS_ON_SITE -> IN_PROGRESS_SAFE_ON_SITE
                IN_PROGRESS_EN_ROUTE -> IN_PROGRESS_ON_SITE
                else -> null
            }
        }

        companion object {
            val newStatuses = listOf(NEW, NEW_ASSIGNED)

            val inProgressStatuses = listOf(
                IN_PROGRESS_EN_ROUTE,
                IN_PROGRESS_ON_SITE,
                IN_PROGRESS_SAFE_ON_SITE,
                IN_PROGRESS_VISUAL_CONTACT,
                IN_PROGRESS_ALL_SAFE
            )

            val abortedStatuses = listOf(RESOLVED_ABORTED)

            val completedSuccessfullyStatuses = listOf(Trip.Status.RESOLVED)

            val completedUnsuccessfullyStatuses = listOf(Trip.Status.RESOLVED_ESCALATED)
        }
    }

    val isNew get() = listOf(Status.NEW, Status.NEW_ASSIGNED).contains(currentStatus)

    /**
     * Everything that is neither new nor resolved counts as in progress, so a null currentStatus
     * also yields true here.
     */
    fun inProgress() = !isNew && !isResolved

    val isResolved get() = listOf(Status.RESOLVED, Status.RESOLVED_ESCALATED, Status.RESOLVED_ABORTED).contains(currentStatus)

    val isNotResolved get() = !isResolved

    fun involvesUser(user: User): Boolean {
        // Matches when the general id of either party equals the given user's general id.
        return distressee?.general?.id == user.general?.id || responder?.general?.id == user.general?.id
    }

    fun displayEta(): String {
        var distanceMeters = estimatedDistance ?: 0.0
        var estimateMinutes = estimatedTime ?: 0L
        val distresseeLocation = distressee?.operational?.location?.point
        val responderLocation = responder?.operational?.location?.point
        // Recomputes only when the stored distance is effectively zero and both points are known;
        // for example, 1000 m straight-line gives 1000 / 83.3 = 12 minutes after truncation.
        if (distresseeLocation != null && responderLocation != null && distanceMeters < 0.001) {
            distanceMeters = calculateDistanceInMeters(
                distresseeLocation.toLatLng(),
                responderLocation.toLatLng()
            )
            // Estimate from straight-line distance at 83.3 metres per minute
            estimateMinutes = (distanceMeters / 83.3).toLong()
        }
        return "${getDistanceString(distanceMeters)} / ${getTimeStringFromMinutes(estimateMinutes)}"
    }

    fun matches(needle: String?): Boolean {
        // Null or blank search text matches every case; otherwise either display name must contain
        // it, ignoring case.
        if (needle.isNullOrBlank()) return true
        return responder?.displayName()?.contains(needle, ignoreCase = true) == true ||
                distressee?.displayName()?.contains(needle, ignoreCase = true) == true
    }
}
