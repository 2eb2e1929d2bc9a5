/*
 * Declares Retrofit endpoints that read and write media addressed by user id, media id and type.
 * Both calls use the same path template. Each emits its raw response body wrapped in Result
 * through an RxJava Observable.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

interface MediaAPI {

    @GET("media/{userId}/{mediaId}/{type}")
    operator fun get(
            @Path("userId") userId: String,
            @Path("mediaId") mediaId: String,
            @Path("type") type: String): Observable<Result<ResponseBody>>

    @PUT("media/{userId}/{mediaId}/{type}")
    fun put(
            @Path("userId") userId: String,
            @Path("mediaId") mediaId: String,
            @Path("type") type: String,
            @Body payload: UploadPayload): Observable<Result<ResponseBody>>

    /**
     * The request body for put, with the content as a base64 string; isSecure is false unless the
     * caller sets it.
     */
    data class UploadPayload(
            val base64: String,
            val service: String,
            val isSecure: Boolean = false
    )
}
