/*
 * Declares the tasks module's HTTP endpoints for Retrofit as suspend functions, so every call runs
 * inside a coroutine and returns the decoded body. Only the categories endpoint returns a bare
 * list. The rest are wrapped in BaseElberexBean, whose second type argument is List<Int> for
 * answers and Any everywhere else. sendAnswers carries no HTTP annotation: it packs its arguments
 * into an AnswersRequest and delegates to postAnswers, which makes the actual request.
 */
package com.elberex.tasks.services

import com.elberex.core.data.api.BaseElberexBean
import com.elberex.tasks.data.api.response.Answer
import com.elberex.tasks.data.api.response.AnswerDetailResponse
import com.elberex.tasks.data.api.response.AnswersRequest
import com.elberex.tasks.data.api.response.CategoryDto
import com.elberex.tasks.data.api.response.ImprovementAnswersPageDto
import com.elberex.tasks.data.api.response.ImprovementCountDto
import com.elberex.tasks.data.api.response.TaskResponseDto
import com.elberex.tasks.data.api.response.TasksPageDto
import com.elberex.tasks.data.api.response.TimeAndLocationRequestPart
import com.elberex.tasks.data.api.response.TimeResponse
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The tasks module's server API (Retrofit); shapes in stubs/. */
interface TasksApiService {

    /** A plain array; empty past the last page. */
    @GET("tasks/categories")
    suspend fun getCategories(@Query("page") page: Int): List<CategoryDto>

    /** [categoryIds]: comma-separated category ids, null for all. */
    @GET("tasks")
    suspend fun getTasks(
        @Query("page") page: Int,
        @Query("categoryIds") categoryIds: String? = null
    ): BaseElberexBean<TasksPageDto, Any>

    /**
     * Retrofit puts the id argument into the {id} path segment, for example tasks/42.
     */
    @GET("tasks/{id}")
    suspend fun getTaskById(@Path("id") id: Int): BaseElberexBean<TaskResponseDto, Any>

    @POST("tasks/{id}/new/clear")
    suspend fun clearIsNew(@Path("id") id: Int): BaseElberexBean<Int, Any>

    @FormUrlEncoded
    @POST("tasks/{id}/fields/{fieldId}/validate")
    suspend fun validateField(
        @Path("id") taskId: Int,
        @Path("fieldId") fieldId: Int,
        @Field("value") value: String
    ): BaseElberexBean<Int, Any>

    /** Sends the answers as one JSON body; error.log lists the field ids in error. */
    suspend fun sendAnswers(
        id: Int,
        attemptId: Int?,
        fields: Map<Int, Answer>,
        timeAndLocationRequestPart: TimeAndLocationRequestPart?
    ): BaseElberexBean<TaskResponseDto, List<Int>> = postAnswers(
        id,
        AnswersRequest(
            attemptId,
            fields,
            timeAndLocationRequestPart?.startTime,
            timeAndLocationRequestPart?.startGeolocation,
            timeAndLocationRequestPart?.sendGeolocation
        )
    )

    /**
     * This is the endpoint sendAnswers calls. When sendAnswers gets a null
     * timeAndLocationRequestPart, the startTime and both geolocations in this body are null.
     */
    @POST("tasks/{id}/answers")
    suspend fun postAnswers(@Path("id") id: Int, @Body body: AnswersRequest): BaseElberexBean<TaskResponseDto, List<Int>>

    @GET("time")
    suspend fun getTimeInMillis(): BaseElberexBean<TimeResponse, Any>

    @GET("answers/{attemptId}")
    suspend fun getAnswersDetails(@Path("attemptId") attemptId: Int): BaseElberexBean<AnswerDetailResponse, Any>

    @GET("answers/improvement")
    suspend fun getImprovementAnswers(@Query("page") page: Int): BaseElberexBean<ImprovementAnswersPageDto, Any>

    @GET("answers/improvement/count")
    suspend fun getImprovementCount(): BaseElberexBean<ImprovementCountDto, Any>
}
