package com.elberex.authorization

import android.content.Intent
import com.elberex.core.screens.BaseRouter
import com.elberex.core.screens.Command

class AuthRouter : BaseRouter() {

    /** Gets the group chosen on a verification-group screen that was pushed above its opener. */
    fun interface VerificationGroupResultListener {
        /**
         * groupId is null when no group was chosen.
         */
        fun onVerificationGroupResult(rootId: Int, groupId: Int?, groupName: String?)
    }

    companion object {
        const val EXTRA_ROOT_ID = "rootId"
        const val EXTRA_GROUP_ID = "groupId"
        const val EXTRA_GROUP_NAME = "groupName"

        /** Set by a screen that pushes the verification-group screen; none when that screen is the activity's root. */
        var verificationGroupListener: VerificationGroupResultListener? = null

        /** Hands the choice (no group: [groupId] null) back to the opener: the listener, else the activity's caller. */
        fun backVerificationGroupResult(rootId: Int, groupId: Int?, groupName: String?) = Command { host ->
            val listener = verificationGroupListener
            // Without a listener, the activity returns the choice to its caller.
            if (listener == null) {
                val intent = Intent().putExtra(EXTRA_ROOT_ID, rootId).putExtra(EXTRA_GROUP_NAME, groupName)
                // The group id extra is put only when a group was chosen, so the caller sees it
                // missing rather than a default.
                groupId?.let { intent.putExtra(EXTRA_GROUP_ID, it) }
                host.finishWithResult(intent)
            } else {
                // The group screen is popped first, so the listener runs with its opener on top
                // again.
                host.back()
                listener.onVerificationGroupResult(rootId, groupId, groupName)
            }
        }
    }
}
