/*
 * Keeps a single consent flag in an app-private SharedPreferences file. isGranted returns false
 * until grant has run. grant uses apply, so later reads see true at once while the disk write
 * finishes in the background.
 */
package com.velsano.app.privacy

import android.content.Context
import android.content.SharedPreferences

/**
 * 隐私同意持久化存储（SharedPreferences）。
 */
class PrivacyConsentStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isGranted(): Boolean {
        return prefs.getBoolean(KEY_GRANTED, false)
    }

    fun grant() {
        prefs.edit().putBoolean(KEY_GRANTED, true).apply()
    }

    private companion object {
        const val PREFS = "zhiya_privacy_consent"
        const val KEY_GRANTED = "granted"
    }
}
