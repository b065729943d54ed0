package com.elberex.authorization.screens.verification.info.group

import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.services.CodeException
import com.elberex.core.services.repository.runCoroutine
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

interface VerificationGroupsApi {
    @GET("verification/groups")
    suspend fun getGroups(
        @Query("rootId") rootId: Int,
        @Query("page") page: Int,
        @Query("query") query: String?
    ): BaseElberexBean<VerificationGroupsPage, Any>
}

class VerificationGroupsPage(val items: List<VerificationGroup>?, val isLastPage: Boolean)

/** A group row; [name] null stands for the root group itself. */
class VerificationGroup(val id: Int, val name: String?)

/** Loads the sub-groups of a root page by page; [results] carries every page joined to the ones before. */
class SelectVerificationGroupViewModel @Inject constructor(retrofit: Retrofit) {

    /**
     * The values are kept in a StateFlow, so a collector gets the latest one when it starts.
     */
    sealed class Result {
        class Error(val throwable: Throwable) : Result()
        object Loading : Result()
        /**
         * searchQuery is the query this list answers; null when the list is unfiltered.
         */
        class Success(val items: List<VerificationGroup>, val isLastPage: Boolean, val searchQuery: String?) : Result()
    }

    private val api = retrofit.create(VerificationGroupsApi::class.java)
    /**
     * Its own scope, ended by clear; no load can run after that.
     */
    private val scope = MainScope()
    private var job: Job? = null
    private val items = ArrayList<VerificationGroup>()
    private val state = MutableStateFlow<Result>(Result.Loading)
    val results: StateFlow<Result> = state

    /** A query of one character loads nothing: the user is asked for more. */
    fun load(rootId: Int, page: Int, query: String?) {
        // Cancels the previous request so an older page cannot land after a newer one.
        job?.cancel()
        // Page 1 drops the loaded rows and shows loading first.
        if (page == 1) {
            items.clear()
            state.value = Result.Loading
        }
        // A one-character query such as "a" makes no request: it gives an empty, last page, so
        // pagination stops.
        if (query != null && query.length < 2) {
            state.value = Result.Success(emptyList(), true, query)
            return
        }
        job = scope.runCoroutine<VerificationGroupsPage> {
            execute {
                val response = api.getGroups(rootId, page, query)
                response.success ?: throw CodeException(response.error.code, response.error.message)
            }
            onSuccess { groups, _ ->
                items += groups.items.orEmpty()
                // A copy is sent, so later pages appending to items do not change a list already
                // emitted.
                state.value = Result.Success(items.toList(), groups.isLastPage, query)
            }
            onError { state.value = Result.Error(it) }
        }
    }

    /** Lists the root alone (a root without sub-groups is its own choice). */
    fun showRoot(rootId: Int) {
        job?.cancel()
        items.clear()
        // The single row has no name, so it shows the "whole group" label.
        state.value = Result.Success(listOf(VerificationGroup(rootId, null)), true, null)
    }

    fun clear() = scope.cancel()
}
