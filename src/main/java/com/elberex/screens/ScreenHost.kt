package com.elberex.screens

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** The activity that holds the stack of screens. */
interface ScreenHost {
    val activity: AppCompatActivity

    /**
     * Null arguments leave the screen's and presenter's arguments unset; reading them then throws.
     */
    fun push(screen: Screen<*, *, *, *, *>, arguments: Any?)

    /** Pops the top screen (the activity finishes when it was the last one). */
    fun back()

    fun backToRoot()

    fun replaceRoot(screen: Screen<*, *, *, *, *>, arguments: Any?)

    fun finishWithResult(intent: Intent)
}
