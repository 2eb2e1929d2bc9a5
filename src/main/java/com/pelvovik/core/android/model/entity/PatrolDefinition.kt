/*
 * Describes a patrol route definition whose fields are almost all nullable, plus checks that
 * callers use to validate it, filter lists of definitions and decide who may run it. The location
 * helpers place firstLocation ahead of the locations list and throw if either is missing.
 * canBePerformedBy checks the user's services against the multi-site flag, then the guard's site,
 * then the user's availability. The nested Schedule has its own validity and emptiness checks,
 * which treat nulls and zeros differently.
 */
package com.pelvovik.core.android.model.entity

import java.util.Date

data class PatrolDefinition(
    val archived: Boolean? = null,
    val definitionName: String? = null,
    val firstLocation: PatrolLocation? = null,
    val id: String? = null,
    val isMultiSite: Boolean? = null,
    val locations: List<PatrolLocation>? = null,
    val regionId: String? = null,
    val securityCompanyId: String? = null,
    val securityCompanyName: String? = null,
    val businessClient: BusinessClient? = null,
    val expectedDuration: Int? = null,
    val departmentIds: List<String>? = null,
    val numCheckpoints: Int? = null,
    val requiredServices: List<User.Details.Service>? = null,
    val schedule: Schedule? = null,
    val site: Site? = null,
    val surfaceId: String? = null,
    val surfaces: List<Surface>? = null,
    val timezone: String? = null,
    val imageUrl: String? = null,
    val returnToStart: Boolean = true,
    val proximityAlertDisabled: Boolean = false,
    // A mobile patrol, run ad hoc without a site (set by PatrolDefinitionEditActivity's switch).
    val userPatrolAdHoc: Boolean? = null
) {

    /**
     * Throws if firstLocation or locations is null; otherwise the first location comes before the
     * rest, e.g. first A plus [B, C] gives [A, B, C].
     */
    @Throws(Exception::class)
    fun allLocations(): List<PatrolLocation> =
        (firstLocation?.let { listOf(it) } ?: throw Exception("Null first location.")) +
                (locations ?: throw Exception("Null next locations."))

    @Throws(Exception::class)
    fun allCheckpoints(): List<PatrolLocation> = allLocations().filter {
        // Only an explicit false passes, so locations with a null point or a null isWaypoint are
        // left out as well.
        it.point?.isWaypoint == false
    }

    fun canBePerformedBy(user: User): Boolean {
        val isMulti = user.hasService(User.Details.Service.PATROL_MULTISITE)
        val isSingle = user.hasService(User.Details.Service.PATROL_SINGLE_SITE)
        val hasValidServiceForType =
            if (isMultiSite == true) isMulti else isSingle
        if (hasValidServiceForType.not()) return false
        if (user.isGuard) {
            // Only guards are checked, and only when the definition has a site id; a guard with no
            // assigned site then fails.
            site?.id?.let { siteId ->
                if (user.details?.assignedSite?.id != siteId) return false
            }
        }
        return user.operational?.status == User.Operational.Status.AVAILABLE
    }

    fun isValid(): Boolean {
        if (definitionName.isNullOrBlank()) return false
        // Multi-site definitions need no site id; all others need a non-empty one.
        if (isMultiSite != true && site?.id.isNullOrEmpty()) return false
        if (timezone.isNullOrBlank()) return false
        if (firstLocation == null) return false

        return true
    }

    data class Schedule(
        val days: List<Day>? = null,
        val startTime: Int? = null,
        val endTime: Int? = null,
        val interval: String? = null
    ) {

        fun isValid(): Boolean {
            // A null days list passes; only an explicit empty list fails, whereas isEmptySchedule
            // treats null and empty alike.
            if (days?.isEmpty() == true) return false
            if (startTime == null) return false
            if (endTime == null) return false
            // Fails when interval is null or empty.
            if (interval?.isEmpty() != false) return false

            return true
        }

        /**
         * Zero start and end times count as unset here, although isValid accepts zero.
         */
        fun isEmptySchedule(): Boolean = days.isNullOrEmpty() &&
                interval.isNullOrEmpty() &&
                (startTime == null || startTime == 0) &&
                (endTime == null || endTime == 0)

        enum class Day {
            MON, TUE, WED, THU, FRI, SAT, SUN
        }

        enum class Interval {

            HOUR_HALF, HOUR_ONE, HOUR_TWO, HOUR_THREE, HOUR_FOUR, HOUR_EIGHT, HOUR_TWELVE, HOUR_TWENTY_FOUR
        }
    }

    data class PatrolLocation(
        val checkPointSequence: Int? = null,
        val point: Point? = null,
        val qrCode: String? = null,
        val address: String? = null,
        val timestamp: Date? = null,
        var userDefined: Boolean = false,
        val taskId: String? = null
    )

    /**
     * A patrol is treated as virtual exactly when its proximity alerts are disabled.
     */
    fun isVirtualPatrol(): Boolean = proximityAlertDisabled

    fun isMultiSiteFlagSet(): Boolean = isMultiSite == true

    fun isArchived(): Boolean = archived == true

    fun isNotArchived(): Boolean = !isArchived()

    fun isReturnToStart(): Boolean = returnToStart

    fun matches(needle: String?): Boolean {
        // A null or blank needle matches every definition; otherwise a definition with a null
        // definitionName never matches.
        if (needle.isNullOrBlank()) return true
        return definitionName?.contains(needle, ignoreCase = true) == true
    }
}
