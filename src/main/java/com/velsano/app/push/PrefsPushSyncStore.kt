/*
 * Keeps a single push binding, made up of the base URL, user id and provider, in its own private
 * preferences file and writes it synchronously.
 */
package com.velsano.app.push

import android.content.Context

class PrefsPushSyncStore(context: Context) : PushSyncStore {
    private val prefs = context.getSharedPreferences(
        "zhiya_push_sync",
        Context.MODE_PRIVATE,
    )

    /**
     * Returns null if any of the three keys is missing.
     */
    override fun read(): PushBinding? = prefs.getString("base_url", null)?.let { baseURL ->
        PushBinding(
            baseURL = baseURL,
            userId = prefs.getString("user_id", null) ?: return null,
            provider = prefs.getString("provider", null) ?: return null,
        )
    }

    override fun save(binding: PushBinding?) {
        // Clears every key first, so saving null erases the binding. commit() writes
        // synchronously, and a false result makes check() throw IllegalStateException.
        val ok = prefs.edit().clear().apply {
            if (binding != null) {
                putString("base_url", binding.baseURL)
                    .putString("user_id", binding.userId)
                    .putString("provider", binding.provider)
            }
        }.commit()
        check(ok) { "Cannot persist push sync state" }
    }
}
