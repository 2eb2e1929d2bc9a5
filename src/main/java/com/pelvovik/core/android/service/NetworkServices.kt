/*
 * Builds one Retrofit client per backend area, each rooted at baseUrl plus a fixed path prefix,
 * and exposes them through a singleton that is set on construction. Each client gets its own
 * OkHttp client. Its interceptors add the bearer token and JSON headers, clear the session on a
 * 401 that answers the current token, and re-send requests answered with 429. Bodies pass through
 * WrappedConverterFactory, which wraps outgoing values in APIData and returns only the data of
 * incoming APIData, while Moshi does the JSON work. Calls come back as RxJava 2 types subscribed
 * on the io scheduler.
 */
package com.pelvovik.core.android.service

import android.util.Log

import com.pelvovik.core.android.BaseApplication
import com.pelvovik.core.android.activity.SRBaseActivity
import com.pelvovik.core.android.model.network.APIData
import com.pelvovik.core.android.model.network.AssetsAPI
import com.pelvovik.core.android.model.network.AttendanceAPI
import com.pelvovik.core.android.model.network.AuthAPI
import com.pelvovik.core.android.model.network.DistressAPI
import com.pelvovik.core.android.model.network.EventsAPI
import com.pelvovik.core.android.model.network.MediaAPI
import com.pelvovik.core.android.model.network.NotificationAPI
import com.pelvovik.core.android.model.network.PatrolAPI
import com.pelvovik.core.android.model.network.RegionsAPI
import com.pelvovik.core.android.model.network.TasksAPI
import com.pelvovik.core.android.model.network.TransportAPI
import com.pelvovik.core.android.model.network.UsersAPI
import com.pelvovik.core.android.util.JSONUtil
import com.pelvovik.core.android.util.retrofit.RxJava2ResultCallAdapterFactory
import com.squareup.moshi.Types

import io.reactivex.schedulers.Schedulers

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

