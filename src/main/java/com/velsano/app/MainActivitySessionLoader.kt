/*
 * Refreshes the session on the IO dispatcher, then returns whatever the session store holds
 * afterwards, which may be null.
 */
package com.velsano.app

import androidx.compose.runtime.MutableState
import com.velsano.app.auth.StoredSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStoredSession(
    app: ZhiyaApplication,
    activity: MainActivity,
    pendingAgentHandoffs: List<String>,
    sessionState: MutableState<StoredSession?>,
): StoredSession? {
    // The NativeBridgeContext from the refresh is discarded; only the refresh's side effects
    // matter here.
    withContext(Dispatchers.IO) {
        refreshSessionOnIo(
            app = app,
            activity = activity,
            pendingAgentHandoffs = pendingAgentHandoffs,
            sessionState = sessionState,
        )
    }
    // Runs only after withContext returns, so the refresh has finished, but this read happens on
    // the caller's dispatcher.
    return app.sessionStore.read()
}
