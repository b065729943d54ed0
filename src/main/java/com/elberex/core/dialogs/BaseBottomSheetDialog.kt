/*
 * Builds a plain Dialog that acts as a bottom sheet. The builder gathers the content view, the
 * closable and fullscreen flags, and optional configurators for the Dialog and its
 * BottomSheetBehavior. build() then puts them together, placing the view inside the base layout's
 * container. That container's behavior starts hidden, expands when the dialog is shown and
 * dismisses the dialog once hidden. Each setter returns the builder, so calls chain before
 * build().
 */
package com.elberex.core.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.elberex.core.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

class BaseBottomSheetDialog {
    /**
     * Dialog builder
     */
    class Builder(private val context: Context) {
        /**
         * The configurators run during build after the builder's own settings, so they can
         * override cancelability, hideability or the starting state.
         */
        private var behaviorBlock: ((BottomSheetBehavior<View>) -> Unit)? = null
        private var dialogBlock: ((Dialog) -> Unit)? = null
        private var view: View? = null

        private var closable = true
        private var fullScreen = false

        fun dialog(block: Dialog.() -> Unit) = apply {
            dialogBlock = block
        }

        /**
         * Set bottom sheet behavior configurator
         *
         * @param block configurator task
         */
        fun behavior(block: BottomSheetBehavior<View>.() -> Unit) = apply {
            behaviorBlock = block
        }

        /**
         * Set dialog content
         *
         * @param view base dialog content view
         */
        fun view(view: View) = apply {
            this.view = view
        }

        /**
         * Set that dialog can (or can‘t) be closed by click outside/hide from other side on onSlide
         */
        fun closable(closable: Boolean) = apply {
            this.closable = closable
        }

        /**
         * Set that dialog content fills the whole screen height (or wraps its content)
         */
        fun fullscreen(fullscreen: Boolean) = apply {
            this.fullScreen = fullscreen
        }

        /**
         * Create base bottomsheet dialog
         */
        @SuppressLint("InflateParams")
        fun build(): Dialog {
            val dialog = Dialog(context, R.style.BaseAlertDialog)
            val content = View.inflate(context, R.layout.dialog_bottom_sheet_base, null)

            content.findViewById<ViewGroup?>(R.id.dialog_container)?.let { container ->
                view?.let { base -> container.addView(base) }
                // With fullScreen the container fills the window height. Otherwise it wraps the
                // added view.
                container.layoutParams.height = if (fullScreen) {
                    WindowManager.LayoutParams.MATCH_PARENT
                } else {
                    WindowManager.LayoutParams.WRAP_CONTENT
                }
            }
            dialog.setContentView(content)
            // The window covers the whole screen with a transparent background, so only the sheet
            // container shows and the area around it can take taps.
            dialog.window?.apply {
                setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                setBackgroundDrawableResource(android.R.color.transparent)
            }
            dialog.setCancelable(closable)
            dialogBlock?.invoke(dialog)

            val behavior = BottomSheetBehavior.from(content.findViewById<View>(R.id.dialog_container))
            behavior.isHideable = closable
            // The sheet starts hidden and is expanded in the show listener, so it slides in rather
            // than appearing in place.
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // the sheet slid away, so the dialog goes too
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) dialog.dismiss()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            })
            behaviorBlock?.invoke(behavior)

            // A tap outside the sheet hides it, and the callback turns that into a dismiss. When
            // closable is false there is no tap handler and the sheet is not hideable.
            if (closable) content.setOnClickListener { behavior.state = BottomSheetBehavior.STATE_HIDDEN }
            dialog.setOnShowListener { behavior.state = BottomSheetBehavior.STATE_EXPANDED }

            return dialog
        }
    }
}
