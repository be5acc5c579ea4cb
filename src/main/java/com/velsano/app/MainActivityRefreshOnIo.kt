/*
 * Refreshes the session through MainActivity.refreshSession, always starting the native UI on the
 * Agent sidebar tab.
 */
package com.velsano.app

import androidx.compose.runtime.MutableState
import com.velsano.app.auth.StoredSession
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.ui.nav.SidebarModule

/**
 * Does not switch dispatcher itself; loadStoredSession calls it inside Dispatchers.IO.
 */
internal suspend fun refreshSessionOnIo(
    app: ZhiyaApplication,
    activity: MainActivity,
    pendingAgentHandoffs: List<String>,
    sessionState: MutableState<StoredSession?>,
): NativeBridgeContext = MainActivity.refreshSession(
    app = app,
    activity = activity,
    pendingAgentHandoffs = pendingAgentHandoffs,
    sessionState = sessionState,
    initialNativeTab = SidebarModule.Agent,
)
