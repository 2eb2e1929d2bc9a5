/*
 * Keeps the user's current trip in memory, tells subscribers when it changes, and polls the
 * backend while that trip is unresolved. setActiveTrip is the one place the active trip is
 * published. It also shows or removes the tray notification and starts a poll timer. Each poll
 * sends the device location, and the trip it gets back goes through setActiveTrip again, so
 * polling continues until the trip resolves or is cleared. While transitionToStatus waits for a
 * reply, isUpdatingStatus makes location replies wait, so an older location reply cannot overwrite
 * the new status.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.R
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.model.network.StatusRequest
import com.pelvovik.core.android.notifications.NotificationManager
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.Timer
import java.util.TimerTask

class TripManager : Debuggable {

    /**
     * This block runs before the property initializers below, so the instance is registered first.
     * getInstance throws if no TripManager has been constructed yet.
     */
    init {
        instance = this
        debugSubscribe()
    }

    private val persistenceServices = PersistenceServices.getInstance()
    private val baseApplication = BaseApplication.instance

    val tripsUpdated = PublishSubject.create<Unit>()
    var trips: List<Trip> = emptyList()
        private set

    private var activeTrip: Trip? = null
    private var lastLocationUpdateTrip: Trip? = null
    val activeTripUpdated = PublishSubject.create<List<Trip>>()
    private var timerTask: TimerTask? = null
    /**
     * This is the delay before each poll: 5,000 ms, or 5 seconds.
     */
    private val pollingMillis = 5_000.toLong()
    private val keyLastSummaryTripId = "transport.manager.last.receipt.trip.id"
    /**
     * This is true from the moment a status request is sent until its reply is handled. While it
     * is true, location replies go to lastLocationUpdateTrip instead of replacing the active trip.
     */
    private var isUpdatingStatus = false

    companion object {
        private lateinit var instance: TripManager
        fun getInstance() = instance
    }

    fun getActiveTrip() = activeTrip

    fun setActiveTrip(trip: Trip?) {
        this.activeTrip = trip
        // Subscribers get an empty list when there is no trip and a one-element list otherwise.
        activeTripUpdated.onNext(if (trip == null) emptyList() else listOf(trip))
        // A null trip compares as not true, so it takes the else branch and the notification is
        // removed.
        if (trip?.isNotResolved() == true) {
            NotificationManager.getInstance().passiveNotificationToTray(
                99940,
                baseApplication.getString(R.string.trip_label),
                baseApplication.getString(R.string.trip_notification_active_trip_message),
                R.drawable.icon_tray_trip,
                true)
            pollLater()
        } else {
            NotificationManager.getInstance().removeFromTray(99940)
        }
    }

    fun refreshTrips() {
        fetchTrips().subscribeOnce { r -> r
            .onSuccess { trips ->
                this.trips = trips
                this.tripsUpdated.onNext(Unit)
            }
        }
    }

    private fun pollLater() {
        // This cancels any pending poll first, so at most one poll from this manager is pending.
        // Each call still creates a new Timer, and the task runs pollNow on that timer's thread.
        timerTask?.cancel()
        val timerTask = object : TimerTask() {
            override fun run() { pollNow() }
        }
        Timer().schedule(timerTask, pollingMillis)
        this.timerTask = timerTask
    }

    private fun pollNow() {
        // A null active trip ends the chain, because nothing else here schedules another poll.
        val activeTrip = activeTrip ?: return // If no trip, do not schedule a new poll.
        val tripId = activeTrip.id ?: throw Exception("Trying to refresh trip with no ID.")
        val point = LocationManager.getInstance().myPoint
        if (point == null) {
            // If there is no location fix yet, this tries again after another pollingMillis.
            pollLater()
            return
        }
        // A successful reply does not call pollLater directly. It reaches setActiveTrip, which
        // schedules the next poll only if the trip is still unresolved.
        transportAPI.updateUserLocation(tripId, point).subscribeOnce { r -> r
            .onSuccess { tripUpdated -> setTripFromLocationUpdate(tripUpdated) }
            .onError { error ->
                // If backend returns 404, it means someone else is now serving.
                val abort = (error as? APIError)?.status == 404
                if (abort) {
                    NotificationManager.getInstance().passiveNotificationToTray(
                        123, R.string.trip_reassigned_title,
                        R.string.trip_reassigned_successfully_label,
                        R.drawable.ic_notification_done)
                    // Marking the copy RESOLVED_CANCELLED makes setActiveTrip remove the tray
                    // notification and stop scheduling polls.
                    val cancelled = activeTrip.copy(currentStatus = Trip.Status.RESOLVED_CANCELLED)
                    setTripFromLocationUpdate(cancelled)
                }
                // This schedules another poll after every error except the 404 case.
                if (!abort) pollLater()
            }
        }
    }

    private fun setTripFromLocationUpdate(trip: Trip) {
        debugToast("Trip updated.")
        // During a status transition only the newest location reply is kept. Otherwise a reply is
        // applied only if its id matches the current active trip, so a reply for a trip that was
        // since replaced is dropped.
        if (isUpdatingStatus)
            lastLocationUpdateTrip = trip
        else if (trip.id == this.activeTrip?.id)
            setActiveTrip(trip)
    }

    fun transitionToStatus(status: Trip.Status) {
        val id = activeTrip?.id ?: throw Exception("In trip with no ID.")
        val point = LocationManager.getInstance().myPoint ?: throw Exception("In trip with no location.")
        // The current point is sent in both position fields of the request.
        val statusRequest = StatusRequest(point, point, status)
        isUpdatingStatus = true
        transportAPI.updateStatus(id, statusRequest).subscribeOnce { r -> r
            .onSuccess { trip ->
                setTripFromStatusUpdate(trip)
            }
            .onError {
                // On status failure the most recent held location update is applied; either way
                // isUpdatingStatus is cleared so later location updates are applied again.
                lastLocationUpdateTrip?.also { setTripFromStatusUpdate(it) }
                isUpdatingStatus = false
            }
        }
    }

    private fun setTripFromStatusUpdate(trip: Trip) {
        isUpdatingStatus = false
        lastLocationUpdateTrip = null
        setActiveTrip(trip)
        // This schedules a poll whatever the new status is. If the trip has no active trip when
        // the poll runs, pollNow simply stops.
        this.pollLater()
    }

    fun setLastSummaryShown(tripId: String?) {
        persistenceServices.putString(keyLastSummaryTripId, tripId)
    }

    fun wasLastSummaryShown(tripId: String?): Boolean {
        return (persistenceServices.getString(keyLastSummaryTripId) == tripId)
    }

    /**
     * If the user, its general data or the regionId is null, this throws at the call site instead
     * of returning an errored Observable. The two functions below behave the same way.
     */
    fun fetchAddress(point: Point) = persistenceServices.user?.general?.regionId
        ?.let { regionId -> regionsAPI.getAddress(regionId, point) }
        ?: throw Exception("No regionId for address.")

    fun fetchAvailableTypes(route: Trip.Route) = persistenceServices.user?.general?.regionId
        ?.let { regionId -> transportAPI.getAvailableTypes(regionId, route) }
        ?: throw Exception("No regionId for types.")

    fun fetchWaypointedRoute(route: Trip.Route) = persistenceServices.user?.general?.regionId
        ?.let { regionId -> regionsAPI.getRoute(regionId, route) }
        ?: throw Exception("No regionId for route.")

    /**
     * The trip is accepted with the current user, carrying the current location and an available
     * status.
     */
    fun acceptTrip(id: String)
            = LocationManager.getInstance().myUserWithCurrentLocation().withStatusAvailable()
        .let { user -> transportAPI.acceptTrip(id, user) }

    /**
     * Unlike transitionToStatus, this leaves isUpdatingStatus and the active trip unchanged. The
     * caller must handle the returned Observable.
     */
    fun updateTripStatus(tripId: String, status: Trip.Status): Observable<Result<Trip>>{
        val point = LocationManager.getInstance().myPoint ?: throw Exception("In trip with no location.")
        val statusRequest = StatusRequest(point, point, status)
        return transportAPI.updateStatus(tripId, statusRequest)
    }

    fun fetchTrip(id: String) = transportAPI.getTripById(id)
    fun fetchUnresolvedTrips() = transportAPI.getTrips(includeResolved = false)
    fun fetchTrips() = transportAPI.getTrips(includeResolved = true)
    fun fetchRecentTrips(limit: Int) = transportAPI.getTripsForUser(limit)
    fun bookTrip(trip: Trip) = transportAPI.bookTrip(trip)

    fun cancelTrip(id: String) = transportAPI.cancelTrip(id)
    fun abortTrip(id: String) = transportAPI.abortTrip(id)
    fun assignTrip(id: String, user: User) = transportAPI.assignTrip(id, user)

    /**
     * When n is 0 this returns the active trip. Otherwise s[1] chooses a command.
     */
    override fun debugProcess(s: List<String>, n: Int): Any? = when {
        n == 0 -> activeTrip
        s[1] == "feedback" -> { persistenceServices.putString(keyLastSummaryTripId, null); "Cleared ID of last summary/feedback." }
        // This assigns activeTrip directly instead of calling setActiveTrip. So activeTripUpdated
        // does not emit, and the tray notification stays.
        s[1] == "clear" -> { activeTrip = null; timerTask?.cancel(); "Cleared active trip and cancelled polling." }
        s[1] == "list" -> trips
        else -> "-"
    }

    /**
     * NetworkServices is looked up again on each access instead of being cached when the manager
     * is built.
     */
    private val transportAPI get() = NetworkServices.getInstance().transportAPI
    private val regionsAPI get() = NetworkServices.getInstance().regionsAPI
}
