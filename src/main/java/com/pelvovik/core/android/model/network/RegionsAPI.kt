/*
 * Declares a Retrofit interface in which each method maps to one HTTP call and returns an RxJava
 * Observable of a Result wrapper. The region calls read regions, zones, recommended places, routes
 * and addresses. The site calls read sites, visits, previous visitors and passes, and sign
 * visitors in and out. Retrofit fills path and query parameters from the method arguments and
 * builds request bodies from the entity passed in. No path starts with a slash, so each one
 * resolves against the path of the base URL.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Location
import com.pelvovik.core.android.model.entity.Pass
import com.pelvovik.core.android.model.entity.Place
import com.pelvovik.core.android.model.entity.Point
import com.pelvovik.core.android.model.entity.Region
import com.pelvovik.core.android.model.entity.Site
import com.pelvovik.core.android.model.entity.Trip
import com.pelvovik.core.android.model.entity.Visit
import com.pelvovik.core.android.model.entity.Visitor
import com.pelvovik.core.android.model.entity.Zone
import com.pelvovik.core.android.util.typeclasses.Result

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RegionsAPI {

    @GET("regions")
    fun getRegions(): Observable<Result<List<Region>>>

    @GET("regions/{id}/limited")
    fun getRegion(@Path("id") id: String): Observable<Result<Region>>

    /**
     * Sends the route as the POST body and gets a route back for the region named by id.
     */
    @POST("regions/{id}/route")
    fun getRoute(@Path("id") id: String, @Body request: Trip.Route): Observable<Result<Trip.Route>>

   @POST("regions/{id}/address")
   fun getAddress(@Path("id") regionId: String, @Body request: Point): Observable<Result<Location>>

    @GET("regions/{id}/matching-locations")
    fun getMatchingLocations(@Path("id") id: String, @Query("query") request: String): Observable<Result<MatchingLocationsResult>>

    @GET("regions/for-location/")
    fun getRegionForLocation(@Query("latitude") latitude: Double, @Query("longitude") longitude: Double): Observable<Result<Region>>

    @GET("regions/zones")
    fun getZonesForRegion(@Query("regionId") regionId: String): Observable<Result<List<Zone>>>

    @GET("regions/{id}/recommended-places")
    fun getRecommendedPlaces(@Path("id") regionId: String): Observable<Result<List<Place>>>

    @GET("sites")
    fun getSites(): Observable<Result<List<Site>>>

    @GET("sites/{id}")
    fun getSite(@Path("id") id: String): Observable<Result<Site>>

    /**
     * Kotlin callers that leave out arguments send the shown sort, the current-only flag as false,
     * offset 0 and a limit of 50000. Retrofit drops a null search from the query.
     */
    @GET("sites/visits")
    fun getVisits(@Query("siteId") siteId: String,
                  @Query("search") search: String? = null,
                  @Query("sort") sort: String = "accessTime:desc",
                  @Query("showCurrentVisitsOnly") showCurrentVisitsOnly: Boolean = false,
                  @Query("from") from: Int = 0,
                  @Query("limit") limit: Int = 50000): Observable<Result<APIData<List<Visit>>>>

    @GET("sites/{id}/visits/previous")
    fun getPreviousVisitors(@Path("id") sitePublicId: String,
                            @Query("limit") limit: Int = 50000): Observable<Result<List<Visitor>>>

    @POST("sites/visits/sign-in")
    fun signInVisitor(@Body visit: Visit): Observable<Result<Visit>>

    /**
     * Sign-out is a PATCH on the visit id, and it also sends the visit as the body.
     */
    @PATCH(value = "sites/visits/{id}/sign-out")
    fun signOutVisitor(@Path("id") id: String, @Body visit: Visit): Observable<Result<Visit>>

    @GET(value = "sites/visits/pass/{id}")
    fun getPass(@Path("id") id: String): Observable<Result<Pass>>
}
