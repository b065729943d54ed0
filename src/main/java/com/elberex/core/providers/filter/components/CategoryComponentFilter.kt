package com.elberex.core.providers.filter.components

import com.elberex.core.data.ComponentData
import com.elberex.core.data.IdComponent
import com.elberex.core.providers.filter.Filter
import com.elberex.core.providers.filter.FilterOption

/** Keeps the categories whose IdComponent id is among the chosen options; no option keeps all. */
class CategoryComponentFilter : Filter<ComponentData> {

    override fun filter(items: List<ComponentData>, arguments: List<FilterOption>): List<ComponentData> {
        if (arguments.isEmpty()) return items
        // A set for fast lookups; duplicate options collapse into one.
        val ids = arguments.mapTo(HashSet()) { it.id }
        // Items without an IdComponent give null, which is never in ids, so they are dropped.
        return items.filter { it.get<IdComponent>()?.id in ids }
    }
}
