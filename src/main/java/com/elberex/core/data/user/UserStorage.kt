package com.elberex.core.data.user

import com.elberex.core.R
import com.elberex.core.app.BaseApp
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Sign-in stand-in: sign-in is not part of this program, so the signed-in user is the one named by
 * the string resource `user_id`.
 */
@Singleton
class UserStorage @Inject constructor() {

    /**
     * Read once, when constructed. A non-integer resource throws NumberFormatException, and
     * BaseApp.onCreate must already have run.
     */
    val user: User = User(BaseApp.getApplication().getString(R.string.user_id).toInt())

    class User(val id: Int)
}
