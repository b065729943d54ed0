package com.elberex.core.screens.screen_interfaces

/** Marks a screen that shows one content item (a task, a material). */
interface ContentScreen
