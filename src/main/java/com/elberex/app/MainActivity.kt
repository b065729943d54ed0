/*
 * Hosts a stack of screens, each in its own FrameLayout added to the screen container, and carries
 * out the ScreenHost navigation the screens call. Pushing hides the previous top, adds a frame and
 * creates the screen in it. Popping destroys the screen and removes its frame. After each change,
 * showTop decides which frames are visible, applies the top screen's action bar option and tells
 * that screen it is shown. The stack is emptied in onDestroy so each screen gets its destroy call.
 */
package com.elberex.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.elberex.attestation.screens.common.list.AttestationListArguments
import com.elberex.attestation.screens.common.list.AttestationListScreen
import com.elberex.authorization.screens.verification.info.group.SelectVerificationGroupScreen
import com.elberex.screens.Screen
import com.elberex.screens.ScreenHost
import com.elberex.screens.android.screenoptions.OptionValue
import com.elberex.screens.android.screenoptions.ScreenOptions
import com.elberex.tasks.screens.tasks.TasksArguments
import com.elberex.tasks.screens.tasks.TasksScreen

/**
 * Hosts the stack of screens, each in its own frame of the container. The root screen is the
 * tasks list, or the screen named by the launching intent's extra "screen": "attestation" or
 * "verification_group" (with int extra "rootId").
 */
class MainActivity : AppCompatActivity(), ScreenHost {

    override val activity: AppCompatActivity get() = this
    /**
     * The top screen is the last element. Frames are appended to the container in the same order,
     * so later frames draw above earlier ones.
     */
    private val stack = ArrayList<Pair<Screen<*, *, *, *, *>, FrameLayout>>()
    private val container by lazy { findViewById<FrameLayout>(R.id.screen_container) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The press is swallowed when the top screen refuses it. Otherwise back runs,
                // which finishes the activity when only the root is left.
                if (stack.last().first.canGoBack()) back()
            }
        })
        // A missing or unknown extra falls back to the tasks list. A missing rootId becomes 0.
        when (intent.getStringExtra(EXTRA_SCREEN)) {
            "attestation" -> push(AttestationListScreen(), AttestationListArguments())
            "verification_group" -> push(
                SelectVerificationGroupScreen(),
                SelectVerificationGroupScreen.Arguments(intent.getIntExtra(EXTRA_ROOT_ID, 0))
            )
            else -> push(TasksScreen(), TasksArguments())
        }
    }

    override fun push(screen: Screen<*, *, *, *, *>, arguments: Any?) {
        // The previous top is told it is hidden before the new screen is created.
        stack.lastOrNull()?.first?.hided()
        val frame = FrameLayout(this)
        container.addView(frame, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        stack += screen to frame
        // The pair is already on the stack when create runs, so the new screen is the top while it
        // fills its frame.
        screen.create(this, arguments, frame)
        showTop()
    }

    override fun back() {
        // With only the root left, back closes the activity instead of emptying the stack, so
        // showTop never sees an empty stack.
        if (stack.size <= 1) return finish()
        pop()
        showTop()
    }

    override fun backToRoot() {
        // Every screen above the root is destroyed, and the root is shown again.
        while (stack.size > 1) pop()
        showTop()
    }

    override fun replaceRoot(screen: Screen<*, *, *, *, *>, arguments: Any?) {
        // Every screen is destroyed, the root included, so push finds no previous top to hide.
        while (stack.isNotEmpty()) pop()
        push(screen, arguments)
    }

    override fun finishWithResult(intent: Intent) {
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onDestroy() {
        while (stack.isNotEmpty()) pop()
        super.onDestroy()
    }

    private fun pop() {
        // The screen is destroyed before its frame leaves the container.
        val (screen, frame) = stack.removeAt(stack.lastIndex)
        screen.destroy()
        container.removeView(frame)
    }

    /** Shows the top screen (and those under transparent ones) and applies its ScreenOptions. */
    private fun showTop() {
        // Walks from the top down; a frame stays visible while every screen above it is
        // transparent. For stack A, B, C with only C transparent: C is visible, then B is visible,
        // then A is gone because B is opaque.
        var visible = true
        stack.asReversed().forEach { (screen, frame) ->
            frame.visibility = if (visible) View.VISIBLE else View.GONE
            visible = visible && screen.view.isTransparent
        }
        val top = stack.last().first
        // A screen without ScreenOptions, or with any hasActionBar other than DISABLED, gets the
        // action bar shown.
        val options = top.javaClass.getAnnotation(ScreenOptions::class.java)
        if (options?.hasActionBar == OptionValue.DISABLED) supportActionBar?.hide() else supportActionBar?.show()
        top.showed()
    }

    companion object {
        /**
         * Intent extra keys read in onCreate to pick the root screen.
         */
        const val EXTRA_SCREEN = "screen"
        const val EXTRA_ROOT_ID = "rootId"
    }
}
