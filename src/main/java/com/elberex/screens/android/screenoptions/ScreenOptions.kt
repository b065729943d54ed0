package com.elberex.screens.android.screenoptions

/** Options of a Screen subclass that the host applies while the screen is on top. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ScreenOptions(val hasActionBar: OptionValue = OptionValue.DEFAULT)
