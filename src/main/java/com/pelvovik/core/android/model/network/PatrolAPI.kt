/*
 * Declares the patrol endpoints as a Retrofit interface, returning RxJava Observables of Result.
 * One group reads, creates and replaces patrol definitions. Another lists, fetches, starts, aborts
 * and assigns patrols, and reads a dashboard for a date range. getPatrolsInProgress is the one
 * method with a body, and it calls back into getPatrols.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.Patrol
import com.pelvovik.core.android.model.entity.PatrolDefinition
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

interface PatrolAPI {

    // Operates on Patrol Definitions

    @GET("patrols/definitions")
    fun getPatrolDefinitions(@Query("limit") limit: Int = 500,
                             @Query("includeArchived") includeArchived: Boolean = true): Observable<Result<List<PatrolDefinition>>>

    @GET("patrols/definitions/{id}")
    fun getPatrolDefinitionWithId(@Path("id") id: String): Observable<Result<PatrolDefinition>>

    /**
     * The id in the path selects the definition to replace, and the body carries the new content.
     */
    @PUT("patrols/definitions/{id}")
    fun updatePatrolDefinition (@Path("id") id: String, @Body patrolDefinition: PatrolDefinition):
                Observable<Result<PatrolDefinition>>

    @POST("patrols/definitions")
    fun createPatrolDefinition(@Body patrolDefinition: PatrolDefinition): Observable<Result<PatrolDefinition>>

    // Operates on Patrols

    @GET("dashboard")
    fun getDashboard(@Query("fromDate") fromDate: String,
                     @Query("toDate") toDate: String): Observable<Result<APIData<PatrolDashboard>>>

    /**
     * The Kotlin names differ from the query keys: since is sent as fromDate and how as
     * withLocations. A null status or since is left out of the query.
     */
    @GET("patrols")
    fun getPatrols(@Query("status") status: String? = null,
                   @Query("fromDate") since: String? = null,
                   @Query("withLocations") how: Boolean = true,
                   @Query("limit") limit: Int = 500): Observable<Result<List<Patrol>>>

    @GET("patrols/{id}")
    fun getPatrolById(@Path("id") id: String): Observable<Result<Patrol>>

    /**
     * The path has no id, so the patrol to update is identified only by the body.
     */
    @POST("patrols")
    fun updatePatrol(@Body patrol: Patrol): Observable<Result<Patrol>>

    @POST("patrols/start-patrol")
    fun startPatrol(@Body startPatrolRequest: StartPatrolRequest): Observable<Result<Patrol>>

    /**
     * Sends no body; the id in the path alone selects the patrol to abort.
     */
    @PATCH("patrols/{id}/abort")
    fun abortPatrol(@Path("id") id: String): Observable<Result<Patrol>>

    /**
     * Unlike startPatrol, this returns the raw ResponseBody rather than a parsed Patrol.
     */
    @POST("patrols/assign")
    fun assignPatrol(@Body assignPatrolRequest: AssignPatrolRequest): Observable<Result<ResponseBody>>


    /**
     * The request carries its query in the path, matching getPatrols with status
     * IN_PROGRESS, withLocations true and limit 500.
     */
    @GET("patrols?status=IN_PROGRESS&withLocations=true&limit=500")
    fun getPatrolsInProgress(): Observable<Result<List<Patrol>>> {
        // Passes only the status, so withLocations and limit come from the defaults of getPatrols,
        // and changing those defaults changes this call too.
        return getPatrols("IN_PROGRESS")
    }

}
