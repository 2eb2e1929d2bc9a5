/*
 * Builds new shifts and shift activities with random UUIDs and the current time, and passes shifts
 * to the attendance API for lookup and submission. The fields capture the NetworkServices,
 * LocationManager and PersistenceServices instances at construction, so those must exist before
 * this manager is created.
 */
package com.pelvovik.core.android.service

import com.pelvovik.core.android.helper.Debuggable
import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import java.util.Date
import java.util.UUID

class AttendanceManager : Debuggable {

	companion object {
		private lateinit var instance: AttendanceManager
		fun getInstance() = instance
	}

	/**
	 * Reads NetworkServices.getInstance() on each call rather than the field captured at construction.
	 */
	fun getShift(shiftId: String): Observable<Result<Shift>> {
		return NetworkServices.getInstance().attendanceAPI.getShiftById(shiftId)
	}

	fun submitShift(shift: Shift): Observable<Result<Shift>> {
		return networkServices.attendanceAPI.createOrUpdateShift(shift)
	}

	private val networkServices = NetworkServices.getInstance()
	private val locationManager = LocationManager.getInstance()
	private val persistenceServices = PersistenceServices.getInstance()

	init {
		instance = this
	}

	fun createShift(): Shift {
		// A new shift starts with exactly one activity, of the default START_SHIFT type.
		return Shift(id = UUID.randomUUID().toString(),
				activities = listOf(createActivity()),
				startTime = Date(),
				userId = persistenceServices.userId)
	}

	fun createActivity(activityType: ShiftActivity.ActivityType = ShiftActivity.ActivityType.START_SHIFT): ShiftActivity {

		// Location is null when LocationManager has no current location or that location has no
		// point, so activities can still be created without a fix.
		val location = locationManager.myLocation?.point?.let { point ->
			ShiftActivity.Location(point.latitude, point.longitude, point.isWaypoint, point.radius)
		}

		return ShiftActivity(
				id = UUID.randomUUID().toString(),
				activityTime = Date(),
				activityType = activityType,
				location = location)
	}
}
