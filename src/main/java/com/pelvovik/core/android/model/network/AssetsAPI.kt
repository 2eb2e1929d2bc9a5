/*
 * Retrofit interface for asset endpoints, each returning an RxJava Observable of a Result-wrapped
 * body. Listing is paged with from and limit. Single assets are changed through handover,
 * acknowledge-handover, available and unavailable PATCH calls, and each of these is answered with
 * an Asset. The interface also carries the heartbeat, return requests and phone registration.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Asset
import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface AssetsAPI {
    /**
     * Retrofit leaves null filters out of the URL and repeats a list filter's parameter once per
     * entry; paging defaults to the first 20 items.
     */
    @GET("assets/")
    fun getAssets(
        @Query("assetType") assetType: String? = null,
        @Query("category") category: List<String>? = null,
        @Query("includeArchived") includeArchived: Boolean? = null,
        @Query("securityCompanyId") securityCompanyId: String? = null,
        @Query("sort") sort: String? = null,
        @Query("search") search: String? = null,
        @Query("status") statuses: List<String>? = null,
        @Query("from") from: Int = 0,
        @Query("limit") limit: Int = 20
    ): Observable<Result<APIData<List<Asset>>>>

    @GET("assets/{id}")
    fun getAssetWithId(
        @Path("id") id: String
    ): Observable<Result<Asset>>

    @PATCH("assets/{id}/handover")
    fun handover(
        @Path("id") id: String,
        @Body request: HandoverRequest
    ): Observable<Result<Asset>>

    @PATCH("assets/{id}/acknowledge-handover")
    fun acknowledge(
        @Path("id") id: String,
        @Body request: AcknowledgeRequest
    ): Observable<Result<Asset>>

    @PATCH("assets/{id}/available")
    fun available(
        @Path("id") id: String
    ): Observable<Result<Asset>>

    @PATCH("assets/{id}/unavailable")
    fun unavailable(
        @Path("id") id: String
    ): Observable<Result<Asset>>

    @POST("heartbeat")
    fun heartbeat(
        @Body request: HeartbeatRequest
    ): Observable<Result<HeartbeatResponse>>

    /**
     * The path carries the user id, and the raw ResponseBody is returned unparsed.
     */
    @POST("assets/request-return/{userId}")
    fun requestReturn(
        @Path("userId") id: String,
        @Body request: ReturnRequest
    ): Observable<Result<ResponseBody>>

    /**
     * Registers a phone from an OtpRequest and answers with an Asset.
     */
    @POST("assets/phones/register")
    fun registerPhone(
        @Body request: OtpRequest
    ): Observable<Result<Asset>>
}
