package com.elberex.core.di.annotations

import javax.inject.Qualifier

/** The Boolean telling whether the app runs in its tablet layout (bool resource `is_tablet`). */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IsTablet
