/*
 * Stores a developer override of the API base URL in private preferences and falls back to the
 * session default when none is set.
 */
package com.velsano.app.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists an optional override of the API base URL; without one the default URL is used.
 */
class DevConfigStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * An empty stored value counts as no override.
     */
    fun apiBaseURLOverride(): String? =
        prefs.getString(KEY_API_BASE_URL, null)?.takeIf { it.isNotEmpty() }

    fun setApiBaseURLOverride(url: String?) {
        prefs.edit().apply {
            // Null or empty removes the key so the default applies again; the final apply() saves
            // asynchronously.
            if (url.isNullOrEmpty()) remove(KEY_API_BASE_URL) else putString(KEY_API_BASE_URL, url)
        }.apply()
    }

    fun effectiveApiBaseURL(): String = apiBaseURLOverride() ?: SessionStore.defaultApiBaseURL

    companion object {
        private const val NAME = "zhiya_dev_config"
        private const val KEY_API_BASE_URL = "dev.apiBaseURL"
        /**
         * Equals the default, so choosing it stores that same URL explicitly.
         */
        val SANDBOX_API_BASE_URL: String = SessionStore.defaultApiBaseURL
        const val LOCAL_MOCK_API_BASE_URL = "http://127.0.0.1:8787"
    }
}
