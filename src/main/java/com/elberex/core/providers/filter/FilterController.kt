package com.elberex.core.providers.filter

/** Narrows a list of items by the options the user chose. */
fun interface Filter<T> {
    fun filter(items: List<T>, arguments: List<FilterOption>): List<T>
}

/** Holds the items, the chosen options and the filters; [filteredItems] passes the items through every filter. */
class FilterController<T> {

    private val filters = ArrayList<Filter<T>>()

    var items: List<T> = emptyList()

    var arguments: List<FilterOption> = emptyList()

    val filteredItems: List<T>
        get() = filters.fold(items) { acc, filter -> filter.filter(acc, arguments) }

    fun addFilter(filter: Filter<T>) {
        filters.add(filter)
    }

    /**
     * True whenever options are chosen, even if no filter has been added.
     */
    fun hasFilters(): Boolean = arguments.isNotEmpty()
}
