/*
 * Polls the fused location provider on a self-rescheduling timer and keeps the latest fix as both
 * a Point and a timestamped Location. Each fix is saved as JSON, announced on locationUpdated, and
 * posted to the server once enough time has passed or the device has moved far enough. The
 * constructor publishes itself as the singleton, restores the saved location, and starts polling
 * after 100 ms. Both the polling interval and the accuracy requested depend on app state read on
 * each cycle. A debug command handler can inject points, offsets and address lookups through the
 * same setPoint path that real fixes use.
 */
package com.pelvovik.core.android.service

import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.DebugActivity
import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.helper.StaticData
import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.model.network.MatchingLocationsResult
import com.pelvovik.core.android.util.calculateDistanceInMeters
import com.pelvovik.core.android.util.typeclasses.Result
import com.pelvovik.core.android.util.typeclasses.subscribeOnce
import com.pelvovik.core.android.util.typeclasses.subscribeOnceUI
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/**
 * Constructing this class throws IOException if the saved location JSON cannot be parsed.
 */
class LocationManager @Throws(IOException::class) constructor() : Debuggable {

    private val persistenceServices = PersistenceServices.getInstance()
    private val keyLastLocation = "location.manager.last.location"

    val timerIntervalInstant = 1000L
    private val timerIntervalShort = 5000L
    private val timerIntervalMedium = 30000L
    private val timerIntervalLong = 900000L

    var myLocation: Location? = null
        private set
    var myPoint: Point? = null
        private set

    val locationUpdated = PublishSubject.create<Unit>()

    var mapDisplayed = false
    /**
     * Set on every getLocation call and read afterwards by calcWaitLength, so its value always
     * reflects the most recent poll.
     */
    private var activeTasks = false
    /**
     * Holds the pending poll so that rescheduling or the debug "timer 0" command can cancel it
     * before another one is armed.
     */
    private var timerTask: TimerTask? = null

    // distances are meters
    // times are milliseconds
    private val thresholdDist = 100.0
    /**
     * Five minutes. Together with lastTime it forces a server send at least this often while fixes
     * keep arriving.
     */
    private var thresholdTime = 1000 * 60 * 5L
    /**
     * Starts at 0, so the first fix always exceeds the time threshold and is sent.
     */
    private var lastTime = 0L
    private var lastPoint = Point(0.0, 0.0)

    /**
     * Requires myLocation to be non-null. setPoint assigns it just before calling this.
     */
    private fun saveLocation() {
        persistenceServices.user?.withLocation(myLocation!!)
        persistenceServices.putString(
            keyLastLocation,
            persistenceServices.moshi.adapter(Location::class.java).toJson(myLocation)
        )
    }

    @Throws(IOException::class)
    private fun loadLocation() {
        // If nothing has been saved yet, both myLocation and myPoint stay null.
        val locationJson = persistenceServices.getString(keyLastLocation)
        myLocation = locationJson?.let {
            persistenceServices.moshi.adapter(Location::class.java).fromJson(locationJson)
        }
        myPoint = myLocation?.point
    }

    init {
        // Assigned before anything else runs, so getInstance works from code reached during the
        // initial load and poll.
        instance = this
        debugSubscribe()
        loadLocation()
        getLocationAfterWaiting(100)
    }

    /**
     * Cancels any pending poll first, so only one chain of polls is ever scheduled. A wait below 1
     * runs the poll immediately on the caller's thread.
     */
    fun getLocationAfterWaiting(wait: Long = 0) {
        timerTask?.cancel()
        log("Waiting $wait for next location.")
        if (wait < 1) {
            getLocation()
        } else {
            val timerTask = object : TimerTask() {
                override fun run() {
                    getLocation()
                }
            }
            // Each call creates a new Timer to run its task.
            Timer().schedule(timerTask, wait)
            this.timerTask = timerTask
        }
    }

