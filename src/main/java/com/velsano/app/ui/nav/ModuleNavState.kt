/*
 * Keeps the current module's title, back-button flag and bar-hidden flag as Compose state, so
 * readers recompose on reassignment.
 */
package com.velsano.app.ui.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 当前顶层模块的标题、是否带返回键、是否隐藏标题条与底栏。
 */
class ModuleNavState(
    title: String = "",
    backVisible: Boolean = false,
    barHidden: Boolean = false,
) {
    /**
     * Constructor arguments only seed the initial values.
     */
    var title by mutableStateOf(title)
    var backVisible by mutableStateOf(backVisible)
    /** 是否隐藏模块标题条与底栏。 */
    var barHidden by mutableStateOf(barHidden)
}
