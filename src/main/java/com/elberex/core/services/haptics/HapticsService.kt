package com.elberex.core.services.haptics

import android.view.HapticFeedbackConstants
import android.view.View
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class HapticsService @Inject constructor() {

    /** A short vibration for a tap on the view. */
    fun trigger(view: View) {
        // Does nothing when haptic feedback is turned off for the view or by the system.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
