/*
 * Runs an Agent-scoped session refresh off the main thread and returns whatever the store holds
 * afterward, possibly null.
 */
package com.velsano.app

import com.velsano.app.auth.StoredSession
import com.velsano.app.ui.nav.SidebarModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the session for the Agent module on Dispatchers.IO, then
// reads the stored session back.
internal suspend fun reloadSession(
    app: ZhiyaApplication,
    activity: MainActivity,
): StoredSession? {
    withContext(Dispatchers.IO) { activity.refreshSession(app, SidebarModule.Agent) }
    // Read only after the refresh returns.
    return app.sessionStore.read()
}