class NetworkServices(
    val baseUrl: String
) {
    companion object {
        /**
         * Holds the most recently constructed NetworkServices. Calling getInstance() before any
         * construction throws UninitializedPropertyAccessException, and a second construction
         * replaces the held instance.
         */
        private lateinit var instance: NetworkServices
        fun getInstance() = instance
    }
    /**
     * The connect and read timeouts below are each 60 seconds, applied to every OkHttp client that
     * makeHttpClient() builds.
     */
    private val timeoutConnect: Long = 60
    private val timeoutConnectUnits = TimeUnit.SECONDS
    private val timeoutRead: Long = 60
    private val timeoutReadUnits = TimeUnit.SECONDS

    /**
     * Looked up once when this object is built, and used by the 401 check to read the login state,
     * read the current token and clear the session.
     */
    private val persistenceServices = PersistenceServices.getInstance()

    /**
     * Authentication
     */
    lateinit var authAPI: AuthAPI
        /**
         * The setters are private, so only rebuildAllAPIs() replaces these API instances.
         */
        private set
    lateinit var usersAPI: UsersAPI
        private set
    /**
     * Core functions
     */
    lateinit var assetsAPI: AssetsAPI
        private set
    lateinit var regionsAPI: RegionsAPI
        private set
    lateinit var transportAPI: TransportAPI
        private set
    lateinit var patrolAPI: PatrolAPI
        private set
    lateinit var eventsAPI: EventsAPI
        private set
    lateinit var mediaAPI: MediaAPI
        private set
    lateinit var distressAPI: DistressAPI
        private set
    /**
     * Event-based services
     */
    lateinit var notificationAPI: NotificationAPI
        private set
    lateinit var tasksAPI: TasksAPI
        private set
    /**
     * Other
     */
    lateinit var attendanceAPI: AttendanceAPI
        private set

    init {
        // instance is set before rebuildAllAPIs() so code reached during construction can already
        // read NetworkServices.getInstance().
        instance = this
        rebuildAllAPIs()
    }

    /**
     * Interceptors run in the order they are added. The token and JSON headers are already on the
     * request when the 401 check compares its Authorization header. The 429 retry sits innermost,
     * so it re-sends the fully headered request, and the outer interceptors only see its final
     * response.
     */
    private fun makeHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(timeoutConnect, timeoutConnectUnits)
            .readTimeout(timeoutRead, timeoutReadUnits)
        builder.addInterceptor(accessTokenInterceptor())
        builder.addInterceptor(headersInterceptor())
        builder.addInterceptor(loggingInterceptor())
        builder.addInterceptor(unAuthorizedInterceptor())
        builder.addInterceptor(RetryOnErrorInterceptor())
        return builder.build()
    }

    private fun loggingInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor()

        // Level.NONE makes this interceptor log nothing. Because it sits after the token and
        // header interceptors, a higher level would log those added headers too.
        interceptor.level = HttpLoggingInterceptor.Level.NONE

        return interceptor
    }

    private fun unAuthorizedInterceptor(): Interceptor {
        // The response is returned unchanged in every case; the interceptor's only effects are
        // clearing the session and correcting the UI.
        return Interceptor {
            val response = it.proceed(it.request())
            // The isLoggedIn() check means only the first 401 after login clears the session and
            // corrects the UI; later 401s pass through unchanged.
            // A 401 ends the session only when it answers the session's own token: a call sent before the login
            // (or with an older token) that comes back after it must not log the new session out.
            if (response.code == 401 && persistenceServices.isLoggedIn &&
                it.request().header("Authorization") == "Bearer ${persistenceServices.getAccessToken()}") {
                persistenceServices.clearSession()
                // Only an activity currently on screen gets its logged-in state corrected; with
                // none visible, the session is still cleared.
                val visibleActivity = ActivityManager.getInstance().visibleActivity
                if (visibleActivity != null)
                    BaseApplication.instance.correctLoggedInState(visibleActivity as SRBaseActivity)
            }
            response
        }
    }

    /**
     * Replaces every API field with a freshly built proxy, each backed by its own OkHttp client.
     * It runs once from init. attendanceAPI and usersAPI share the "/users" prefix.
     */
    fun rebuildAllAPIs() {
        authAPI = provideAPI("/users/auth", AuthAPI::class.java)
        usersAPI = provideAPI("/users", UsersAPI::class.java)

        assetsAPI = provideAPI("/assets",AssetsAPI::class.java)
        regionsAPI = provideAPI("/regions", RegionsAPI::class.java)
        transportAPI = provideAPI("/transport", TransportAPI::class.java)
        patrolAPI = provideAPI("/patrols", PatrolAPI::class.java)
        eventsAPI = provideAPI("/events", EventsAPI::class.java)
        mediaAPI = provideAPI("/media", MediaAPI::class.java)
        distressAPI = provideAPI("/distress", DistressAPI::class.java)

        notificationAPI = provideAPI("/notification", NotificationAPI::class.java)
        tasksAPI = provideAPI("/tasks", TasksAPI::class.java)

        attendanceAPI = provideAPI("/users", AttendanceAPI::class.java)
    }

    /**
     * Example: with baseUrl "<base>" and subDir "/events", the Retrofit base URL becomes
     * "<base>/events/"; the trailing slash is appended because Retrofit requires base URLs to end
     * in one. When customBase is given, it replaces baseUrl. WrappedConverterFactory is added
     * before Moshi, so it sees every body type first. The Result call adapter is tried before the
     * plain RxJava 2 adapter, and both subscribe on the io scheduler.
     */
    private fun <T> provideAPI(subDir: String, apiClass: Class<T>, customBase: String? = null): T {
        val base = customBase ?: baseUrl
        return Retrofit.Builder()
            .baseUrl("$base$subDir/")
            .client(makeHttpClient())
            .addConverterFactory(WrappedConverterFactory())
            .addConverterFactory(MoshiConverterFactory.create(JSONUtil.getMoshi(true)))
            .addCallAdapterFactory(RxJava2ResultCallAdapterFactory.createWithScheduler(Schedulers.io()))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
            .create(apiClass)
    }

    private fun accessTokenInterceptor(): Interceptor {
        return Interceptor {
            val request = it.request().newBuilder()
            // The token is read on every request, so a new login applies without rebuilding the
            // clients. Without a token, no Authorization header is added.
            PersistenceServices.getInstance().getAccessToken()?.let { accessToken ->
                request.addHeader("Authorization", "Bearer $accessToken")
            }
            it.proceed(request.build())
        }
    }

    private fun headersInterceptor(): Interceptor {
        return Interceptor {
            val request = it.request().newBuilder()
            // addHeader appends rather than replaces, so a request that already declares these
            // headers carries both values.
            request.addHeader("Accept", "application/json")
            request.addHeader("Content-Type", "application/json")
            it.proceed(request.build())
        }
    }

    /**
     * Wraps request bodies in APIData and unwraps the data of responses.
     */
    class WrappedConverterFactory : Converter.Factory() {
        override fun requestBodyConverter(
            type: Type,
            pAnnotations: Array<Annotation>,
            mAnnotations: Array<Annotation>,
            retrofit: Retrofit
        ): Converter<*, RequestBody>? {
            // Returning null makes Retrofit move on to the next factory, so a body already
            // declared as APIData reaches Moshi directly and is not wrapped twice.
            if (getRawType(type) == APIData::class.java) {
                Log.i("OkHttp", "Ignoring explicitly wrapped request.")
                return null
            }
            return try {
                // Example: a body of type User is handed to the next converter as APIData<User>.
                // If no later factory accepts that type, the exception is swallowed and null lets
                // Retrofit try the later factories with the unwrapped type.
                val parameterizedType = Types.newParameterizedType(APIData::class.java, type)
                val moshiConverter = retrofit.nextRequestBodyConverter<APIData<Any>>(
                    this,
                    parameterizedType,
                    pAnnotations,
                    mAnnotations
                )
                WrappedRequestConverter(moshiConverter)
            } catch (e: Exception) {
                null
            }
        }

        override fun responseBodyConverter(
            type: Type,
            annotations: Array<Annotation>,
            retrofit: Retrofit
        ): Converter<ResponseBody, *>? {
            if (getRawType(type) == APIData::class.java) {
                Log.i("OkHttp", "Ignoring explicitly wrapped response.")
                return null
            }
            return try {
                // Example: a method declared to return User has its body parsed as APIData<User>,
                // and the converter built below hands back only its data.
                val parameterizedType = Types.newParameterizedType(APIData::class.java, type)
                val moshiConverter =
                    retrofit.nextResponseBodyConverter<APIData<Any>>(this, parameterizedType, annotations)
                WrappedResponseConverter(moshiConverter)
            } catch (e: Exception) {
                null
            }
        }
    }

    class WrappedRequestConverter<T>(private val moshiConverter: Converter<APIData<T>, RequestBody>?) :
        Converter<T, RequestBody> {
        override fun convert(value: T): RequestBody? {
            // The value is wrapped in a new APIData before serialising; if there is no delegate,
            // the result is null.
            return moshiConverter?.convert(APIData(value))
        }
    }

    class WrappedResponseConverter<T>(private val moshiConverter: Converter<ResponseBody, APIData<T>>?) :
        Converter<ResponseBody, T> {
        override fun convert(value: ResponseBody): T? {
            // Yields null when the delegate is null or when the parsed envelope's data is null.
            return moshiConverter?.convert(value)?.data
        }
    }
}

// Make the user wait if they make too many requests
private class RetryOnErrorInterceptor : Interceptor {
    private val delayBetweenAttempts: Long = 500 // Careful about setting!

    /**
     * Each 429 response is closed before the same request is sent again, which releases its
     * connection. The loop ends only on a status other than 429, and that response is returned.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)
        while (response.code == 429) { // Too many requests
            haveLittleRestBetweenRetries()
            response.close()
            response = chain.proceed(request)
        }
        return response
    }

    private fun haveLittleRestBetweenRetries() {
        Log.i("OkHttp", "Sleeping for $delayBetweenAttempts milliseconds.")
        // Blocks the thread executing the call for delayBetweenAttempts milliseconds on each
        // retry.
        Thread.sleep(delayBetweenAttempts)
        Log.i("OkHttp", "Woke.")
    }
}
