/*
 * Declares, as a Retrofit interface, the HTTP endpoints for users, the caller's own profile,
 * sign-up and password flows, phone verification, a dashboard, lookup data and Stripe payment
 * methods. Retrofit builds each request from the annotations and resolves the relative paths
 * against its base URL. Every call returns an Observable of Result, typed to the parsed model or
 * to the raw ResponseBody when the reply is not mapped. Request bodies are small data classes from
 * this package or entities such as User and Point.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.BusinessClient
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.SecurityCompany
import com.pelvovik.core.android.model.entity.User
import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UsersAPI {

    @GET("users/{id}")
    fun getUser(@Path("id") id: String): Observable<Result<User>>

    /**
     * Retrofit repeats the role query parameter once for each list entry, so the empty default
     * sends no role filter, and limit defaults to 500.
     */
    @GET("users")
    fun getUsers(
            @Query("role") roles: List<String> = emptyList(),
            @Query("limit") limit: Int = 500
    ): Observable<Result<List<User>>>

    /**
     * Sends the whole User as the patch body, while the profile patch below takes a
     * ProfilePatchRequest instead.
     */
    @PATCH("users/{id}")
    fun patchUser(@Path("id") id: String, @Body user: User): Observable<Result<ResponseBody>>

    @GET("profile")
    fun getProfile(): Observable<Result<User>>

    @PATCH("profile")
    fun patchProfile(@Body user: ProfilePatchRequest): Observable<Result<ResponseBody>>

    @DELETE("profile")
    fun requestDeletion(): Observable<Result<ResponseBody>>

    @PATCH("photo")
    fun patchPhoto(@Body request: UploadPhotoRequest): Observable<Result<ResponseBody>>

    @POST("user-location")
    fun postUserLocation(@Body request: Point): Observable<Result<ResponseBody>>

    @POST("signup")
    fun signup(@Body request: UserSignupRequest): Observable<Result<ResponseBody>>

    @POST("resend-email-verification")
    fun resendEmailVerification(@Body request: UserEmail): Observable<Result<ResponseBody>>

    @POST("forgot-password")
    fun forgotPassword(@Body request: ForgotPasswordRequest): Observable<Result<ResponseBody>>

    @PATCH("password")
    fun password(@Body request: UserChangePasswordRequest): Observable<Result<ResponseBody>>

    /**
     * Body for resendEmailVerification, and it holds only the address.
     */
    data class UserEmail(val email: String? = null)

    /**
     * verifyPhone and smsOtp share VerifyPhoneRequest, in which otp may be left null.
     */
    @PATCH("verify-phone")
    fun verifyPhone(@Body request: VerifyPhoneRequest): Observable<Result<ResponseBody>>

    @POST("sms-otp")
    fun smsOtp(@Body request: VerifyPhoneRequest): Observable<Result<ResponseBody>>

    /**
     * Both dates go into the query string as given, and no format is checked here.
     */
    @GET("dashboard")
    fun getDashboard(
            @Query("fromDate") fromDate: String,
            @Query("toDate") toDate: String
    ): Observable<Result<APIData<UserDashboard>>>

    // Utility

    @GET("departments/id-name-map")
    fun getDepartmentIdNameMap(): Observable<Result<Map<String, String>>>

    @GET("security-companies/{id}/limited")
    fun getSecurityCompany(@Path("id") id: String?): Observable<Result<SecurityCompany>>

    // Business clients

    @GET("business-clients")
    fun getBusinessClients(): Observable<Result<List<BusinessClient>>>

    // Stripe

    @GET("stripe/setup-intent")
    fun getSetupIntent(): Observable<Result<StripeSetupIntentResponse>>

    /**
     * The nullable string itself is the request body, encoded by whichever converter the Retrofit
     * instance uses.
     */
    @PATCH("stripe/payment-method-id")
    fun patchPaymentMethodId(
            @Body paymentMethodId: @JvmSuppressWildcards String?
    ): Observable<Result<ResponseBody>>

    @DELETE("stripe/payment-method-id")
    fun deletePaymentMethodId(): Observable<Result<ResponseBody>>


}
