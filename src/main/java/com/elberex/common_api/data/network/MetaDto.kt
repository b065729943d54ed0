/*
 * Works out the next page number from pagination metadata.
 */
package com.elberex.common_api.data.network

class MetaDto(
    val pagination: PaginationDto?
) {
    fun nextPage(): Int? {
        if (pagination == null) return null

        val current = pagination.currentPage ?: 0

        // For example, page 2 of 5 gives 3, and page 5 of 5 gives null.
        return if (current < (pagination.pagesCount ?: 0))
            pagination.currentPage?.plus(1)
        else null
    }
}
