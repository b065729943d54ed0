package com.elberex.core.events

sealed class CoreEvents {
    /** The "new" marks of a module's items changed; its badge should be re-read. */
    data class IsNewChanged(val moduleId: Int) : CoreEvents()
}
