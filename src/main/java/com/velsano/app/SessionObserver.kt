/*
 * Mirrors stored-session changes into Compose state, resetting activity handoff and native-layer
 * state on sign-out.
 */
package com.velsano.app

import androidx.compose.runtime.MutableState
import com.velsano.app.auth.StoredSession
import kotlinx.coroutines.flow.FlowCollector

// Collects the session store's StateFlow into the given state. When the session is
// cleared while signed in, resets handoff bookkeeping and clears the native layers.
internal suspend fun observeSession(
    app: ZhiyaApplication,
    pendingAgentHandoffs: MutableList<String>,
    activity: MainActivity,
    sessionState: MutableState<StoredSession?>,
) {
    app.sessionStore.current.collect { value ->
        if (value == null && sessionState.value != null) {
            pendingAgentHandoffs.clear()
            activity.pendingLaunchRoute = null
            activity.chatHostReady = false
            activity.clearNativeLayers()
        }
        // Assigned after the check, which must see the previous value.
        sessionState.value = value
    }
}
