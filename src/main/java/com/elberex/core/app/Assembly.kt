package com.elberex.core.app

import com.google.inject.Injector
import com.google.inject.Key

/** The app's object graph. */
class Assembly(private val injector: Injector) {

    /**
     * The unqualified binding of type; a binding with a qualifier needs getNamedInstance.
     */
    fun <T> getInstance(type: Class<T>): T = injector.getInstance(type)

    /** The instance bound to [type] with qualifier [annotation]. */
    fun <T> getNamedInstance(type: Class<T>, annotation: Class<out Annotation>): T =
        injector.getInstance(Key.get(type, annotation))
}
