/*
 * Retrofit interface for shifts and shift activities. Shifts are saved with one PUT that creates
 * or updates, and are read singly by id or as paged list items. Activities are only patched or
 * deleted by id.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Shift
import com.pelvovik.core.android.model.entity.ShiftActivity
import com.pelvovik.core.android.model.entity.ShiftListItem
import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AttendanceAPI {
    @PUT("attendance/shifts")
    fun createOrUpdateShift(
        @Body request: Shift
    ): Observable<Result<Shift>>

    @GET("attendance/shifts/{id}")
    fun getShiftById(
        @Path("id") id: String
    ): Observable<Result<Shift>>

    /**
     * userId and search have no defaults, so callers must pass them even when they are null;
     * Retrofit omits null values and null dates from the query.
     */
    @GET("attendance/shifts")
    fun getShifts(
            @Query("userId") userId: String?,
            @Query("search") search: String?,
            @Query("from") from: Int = 0,
            @Query("limit") limit: Int = 20,
            @Query("toDate") toDate: String? = null,
            @Query("fromDate") fromDate: String? = null

    ): Observable<Result<APIData<List<ShiftListItem>>>>

    @PATCH("attendance/shift-activities/{id}")
    fun updateShiftActivity(
        @Path("id") id: String,
        @Body request: ShiftActivity
    ): Observable<Result<ShiftActivity>>

    /**
     * The response is parsed as a ShiftActivity.
     */
    @DELETE("attendance/shift-activities/{id}")
    fun deleteShiftActivity(
        @Path("id") id: String
    ): Observable<Result<ShiftActivity>>
}
