/*
 * Paging info as the server sends it: the current page and the page count, either of which may be
 * missing.
 */
package com.elberex.common_api.data.network

class PaginationDto(
    val currentPage: Int?,
    val pagesCount: Int?
)
