/*
 * Keeps an optional base URL override in private shared preferences; the controller passes it to
 * H5RuntimeConfig.
 */
package com.velsano.app.h5runtime

import android.content.Context

object H5RuntimeDevConfig {

    private const val NAME = "zhiya_h5_runtime"
    private const val KEY_BASE_URL = "h5.baseUrl"

    /**
     * Treats an empty stored string as no override.
     */
    fun baseUrlOverride(context: Context): String? =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
            .getString(KEY_BASE_URL, null)?.takeIf { it.isNotEmpty() }

    fun setBaseUrlOverride(context: Context, url: String?) {
        val e = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit()
        // Null or empty removes the key instead of storing it.
        if (url.isNullOrEmpty()) e.remove(KEY_BASE_URL) else e.putString(KEY_BASE_URL, url)
        e.apply()
    }
}
