package com.elberex.core.providers.filter

/** One chosen filter value: the id of the item it stands for, and its title to show. */
data class FilterOption(val id: Int, val title: String? = null)
