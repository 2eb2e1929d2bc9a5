/*
 * Declares the task endpoints for Retrofit, which turns each annotated method into an HTTP call
 * against the Retrofit instance's base URL and wraps the reply in an Observable of Result. The
 * calls are independent, with no shared state or required order. Optional query parameters default
 * to null, and Retrofit leaves a null query parameter out of the URL, so callers send only the
 * filters they set.
 */
package com.pelvovik.core.android.model.network

import com.pelvovik.core.android.model.entity.TaskItem
import com.pelvovik.core.android.model.entity.TaskType
import com.pelvovik.core.android.util.typeclasses.Result
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Api interface for Task related endpoints.
 *
 */
interface TasksAPI {
    @GET("tasks")
    fun getTasks(): Observable<Result<TaskPayload>>

    /**
     * The given payload is sent as the request body, and the reply is parsed into a payload of the
     * same shape.
     */
    @PUT("tasks")
    fun postTasks(@Body payload: TaskPayload): Observable<Result<TaskPayload>>

    @GET("tasks/types")
    fun getTaskTypes(): Observable<Result<List<TaskType>>>

    /**
     * Each list parameter repeats its key once per element, so statuses ["open", "done"] gives
     * status=open&status=done. from is the offset and limit the page size: the defaults fetch the
     * first 20 items, and the next page is from=20.
     */
    @GET("tasks/overview")
    fun getTasksOverview(@Query("assetId") assetId: List<String>? = null,
                         @Query("taskType") taskType: String? = null,
                         @Query("assigneeId") assigneeId: String? = null,
                         @Query("businessClientId") businessClients: List<String>? = null,
                         @Query("fromDate") fromDate: String? = null,
                         @Query("search") search: String? = null,
                         @Query("status") statuses: List<String>? = null,
                         @Query("toDate") toDate: String? = null,
                         @Query("from") from: Int = 0,
                         @Query("limit") limit: Int = 20): Observable<Result<APIData<List<TaskItem>>>>

    @GET("tasks/reporting/pdf")
    fun getAllDownloadUrl(@Query("assigneeId") assigneeId: String? = null,
                          @Query("businessClientId") businessClients: List<String>? = null,
                          @Query("fromDate") fromDate: String? = null,
                          @Query("search") search: String? = null,
                          @Query("timezone") timezone: String? = null,
                          @Query("status") statuses: List<String>? = null,
                          @Query("toDate") toDate: String? = null): Observable<Result<DownloadResponse>>

    /**
     * The id fills the {id} path segment.
     */
    @GET("tasks/{id}/pdf")
    fun getDownloadUrl(@Path("id") id: String,
                       @Query("timezone") timezone: String? = null): Observable<Result<DownloadResponse>>

    /**
     * These parameters have no defaults, so Kotlin callers must pass each one, using null to leave
     * a filter out.
     */
    @GET("dashboard")
    fun getDashboard(@Query("taskCategory") taskCategory: String?,
                     @Query("fromDate") fromDate: String?,
                     @Query("toDate") toDate: String?): Observable<Result<APIData<TaskDashboard>>>
}