    /**
     * Requests a single fix and then schedules the next poll. The callback runs later on the main
     * looper, so this method returns before the fix arrives.
     */
    private fun getLocation() {
        val distressActive = DistressManager.getInstance().activeDistress != null
        val tripActive = TripManager.getInstance().getActiveTrip() != null
        val patrolActive = PatrolManager.getInstance().getActivePatrol() != null
        activeTasks = (TaskManager.getInstance().getActiveTask().isNotEmpty())

        // Any active distress, trip, patrol or task switches to high-accuracy mode. Only
        // activeTasks, the map or a visible activity changes the wait length in calcWaitLength.
        val quickTimer = distressActive || tripActive || patrolActive || activeTasks

        val priority = if (quickTimer)
            LocationRequest.PRIORITY_HIGH_ACCURACY
        else
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY

        val locationClient = LocationServices.getFusedLocationProviderClient(BaseApplication.instance)
        val locationRequest = LocationRequest.create()
            .setPriority(priority)
            .setInterval(1000)
            .setNumUpdates(1)

        try {
            locationClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    onLocation(locationResult.lastLocation)
                }
            }, Looper.getMainLooper())
        } catch (_: SecurityException) {
        }

        val desiredTimerLength = calcWaitLength()
        getLocationAfterWaiting(desiredTimerLength)

    }

    /**
     * Checks conditions in order, and the first match wins. For example, with the map shown and
     * tasks active, the result is 1000 ms, not 5000 ms. With nothing visible and no tasks, the
     * next poll comes after 900000 ms (15 minutes).
     */
    private fun calcWaitLength(): Long {
        val activityDisplayed = ActivityManager.getInstance().visibleActivity != null
        return when {
            mapDisplayed -> timerIntervalInstant
            activeTasks -> timerIntervalShort
            activityDisplayed -> timerIntervalShort
            else -> timerIntervalLong
        }
    }

    /**
     * Used only by the debug "get" command. It reads the provider's cached location instead of
     * requesting a new fix and does not touch the timer.
     */
    private fun getLastLocation() {
        val locationClient =
            LocationServices.getFusedLocationProviderClient(BaseApplication.instance)
        try {
            locationClient.lastLocation.addOnSuccessListener { onLocation(it) }
        } catch (_: SecurityException) {
        }
    }

    private fun onLocation(location: android.location.Location?) {
        location ?: return
        // Accuracy and bearing become null when the platform fix does not report them.
        val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null
        val bearing = if (location.hasBearing()) location.bearing.toDouble() else null
        val point = Point(
            location.latitude,
            location.longitude,
            false,
            accuracy,
            bearing
        )

        setPoint(point)
        debugToast("${myPoint?.latitude} ${myPoint?.longitude} ${accuracy?.toInt()} ${bearing?.toInt()}")
    }

    /**
     * The single entry point for every new position, real or injected by debug commands. It
     * updates state, persists it, notifies subscribers, then checks whether to send the position
     * to the server.
     */
    private fun setPoint(thePoint: Point) {
        myPoint = thePoint
        myLocation = Location(null, null, thePoint, null, Date())
        saveLocation()
        locationUpdated.onNext(Unit)
        if (isThresholdExceeded(thePoint)) sendMyLocation()
    }

    private fun isThresholdExceeded(thePoint: Point): Boolean {
        // For example, with lastTime 0 the elapsed time is the whole epoch clock, far above 300000
        // ms, so the check passes.
        val isTimeExceeded: Boolean = Date().time - lastTime > thresholdTime
        val isDistExceeded: Boolean =
            calculateDistanceInMeters(lastPoint.toLatLng(), thePoint.toLatLng()) > thresholdDist
        return isTimeExceeded || isDistExceeded
    }

    private fun sendMyLocation() {
        val point = myPoint ?: return // no point, no location
        val user = PersistenceServices.getInstance().user
        // The timer and reference point are reset before the login checks. A customer therefore
        // waits for the next threshold, while a logged-out user resets lastTime to 0 so the next
        // fix tries again.
        lastTime = Date().time
        lastPoint = point

        if (user == null) {
            lastTime = 0; return // don't send if not logged in
        }
        if (user.isCustomer) return // don't send if customer

        log("Sending $point to server...")
        debugToast("Location -> Server")

        val apiCall = NetworkServices.getInstance().usersAPI.postUserLocation(point)
        // The outcome is only logged. A failed send does not reset lastTime or lastPoint.
        apiCall.subscribeOnce { result ->
            result.onSuccess { log("Successfully sent location.") }
            result.onError { e -> log("Failed to send location: $e") }
        }
    }

    fun myLocationTimestamp(): Long = myLocation?.timestamp?.time ?: 0L
    /**
     * With no location the timestamp is 0, so the age equals the current epoch time in
     * milliseconds.
     */
    fun myLocationAgeMillis(): Long = Date().time - myLocationTimestamp()

    // Helper functions
    fun myUserWithCurrentLocation(): User {
        // Throws when nobody is logged in. If there is no location yet, the stored user is
        // returned unchanged.
        val user = PersistenceServices.getInstance().user ?: throw Exception("No user trying to get user at current location.")
        return myLocation?.let { user.withLocation(it) } ?: user
    }

    //-----------------------------------------
    //Debug
    //-----------------------------------------
    override fun debugProcess(s: List<String>, n: Int): Any? {
        // n is the number of arguments after the command word, so s[1] is the subcommand and s[2]
        // onward are its arguments.
        if (n == 0) return myPoint
        if (s[1] == "get") {
            getLastLocation()
            return "Getting one location now."
        }

        if (s[1] == "timer") {
            // "timer 0" cancels the pending poll and stops the polling chain. Any other argument
            // starts a poll immediately. Both then fall through to the final "-" reply.
            if (s[2] == "0") timerTask?.cancel()
            else getLocationAfterWaiting()
        }

        if (s[1] == "file") {
            return if (n < 2) {
                dummyPoints = emptyList()
                "Cleared dummy route."
            } else {
                dummyPoints = StaticData.instance.getDummyLatLon()
                // Requires at least one argument. An optional start index and skip count follow
                // it.
                dummyDelay = s[2].toLong()
                if (n > 2) dummyIndex = s[3].toInt()
                if (n > 3) dummySkip = s[4].toInt()
                return "Dummy route delay $dummyDelay start $dummyIndex skip $dummySkip."
            }
        }

        if (s[1] == "send") {
            sendMyLocation(); return "Location sent."
        }

        if (s[1] == "vel") {
            if (n < 3) {
                DebugActivity.poke("loc.vel.lat", "0.0")
                DebugActivity.poke("loc.vel.lon", "0.0")
                return "Velocity cleared."
            }
            DebugActivity.poke("loc.vel.lat", s[2])
            DebugActivity.poke("loc.vel.lon", s[3])
            return "Velocity set."
        }

        if (s[1] == "lookup") {
            val user = persistenceServices.user ?: return "Not logged in."
            val regionId = user.general?.regionId ?: return "Not logged in."

            // The lookup blocks the calling thread until the API emits. Three arguments are parsed
            // as latitude and longitude and answered with an address.
            if (n == 3) {
                val point = Point(s[2].toDouble(), s[3].toDouble())
                val api = NetworkServices.getInstance().regionsAPI.getAddress(regionId, point)
                var ret = ""
                (api.blockingFirst() as Result<Location>).apply {
                    onSuccess { ret = it.address ?: "null" }
                    onError { ret = it.localizedMessage ?: "" }
                }
                return ret
            }

            // A single argument is treated as a search string, answered with the first match's
            // coordinates.
            if (n == 2) {
                val api = NetworkServices.getInstance().regionsAPI
                    .getMatchingLocations(regionId, s[2])

                var ret = ""
                (api.blockingFirst() as Result<MatchingLocationsResult>).apply {
                    onSuccess { locationsResult ->
                        val location = locationsResult.locations?.firstOrNull()?.point
                        ret = location?.run { "$latitude $longitude" }
                            ?: "No results."
                    }

                    onError { ret = it.localizedMessage ?: "" }
                }

                return ret
            }

        }

        if (s[1] == "set") {
            if (n < 2) setPoint(Point(37.4220, -122.0841).withJitter())
            // The name is resolved asynchronously, so "Location set." is returned before the point
            // is actually set.
            if (n == 2) stringToPoint(s[2]) { setPoint(it) }
            if (n == 3) setPoint(Point(s[2].toDouble(), s[3].toDouble()))
            return "Location set."
        }

        if (s[1] == "offset") {
            if (n < 2)  {
                DebugActivity.poke("loc.offset.lat", "0.0")
                DebugActivity.poke("loc.offset.lon", "0.0")
                return "Offset cleared."
            }
            if (n == 2) {
                // The offset is applied later on the UI thread, once the lookup succeeds.
                stringToPoint(s[2]) { point ->
                    val newLat = point.latitude
                    val newLon = point.longitude
                    if (newLat == null || newLon == null) return@stringToPoint
                    setOffset(newLat, newLon)
                }
                return "Location requested for offset."
            }
            if (n == 3) {
                setOffset(s[2].toDouble(), s[3].toDouble())
                return "Offset set."
            }
        }

        return "-"

    }

    /**
     * Does nothing when no user or region is known. Lookup errors and empty results never invoke
     * the block.
     */
    private fun stringToPoint(string: String, block: (Point) -> Unit) {
        val user = PersistenceServices.getInstance().user ?: return
        val regionId = user.general?.regionId ?: return
        val api = NetworkServices.getInstance().regionsAPI.getMatchingLocations(regionId, string)
        api.subscribeOnceUI { result ->
            result.onSuccess {
                val point = it.locations?.firstOrNull()?.point
                if (point != null) block(point)
            }
        }
    }

    /**
     * Computes the offset relative to the uncorrected position and stores the base position as the
     * point. For example, with a point latitude of 10.0 and a stored offset of 1.0, the base is
     * 9.0. A target of 12.0 then stores an offset of 3.0 and sets the point to 9.0. Does nothing
     * while myPoint or its coordinates are null.
     */
    fun setOffset(targetLat: Double, targetLon: Double) {
        val currentPointLat: Double = myPoint?.latitude ?: return
        val currentPointLon: Double = myPoint?.longitude ?: return
        val currentOffsetLat: Double = DebugActivity.peek("loc.offset.lat")?.toDouble() ?: 0.0
        val currentOffsetLon: Double = DebugActivity.peek("loc.offset.lon")?.toDouble() ?: 0.0

        val baseLat = currentPointLat - currentOffsetLat
        val baseLon = currentPointLon - currentOffsetLon
        val newOffsetLat = targetLat - baseLat
        val newOffsetLon = targetLon - baseLon
        DebugActivity.poke("loc.offset.lat", newOffsetLat.toString())
        DebugActivity.poke("loc.offset.lon", newOffsetLon.toString())
        setPoint(Point(baseLat, baseLon))
    }

    private var dummyPoints: List<Double> = listOf()
    private var dummyIndex: Int = 0
    private var dummySkip: Int = 0
    private var dummyDelay: Long = 1000L
    companion object {
        /**
         * Calling getInstance before any LocationManager has been constructed throws Kotlin's
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: LocationManager

        fun getInstance(): LocationManager {
            return instance
        }
    }
}
