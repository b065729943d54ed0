package com.elberex.tasks.screens.process.dropdown_list

import com.elberex.core.data.ComponentData

/** The options of a dropdown field; the screen marks the chosen ones with IsSelectedComponent. */
class DropDownListArguments(val options: List<ComponentData>)
