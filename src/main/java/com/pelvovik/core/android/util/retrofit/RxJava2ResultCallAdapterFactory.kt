/*
 * A Retrofit CallAdapter.Factory for methods declared to return Observable<Result<T>>. get()
 * rewrites that return type to Observable<Response<T>> and has the RxJava2 factory build a
 * delegate adapter for it. ResultCallAdapter wraps the delegate and maps each Response to
 * Result.Success or Result.Error, and turns stream errors into Result.Error. apiError reads the
 * error body as a generic JSON map, and takes the APIError fields from the top level, from
 * "error", or from the first item of "errors".
 */
package com.pelvovik.core.android.util.retrofit

import com.pelvovik.core.android.model.network.APIError
import com.pelvovik.core.android.util.typeclasses.Result
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import io.reactivex.Observable
import io.reactivex.Scheduler
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * Serves Retrofit methods that return Observable<Result<T>>: a 2xx response becomes Result.Success
 * with the body, any other response a Result.Error with the APIError read from the error body, and
 * a network failure a Result.Error with the IOException. The Observable itself never errors.
 */
class RxJava2ResultCallAdapterFactory private constructor(scheduler: Scheduler) : CallAdapter.Factory() {
    /**
     * Builds the Response-level adapter that does the actual call. Its Observable runs on the
     * given scheduler.
     */
    private val rxFactory = RxJava2CallAdapterFactory.createWithScheduler(scheduler)

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other factories for any other return type.
        if (getRawType(returnType) != Observable::class.java || returnType !is ParameterizedType) return null
        val resultType = getParameterUpperBound(0, returnType)
        if (getRawType(resultType) != Result::class.java || resultType !is ParameterizedType) return null
        val bodyType = getParameterUpperBound(0, resultType)
        // Example: Observable<Result<User>> becomes Observable<Response<User>> for the delegate.
        val responseType = Types.newParameterizedType(Observable::class.java,
            Types.newParameterizedType(Response::class.java, bodyType))
        @Suppress("UNCHECKED_CAST")
        val delegate = rxFactory.get(responseType, annotations, retrofit) as CallAdapter<Any, Observable<Response<Any>>>
        return ResultCallAdapter(delegate)
    }

    private class ResultCallAdapter(
        private val delegate: CallAdapter<Any, Observable<Response<Any>>>
    ) : CallAdapter<Any, Observable<Result<Any?>>> {
        /**
         * This is the body type T, since the delegate was asked for Response<T>.
         */
        override fun responseType(): Type = delegate.responseType()

        /**
         * onErrorReturn catches any error raised by the stream, network failures included, so
         * subscribers only ever receive values.
         */
        override fun adapt(call: Call<Any>): Observable<Result<Any?>> =
            delegate.adapt(call)
                .map { response ->
                    if (response.isSuccessful) Result.Success(response.body())
                    else Result.Error<Any?>(apiError(response))
                }
                .onErrorReturn { Result.Error(it) }
    }

    companion object {
        /**
         * Reads an error body of any shape as a map. Moshi reads JSON numbers there as Double,
         * which is why status is read as Number.
         */
        private val errorAdapter = Moshi.Builder().build()
            .adapter<Map<String, Any?>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

        fun createWithScheduler(scheduler: Scheduler): RxJava2ResultCallAdapterFactory =
            RxJava2ResultCallAdapterFactory(scheduler)

        /**
         * The error body's APIError fields, at top level or under "error" or as the first of
         * "errors"; status falls back to the HTTP code, and a body that is not JSON gives only that.
         */
        fun apiError(response: Response<*>): APIError {
            // An empty body, unreadable content or invalid JSON all end as null, and then only the
            // HTTP code is filled in.
            val body = try {
                response.errorBody()?.string()?.let { errorAdapter.fromJson(it) }
            } catch (e: Exception) {
                null
            }
            // Example: {"errors":[{"status":422,"title":"Bad"}]} gives status 422 and title "Bad".
            // A body with neither key is read at its top level.
            val fields = (body?.get("error") as? Map<*, *>)
                ?: ((body?.get("errors") as? List<*>)?.firstOrNull() as? Map<*, *>)
                ?: body
            // data keeps only a JSON object, with its keys and values turned to strings. Any other
            // value leaves it null.
            return APIError(
                status = (fields?.get("status") as? Number)?.toInt() ?: response.code(),
                code = fields?.get("code") as? String,
                title = fields?.get("title") as? String,
                detail = fields?.get("detail") as? String,
                data = (fields?.get("data") as? Map<*, *>)?.entries?.associate { (k, v) -> k.toString() to v.toString() }
            )
        }
    }
}
