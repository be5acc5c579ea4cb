/*
 * Stores the chosen appearance mode in SharedPreferences and mirrors it in a Compose state. init
 * keeps the application context and loads the saved value into modeState. set validates a mode,
 * writes it, then updates the state. resolve and systemDark turn "system" into light or dark, and
 * resolvedNow combines them using the context kept by init, so it gives light until init has run.
 */
package com.velsano.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 外观设置(浅色 / 深色 / 跟随系统), 存在 SharedPreferences 里.
 *
 * [modeState] 用 Compose State 保存当前设置, 读到它的 Composable 会在它变化时自动重组.
 */
object AppearancePreference {
    private const val PREFS_NAME = "zhiya.appearance"
    private const val KEY_MODE = "zhiya.app.appearance"

    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"
    const val MODE_SYSTEM = "system"

    /**
     * Written only by init; it keeps the application context, not the caller's, and stays null
     * until init runs.
     */
    private var appContext: Context? = null

    /** 见类注释: 任何读到它的组合体会在它变化时自动重组. */
    val modeState: MutableState<String> = mutableStateOf(MODE_LIGHT)

    /** 启动时调一次, 把已存的设置灌进 [modeState]. */
    fun init(context: Context) {
        appContext = context.applicationContext
        modeState.value = current(context)
    }

    fun current(context: Context): String {
        // A missing key and any stored string other than the three modes both fall back to light,
        // so modeState never holds an unknown value.
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_MODE, null) ?: return MODE_LIGHT
        return when (saved) {
            MODE_LIGHT, MODE_DARK, MODE_SYSTEM -> saved
            else -> MODE_LIGHT
        }
    }

    fun set(context: Context, mode: String) {
        require(mode == MODE_LIGHT || mode == MODE_DARK || mode == MODE_SYSTEM)
        // Compares against the stored value, not modeState, so an unchanged mode costs no write.
        if (current(context) == mode) {
            return
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode)
            .apply()
        modeState.value = mode
    }

    /** "跟随系统"时按系统当前是不是深色模式解析; "浅色"/"深色"给定死结果. */
    fun resolve(mode: String, systemDark: Boolean): String = when (mode) {
        MODE_DARK -> MODE_DARK
        MODE_LIGHT -> MODE_LIGHT
        else -> if (systemDark) MODE_DARK else MODE_LIGHT
    }

    fun systemDark(context: Context): Boolean {
        // Keeps only the night bits of uiMode; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // count as not dark.
        val uiMode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return uiMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * 给 Compose 树之外的调用点用: 把当前设置(含"跟随系统"时读出的系统状态)
     * 标准化为具体的浅色/深色, 和 [resolve] 一致.
     * [init] 没调过时回退浅色.
     */
    fun resolvedNow(): String {
        val context = appContext ?: return MODE_LIGHT
        return resolve(modeState.value, systemDark(context))
    }
}
