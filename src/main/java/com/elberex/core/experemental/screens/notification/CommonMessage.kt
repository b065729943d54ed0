package com.elberex.core.experemental.screens.notification

import android.content.Context
import androidx.annotation.StringRes
import com.elberex.core.R
import com.elberex.core.data.api.BaseElberexBean
import com.elberex.core.services.CodeException
import com.google.gson.Gson
import java.io.IOException
import retrofit2.HttpException

/** A message for the user: a given text, or a string resource read when shown. */
class CommonMessage private constructor(private val text: CharSequence?, @StringRes private val textRes: Int) {

    /**
     * textRes is 0 only when text is set, so this never reads resource 0.
     */
    fun getText(context: Context): CharSequence = text ?: context.getText(textRes)

    companion object {

        /** The server's message when there is one, a no-network text for I/O failures, else a generic error. */
        fun error(throwable: Throwable): CommonMessage {
            val serverMessage = when (throwable) {
                is CodeException -> throwable.message
                is HttpException -> runCatching {
                    // The whole parse is inside runCatching, so a missing, empty or non-JSON body
                    // gives null instead of throwing.
                    Gson().fromJson(throwable.response()?.errorBody()?.string(), BaseElberexBean::class.java)?.error?.message
                }.getOrNull()
                else -> null
            }
            return when {
                // A blank server message counts as none and falls through to the texts below.
                !serverMessage.isNullOrBlank() -> CommonMessage(serverMessage, 0)
                throwable is IOException -> CommonMessage(null, R.string.core_no_network_error_text)
                else -> CommonMessage(null, R.string.core_unknown_error_text)
            }
        }
    }
}
