/*
 * Declares the Retrofit endpoints for listing, fetching, creating, updating, assigning,
 * publishing, flagging and exporting events as PDF. Each call returns an RxJava Observable of a
 * Result, and with Retrofit's RxJava adapter the request goes out only once that Observable is
 * subscribed.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Event
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface EventsAPI {

    /**
     * Null filters are left out of the query, and list filters repeat their key, so categories [A,
     * B] sends category=A&category=B. Kotlin fills in from and limit when they are omitted, so a
     * call with no paging arguments still sends from=0&limit=20.
     */
    @GET("events/")
    fun getEvents(@Query("regionId") regionId: String? = null,
                  @Query("search") search: String? = null,
                  @Query("fromDate") fromDate: String? = null,
                  @Query("toDate") toDate: String? = null,
                  @Query("category") categories: List<String>? = null,
                  @Query("severityRating") severityRating: List<String>? = null,
                  @Query("includeArchived") includeArchived: Boolean? = null,
                  @Query("creatorId") creatorId: String? = null,
                  @Query("assigneeId") assigneeId: String? = null,
                  @Query("from") from: Int = 0,
                  @Query("limit") limit: Int = 20): Observable<Result<APIData<List<Event>>>>


    /**
     * Takes the getEvents filters without severity, archive and paging, and adds timezone. The
     * reply carries only a url in DownloadResponse.
     */
    @GET("events/pdf")
    fun getAllDownloadUrl(@Query("regionId") regionId: String? = null,
                          @Query("search") search: String? = null,
                          @Query("fromDate") fromDate: String? = null,
                          @Query("toDate") toDate: String? = null,
                          @Query("category") categories: List<String>? = null,
                          @Query("timezone") timezone: String? = null,
                          @Query("creatorId") creatorId: String? = null,
                          @Query("assigneeId") assigneeId: String? = null): Observable<Result<DownloadResponse>>

    /**
     * The id fills the {id} path segment, and timezone is sent only when it is non-null.
     */
    @GET("events/{id}/pdf")
    fun getDownloadUrl(@Path("id") id: String,
                       @Query("timezone") timezone: String? = null): Observable<Result<DownloadResponse>>

    @GET("events/{id}")
    fun getEventWithId(@Path("id") id: String): Observable<Result<Event>>

    @POST("events/")
    fun postEvent(@Body event: Event): Observable<Result<Event>>

    @PUT("events/{id}")
    fun putEvent(@Path("id") id: String, @Body event: Event): Observable<Result<Event>>

    @POST("events/{id}/media")
    fun postMedia(@Path("id") id: String, @Body media: Event.Details.MediaItem): Observable<Result<Event>>

    /**
     * Sends the User as the PATCH body, the same shape that approveEvent and rejectEvent use.
     */
    @PATCH("events/{id}/assign")
    fun assignEvent(@Path("id") id: String, @Body user: User): Observable<Result<Event>>

    @PATCH("events/{id}/distribution")
    fun changeDistribution(@Path("id") id: String, @Body distributionRequest: DistributionRequest): Observable<Result<Event>>

    /**
     * Sends no body, so the event id in the path is the only input.
     */
    @PATCH("events/{id}/publish/request")
    fun requestPublication(@Path("id") id: String): Observable<Result<Event>>

    @PATCH("events/{id}/publish/approve")
    fun approveEvent(@Path("id") id: String, @Body user: User): Observable<Result<Event>>

    @PATCH("events/{id}/publish/reject")
    fun rejectEvent(@Path("id") id: String, @Body user: User): Observable<Result<Event>>

    /**
     * Unlike the other event calls, this one keeps the reply as a raw ResponseBody instead of
     * parsing it into an Event.
     */
    @POST("events/{id}/flag-inappropriate")
    fun flagInappropriate(@Path("id") id: String, @Body flagRequest: FlagRequest): Observable<Result<ResponseBody>>

}
