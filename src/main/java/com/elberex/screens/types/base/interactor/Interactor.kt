package com.elberex.screens.types.base.interactor

/** Base of a screen's data layer. */
open class Interactor
