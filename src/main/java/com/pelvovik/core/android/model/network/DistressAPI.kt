/*
 * Retrofit interface for distress records: creating one from a user, posting location updates to
 * it, listing and reading records, and changing them through status updates, assignment,
 * acceptance and abort.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Distress
import com.pelvovik.core.android.model.entity.Point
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

interface DistressAPI {

    /**
     * Sends a User as the body to create a distress.
     */
    @POST("distresses")
    fun create(@Body user: User): Observable<Result<Distress>>

    /**
     * Posts one Point per call to the distress given by id.
     */
    @POST("distresses/{id}/user-location")
    fun updateLocation(@Path("id") distressId: String, @Body point: Point): Observable<Result<Distress>>

    @GET("distresses/{id}")
    fun getDistressById(@Path("id") distressId: String): Observable<Result<Distress>>

    /**
     * Null region or company filters are omitted, while includeResolved is always sent and
     * defaults to false.
     */
    @GET("distresses")
    fun getDistresses(@Query("regionId") regionId: String?, @Query("securityCompanyId") securityCompanyId: String?, @Query("includeResolved") includeResolved: Boolean = false): Observable<Result<List<Distress>>>

    @GET("distresses/mine")
    fun getForUser(@Query("sort") sort: String? = null): Observable<Result<List<Distress>>>

    @PATCH("distresses/{id}/status")
    fun updateStatus(@Path("id") distressId: String, @Body statusAudit: DistressStatusRequest): Observable<Result<Distress>>

    /**
     * Both assign and accept send a User body, each to its own path.
     */
    @PATCH("distresses/{id}/assign")
    fun assign(@Path("id") distressId: String, @Body user: User): Observable<Result<Distress>>

    @PATCH("distresses/{id}/accept")
    fun accept(@Path("id") distressId: String, @Body user: User): Observable<Result<Distress>>

    /**
     * Abort sends no body and returns the raw ResponseBody.
     */
    @PATCH("distresses/{id}/abort")
    fun abort(@Path("id") distressId: String): Observable<Result<ResponseBody>>

}
