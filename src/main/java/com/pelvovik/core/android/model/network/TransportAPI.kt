/*
 * Declares the trip endpoints as Retrofit calls, each returning an Observable of Result. A trip is
 * read or created as a Trip, then changed through per-trip PATCH and POST calls that take its id
 * as a path segment. Several of these return the updated Trip, while feedback, cancel and abort
 * return the raw ResponseBody.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Api interface to Transport endpoints.
 *
 */
interface TransportAPI
{
    // Resolved trips are left out unless includeResolved is passed as true.
    @GET("trips")
    fun getTrips(@Query(value ="includeResolved") includeResolved: Boolean = false): Observable<Result<List<Trip>>>

    // Unlike getTrips, this includes resolved trips by default, and limit has no default, so
    // callers must always give it.
    @GET("trips/mine")
    fun getTripsForUser(@Query(value ="limit") limit:Int,
                        @Query(value ="includeResolved") includeResolved: Boolean = true): Observable<Result<List<Trip>>>

    @GET("trips/{id}")
    fun getTripById(@Path(value = "id") id: String): Observable<Result<Trip>>

    @POST("trips/")
    fun bookTrip(@Body request: Trip): Observable<Result<Trip>>

    @PATCH("trips/{id}/assign")
    fun assignTrip(@Path("id") id: String,
                   @Body user: User): Observable<Result<Trip>>

    @PATCH("trips/{id}/accept")
    fun acceptTrip(@Path("id") id: String,
                   @Body request: User): Observable<Result<Trip>>

    @PATCH("trips/{id}/status")
    fun updateStatus(@Path(value = "id") id: String, @Body request: StatusRequest): Observable<Result<Trip>>

    @POST("trips/{id}/feedback")
    fun postFeedback(@Path(value = "id") id: String,
                     @Body request: Trip.Feedback): Observable<Result<ResponseBody>>

    // No body is sent; the path id alone selects the trip, and the same holds for abortTrip.
    @PATCH("trips/{id}/cancel")
    fun cancelTrip(@Path("id") id: String): Observable<Result<ResponseBody>>

    @PATCH("trips/{id}/abort")
    fun abortTrip(@Path("id") id: String): Observable<Result<ResponseBody>>

    // regionId goes in the query string while the route is sent as the request body.
    @POST("trips/types/available")
    fun getAvailableTypes(@Query("regionId") id: String, @Body request: Trip.Route): Observable<Result<List<Trip.Type>>>

    @POST("trips/{id}/user-location")
    fun updateUserLocation(@Path("id") id: String, @Body request: Point): Observable<Result<Trip>>
}
