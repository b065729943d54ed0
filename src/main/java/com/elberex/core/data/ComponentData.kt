package com.elberex.core.data

import java.util.Objects

/** One list item: at most one component of each class, in insertion order. */
class ComponentData(block: ComponentData.() -> Unit = {}) {

    // Keyed by the component's exact runtime class. Adding a second component of a class replaces
    // the first and keeps its place in the order.
    val data: MutableMap<Class<*>, Component> = LinkedHashMap()

    init {
        // Runs after data is initialised, because it follows that property; the block can
        // therefore add components.
        block()
    }

    inline fun <reified T : Component> get(): T? = data[T::class.java] as? T

    inline fun <reified T : Component> component(): T? = get<T>()

    // True only when the stored component of that class equals this one, not just when some
    // component of its class is there.
    fun contains(component: Component): Boolean = data[component.javaClass] == component

    fun add(component: Component) {
        data[component.javaClass] = component
    }

    operator fun plusAssign(component: Component) = add(component)

    operator fun minusAssign(component: Component) = minusAssign(component.javaClass)

    operator fun minusAssign(type: Class<*>) {
        data.remove(type)
    }

    /** Sets the component; null adds nothing. */
    operator fun Component?.unaryPlus() {
        this?.let { this@ComponentData.add(it) }
    }

    /** Appends the item to this item's ListComponent; null adds nothing. */
    operator fun ComponentData?.unaryPlus() {
        this?.let { this@ComponentData.append(listOf(it)) }
    }

    /** Appends the items to this item's ListComponent; null adds nothing. */
    operator fun List<ComponentData>?.unaryPlus() {
        this?.let { this@ComponentData.append(it) }
    }

    private fun append(items: List<ComponentData>) {
        // Puts in a new ListComponent holding the old items and then the new ones; the old list
        // itself is not changed.
        add(ListComponent(get<ListComponent>()?.items.orEmpty() + items))
    }

    /** Items with the same IdComponent and the same IsGroupComponent presence are equal; others by identity. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val id = get<IdComponent>() ?: return false
        return other is ComponentData && other.get<IdComponent>() == id &&
            other.contains(IsGroupComponent) == contains(IsGroupComponent)
    }

    override fun hashCode(): Int =
        get<IdComponent>()?.let { Objects.hash(it.id, contains(IsGroupComponent)) } ?: System.identityHashCode(this)
}
