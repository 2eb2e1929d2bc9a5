/*
 * Models a trip as nullable data classes plus a status enum whose companion lists group the
 * states. Trip's predicates test currentStatus against those lists, and Status offers stepping
 * helpers that a caller can use to move a trip forward or back through its in-progress steps.
 * Route turns its pickup and stops into a flat Location list and rebuilds itself from one, taking
 * the first entry as the pickup.
 */
package com.pelvovik.core.android.model.entity

import com.pelvovik.core.android.R
import java.util.Date

/**
 * Every property has a default, so Trip() with no arguments is valid and every reader must cope
 * with nulls.
 */
data class Trip(
    val currentStatus: Status? = null,
    val currentStatusTimestamp: Date? = null,
    val id: String? = null,
    val passenger: TripPerson? = null,
    val paymentStatus: PaymentStatus? = null,
    val plannedRoute: Route? = null,
    val statusAudit: List<StatusAudit<Status>>? = null,
    val tripType: Type? = null,
    val actualRoute: Route? = null,
    val driver: TripPerson? = null,
    val driverFeedback: Feedback? = null,
    val passengerFeedback: Feedback? = null,
    val scheduledPickUpTime: Date? = null,
    val tripId: String? = null,
    val tripOptions: Options? = null
) {
    data class TripPerson(
        val user: User? = null,
        val estimatedDistanceToArrival: Int? = null,
        val estimatedTimeToArrival: Int? = null
    )
    enum class Status {
        DRAFT,
        NEW,
        NEW_ASSIGNED,
        IN_PROGRESS_EN_ROUTE,
        IN_PROGRESS_ON_SITE,
        IN_PROGRESS_SAFE_ON_SITE,
        IN_PROGRESS_VISUAL_CONTACT,
        IN_PROGRESS_TRIP_EN_ROUTE,
        IN_PROGRESS_TRIP_DESTINATION_ON_SITE,
        IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE,
        IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF,
        RESOLVED,
        RESOLVED_ESCALATED,
        RESOLVED_CANCELLED,
        RESOLVED_ABORTED;
        /**
         * Gives the previous step for five statuses and null for all others, including
         * IN_PROGRESS_EN_ROUTE, IN_PROGRESS_SAFE_ON_SITE and IN_PROGRESS_TRIP_EN_ROUTE. It is not
         * the inverse of rightStatus: for example, rightStatus of IN_PROGRESS_ON_SITE is
         * IN_PROGRESS_SAFE_ON_SITE, but leftStatus of IN_PROGRESS_SAFE_ON_SITE is null.
         */
        fun leftStatus() = when (this) {
            IN_PROGRESS_ON_SITE -> IN_PROGRESS_EN_ROUTE
            IN_PROGRESS_VISUAL_CONTACT -> IN_PROGRESS_SAFE_ON_SITE
            IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> IN_PROGRESS_TRIP_EN_ROUTE
            IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF
            IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF -> IN_PROGRESS_TRIP_EN_ROUTE
            else -> null
        }
        /**
         * Walks the in-progress statuses in enum order up to
         * IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE, which then goes to RESOLVED.
         * IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF also leads to RESOLVED. Every status outside the
         * in-progress steps returns null.
         */
        fun rightStatus() = when (this) {
            IN_PROGRESS_EN_ROUTE -> IN_PROGRESS_ON_SITE
            IN_PROGRESS_ON_SITE -> IN_PROGRESS_SAFE_ON_SITE
            IN_PROGRESS_SAFE_ON_SITE -> IN_PROGRESS_VISUAL_CONTACT
            IN_PROGRESS_VISUAL_CONTACT -> IN_PROGRESS_TRIP_EN_ROUTE
            IN_PROGRESS_TRIP_EN_ROUTE -> IN_PROGRESS_TRIP_DESTINATION_ON_SITE
            IN_PROGRESS_TRIP_DESTINATION_ON_SITE -> IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE
            IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE -> RESOLVED
            IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF -> RESOLVED
            else -> null
        }
        /**
         * Returns the receiver unchanged for the five listed statuses and null for every other, so
         * a caller can test the result for null to see whether the status is in that set.
         */
        fun rightStatusForOperator() = when (this) {
            IN_PROGRESS_EN_ROUTE -> IN_PROGRESS_EN_ROUTE
            IN_PROGRESS_ON_SITE -> IN_PROGRESS_ON_SITE
            IN_PROGRESS_SAFE_ON_SITE -> IN_PROGRESS_SAFE_ON_SITE
            IN_PROGRESS_VISUAL_CONTACT -> IN_PROGRESS_VISUAL_CONTACT
            NEW_ASSIGNED -> NEW_ASSIGNED
            else -> null
        }

        companion object {
            /**
             * These groups overlap. NEW_ASSIGNED, for example, is in newStatuses,
             * cancellableStatuses and beforePickupStatuses, so a status can pass several
             * predicates at once.
             */
            val newStatuses = listOf(NEW, NEW_ASSIGNED)
            val cancellableStatuses = listOf(NEW, NEW_ASSIGNED, IN_PROGRESS_EN_ROUTE)
            val beforePickupStatuses = listOf(
                NEW,
                NEW_ASSIGNED,
                IN_PROGRESS_EN_ROUTE,
                IN_PROGRESS_ON_SITE,
                IN_PROGRESS_SAFE_ON_SITE,
                IN_PROGRESS_VISUAL_CONTACT
            )
            val resolvedStatuses = listOf(
                RESOLVED,
                RESOLVED_ESCALATED,
                RESOLVED_ABORTED,
                RESOLVED_CANCELLED
            )
            /**
             * DRAFT, NEW and NEW_ASSIGNED are not in this list, and DRAFT is in none of the
             * companion lists.
             */
            val inProgressStatuses = listOf(
                IN_PROGRESS_EN_ROUTE,
                IN_PROGRESS_ON_SITE,
                IN_PROGRESS_SAFE_ON_SITE,
                IN_PROGRESS_VISUAL_CONTACT,
                IN_PROGRESS_TRIP_EN_ROUTE,
                IN_PROGRESS_TRIP_DESTINATION_ON_SITE,
                IN_PROGRESS_TRIP_DESTINATION_SAFE_ON_SITE,
                IN_PROGRESS_TRIP_PASSENGER_DROPPED_OFF
            )
            val abortedStatuses = listOf(RESOLVED_ABORTED)
            val cancelledStatuses = listOf(RESOLVED_CANCELLED)
            val completedSuccessfullyStatuses = listOf(RESOLVED)
            val completedUnsuccessfullyStatuses = listOf(RESOLVED_ESCALATED)
        }
    }
    enum class PaymentStatus {
        NOT_STARTED,
        PAYMENT_AUTHORISATION_FAILED,
        PAYMENT_AUTHORISED,
        PAYMENT_SUCCESSFUL,
        PAYMENT_FAILED
    }
    data class Route(
        val pickUpLocation: TripDefinitionLocation? = null,
        val route: List<TripDefinitionLocation>? = null,
        val distance: Int? = null,
        val time: Int? = null,
        val signature: String? = null
    ) {
        data class TripDefinitionLocation(
            val point: Point? = null,
            val address: String? = null,
            val checkPointSequence: Int? = null,
            val timestamp: Date? = null
        ) {
            fun toLocation() = Location(address = address, point = point, timestamp = timestamp)
            companion object {
                fun fromLocation(location: Location) =
                    TripDefinitionLocation(
                        point = location.point,
                        address = location.address,
                        timestamp = location.timestamp
                    )
            }
        }
        /**
         * Puts the pickup first, then the route entries in order. A null pickup is left out, and a
         * null route adds nothing. checkPointSequence is not copied into Location.
         */
        fun toLocations(): List<Location> {
            var list = listOf<Location>()
            list = list.plus(listOfNotNull(pickUpLocation?.toLocation()))
            list = list.plus(route?.map { it.toLocation() } ?: listOf())
            return list
        }
        // Waypoints are not counted as checkpoints
        fun toCheckpoints() = toLocations().filter { it.point?.isWaypoint != true }
        companion object {
            /**
             * Throws IndexOutOfBoundsException on an empty list. Distance, time and signature stay
             * null, and checkPointSequence is lost in a toLocations/fromLocations round trip.
             */
            fun fromLocations(locations: List<Location>): Route {
                val pickUpLocation = TripDefinitionLocation.fromLocation(locations[0])
                val route = locations.drop(1).map { TripDefinitionLocation.fromLocation(it) }
                return Route(pickUpLocation, route)
            }
        }

    }
    data class Feedback(
        val rating: Int? = null,
        val comment: String? = null
    )
    data class Type(
        val id: String? = null,
        val regionId: String? = null,
        val estimatedPrice: String? = null,
        val reliability: Int? = null,
        val securityCompanyId: String? = null,
        val securityCompanyName: String? = null,
        val serviceType: String? = null,
        val vehicleType: String? = null,
        val armed: Boolean = false,
        val unmarked: Boolean = false
    ) {
        /**
         * A null or unrecognised serviceType falls through to the standard string resource.
         */
        fun serviceTypeStringResource() = when (serviceType) {
            "TRANSPORT_SECURE" -> R.string.transport_type_transport_secure
            "TRANSPORT_PROTECTION" -> R.string.transport_type_transport_protection
            else -> R.string.transport_type_transport_standard
        }
    }
    data class Options(
        val noteToDriver: String? = null,
        val numPassengers: Int = 1
    )

    /**
     * Only NEW counts as not started, so a trip in NEW_ASSIGNED is already started.
     */
    fun isNotStarted() = currentStatus in listOf(Status.NEW)
    fun isNotPickedUp() = currentStatus in Status.beforePickupStatuses
    fun isStarted() = !isNotStarted()
    /**
     * With a null currentStatus, isNotStarted and isResolved are both false, so isStarted and
     * inProgress return true.
     */
    fun inProgress() = isStarted() && !isResolved()
    fun isResolved() = currentStatus in Status.resolvedStatuses
    fun isNotResolved() = !isResolved()
    fun isCancellable() = currentStatus in Status.cancellableStatuses
    /**
     * Counts checkpoints, which exclude waypoints. A pickup plus two destinations gives 3, which
     * is more than 2, so the result is true; a pickup and one destination gives 2, so it is false.
     */
    fun isMultipleStops() =
        (plannedRoute?.toCheckpoints()?.size ?: 0) > 2
    /**
     * A null or blank needle matches every trip. Otherwise the match is a case-insensitive
     * substring test on the driver's or passenger's display name. A missing user or name counts as
     * no match, because null == true is false.
     */
    fun matches(needle: String?) =
        needle.isNullOrBlank() ||
            driver?.user?.displayName()?.contains(needle, true) == true ||
            passenger?.user?.displayName()?.contains(needle, true) == true
}
