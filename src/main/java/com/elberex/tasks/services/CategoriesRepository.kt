/*
 * Holds an in-memory cache of categories loaded page by page through PaginationRequestExecutor.
 * get fills the cache on first use while holding the mutex, and fetch reloads it unconditionally.
 * mapCategoryToComponentData turns a category into a group header.
 */
package com.elberex.tasks.services

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.data.IsGroupComponent
import com.elberex.core.data.TitleComponent
import com.elberex.core.services.PaginationRequestExecutor
import com.elberex.tasks.data.api.response.CategoryDto
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class CategoriesRepository @Inject constructor(
    val apiService: TasksApiService
) {
    private val cachedItems = mutableListOf<CategoryDto>()
    private val lock = Mutex()

    suspend fun fetch(): List<CategoryDto> {
        // The cache is emptied before the request, so if the request throws, the cache stays empty
        // and the next get retries.
        cachedItems.clear()
        return getCategories().also { items -> cachedItems.addAll(items) }
    }

    suspend fun get(): List<CategoryDto> {
        return lock.withLock {
            // An empty server result also leaves the cache empty, so each later get requests
            // again.
            if (cachedItems.isEmpty()) {
                fetch()
            }
            // This returns the cache list instance itself, which a later fetch clears and refills
            // in place.
            cachedItems
        }
    }

    private suspend fun getCategories(): List<CategoryDto> {
        return object : PaginationRequestExecutor<CategoryDto>() {
            override suspend fun request(page: Int): List<CategoryDto> {
                return apiService.getCategories(page)
            }
        }.run()
    }

    fun mapCategoryToComponentData(it: CategoryDto): ComponentData {
        return ComponentData {
            add(IdComponent(it.id))
            add(TitleComponent(it.title))
            // This marker makes TasksAdapter render the item as a header row.
            add(IsGroupComponent)
        }
    }
}
