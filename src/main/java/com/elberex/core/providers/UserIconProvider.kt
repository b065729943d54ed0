package com.elberex.core.providers

import javax.inject.Inject
import javax.inject.Singleton

/** Source of user avatars; the tasks screens need none of its members yet. */
@Singleton
class UserIconProvider @Inject constructor()
