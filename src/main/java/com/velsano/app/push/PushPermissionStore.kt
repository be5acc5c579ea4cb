/*
 * Keeps a flag in private shared preferences that records whether the runtime notification
 * permission was requested. The flag reads false until it is marked, and it is only ever set to
 * true.
 */
package com.velsano.app.push

import android.content.Context

class PushPermissionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun hasRequestedRuntime(): Boolean = prefs.getBoolean(KEY_RUNTIME_REQUESTED, false)

    fun markRuntimeRequested() {
        // apply writes asynchronously, so this call does not block on disk.
        prefs.edit().putBoolean(KEY_RUNTIME_REQUESTED, true).apply()
    }

    private companion object {
        const val PREFS_NAME = "push_permission"
        const val KEY_RUNTIME_REQUESTED = "runtime_requested"
    }
}
