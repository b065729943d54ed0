package com.elberex.core.screens.support_chooser

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.elberex.core.R
import javax.inject.Inject

/**
 * Stand-in: the support (messages) module is not part of this program. Support is reached by
 * e-mail to the address in string resource `support_email`.
 */
class MessagesModuleLauncher @Inject constructor(private val context: Context) {

    fun startSupport() {
        // ACTION_SENDTO with a mailto: uri offers only apps that handle e-mail.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)))
        // NEW_TASK lets this start from a context that is not an activity, such as the application
        // context.
        context.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
