/*
 * The three states of a screen option; DEFAULT is the annotation's fallback value.
 */
package com.elberex.screens.android.screenoptions

enum class OptionValue { ENABLED, DISABLED, DEFAULT }
