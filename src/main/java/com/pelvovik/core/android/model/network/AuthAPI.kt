/*
 * Retrofit interface for login, logout and token renewal.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Keeps Kotlin from emitting wildcard generic types in the Java signatures that Retrofit reads.
 */
@JvmSuppressWildcards
interface AuthAPI {
    @POST("login")
    fun login(@Body loginRequest: LoginRequest): Observable<Result<LoginResponse>>

    /**
     * Same endpoint as login, sent with an employee-specific body.
     */
    @POST("login")
    fun loginEmployee(@Body loginRequest: EmployeeLoginRequest): Observable<Result<LoginResponse>>

    @POST("logout")
    fun logout(): Observable<Result<ResponseBody>>

    @POST("renew-token")
    fun renewToken(): Observable<Result<TokenRenewResponse>>
}
