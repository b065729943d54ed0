package com.elberex.tasks.screens.process

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/** The app's one Gson setup, shared by Retrofit's converter and the answer parsing. */
object GsonFactory {
    /**
     * Built once with default settings; every get() returns this same instance.
     */
    private val gson: Gson = GsonBuilder().create()

    fun get(): Gson = gson
}
