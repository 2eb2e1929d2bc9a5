/*
 * Declares the notification endpoints as a Retrofit interface, together with the request types
 * sent as their bodies. Each call returns an RxJava Observable of a Result. The message listing
 * wraps its list in APIData, while the acknowledge, message and token posts return the raw
 * ResponseBody.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.App
import com.pelvovik.core.android.model.entity.UserMessage
import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable

import java.util.Date

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationAPI {

    data class MessageRequest(
            val body: String,
            val recipientIds: List<String>,
            val title: String,
            val service: UserMessage.Service? = null,
            val objectId: String? = null,
            val priority: UserMessage.Priority? = null) {

        companion object {
            /**
             * Leaves body, title and recipient list empty and priority null, so only the service
             * and objectId describe the message.
             */
            fun aboutObject(service: UserMessage.Service, objectId: String): MessageRequest =
                MessageRequest(body = "", recipientIds = emptyList(), title = "", service = service, objectId = objectId)
        }
    }

    /**
     * Platform defaults to ANDROID; phone, regionId and siteId are optional and stay null unless
     * given.
     */
    data class TokenRequest(
            val app: App,
            val appVersion: String,
            val platform: Platform = Platform.ANDROID,
            val token: String, val phone: String? = null,
            val regionId: String? = null, val siteId: String? = null) {
        enum class Platform {
            WEB, ANDROID, IOS
        }
    }

    /**
     * The default timestamp is taken when this object is built, not when the request is sent.
     */
    data class AcknowledgeRequest (
            val messageId: String,
            val timestamp: Date = Date()
    )

    /**
     * Retrofit leaves out null query values, and each element of participantIds becomes its own
     * participantIds parameter. With the defaults from 0 and limit 500, a call asks for the first
     * 500 messages.
     */
    @GET("messages")
    fun getMessages(@Query("fromDate") fromDate: String? = null,
                    @Query("toDate") toDate: String? = null,
                    @Query("includeAcknowledged") includeAcknowledged: Boolean? = null,
                    @Query("recipientId") recipientId: String? = null,
                    @Query("senderId") senderId: String? = null,
                    @Query("participantIds") participantId: List<String>? = null,
                    @Query("search") search: String? = null,
                    @Query("sort") sort: String? = null,
                    @Query("from") from: Int = 0,
                    @Query("limit") limit: Int = 500): Observable<Result<APIData<List<UserMessage>>>>

    @POST("acknowledge")
    fun postAcknowledge(@Body request: AcknowledgeRequest): Observable<Result<ResponseBody>>

    @POST("messages")
    fun postMessage(@Body message: MessageRequest): Observable<Result<ResponseBody>>

    @POST("push-token")
    fun postToken(@Body request: TokenRequest): Observable<Result<ResponseBody>>
}
