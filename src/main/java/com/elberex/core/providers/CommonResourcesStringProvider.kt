package com.elberex.core.providers

import android.content.Context

/** Texts of the shared views (StatusTextView), read from the given context's resources. */
open class CommonResourcesStringProvider(protected val context: Context)
