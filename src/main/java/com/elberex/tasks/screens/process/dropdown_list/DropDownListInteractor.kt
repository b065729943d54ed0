package com.elberex.tasks.screens.process.dropdown_list

import com.elberex.screens.types.base.interactor.Interactor

/** The dropdown screen works on its arguments only. */
class DropDownListInteractor : Interactor()
