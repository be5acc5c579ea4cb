/*
 * Holds the callbacks that the native bridge layer uses to reach its host for auth, navigation,
 * presentation, chat, notifications, appearance, logging and opening URLs or files. Every handler
 * is a mutable property, so a host can swap one after construction without building a new
 * instance. currentContext is the only parameter without a default, so callers must always supply
 * it.
 */
package com.velsano.app.bridge

import org.json.JSONObject

/**
 * Non-null handlers default to no-ops or fixed answers, such as "show", "disabled", false, null or
 * the pair "system" to "light". The nullable ones default to null, and the async ones receive a
 * completion callback instead of returning a value.
 */
data class BridgeDependencies(
    var currentContext: () -> NativeBridgeContext,
    var onAuthLogout: () -> Unit = {},
    var onAuthRefresh: () -> NativeBridgeContext? = { null },
    var onNavigationClose: () -> Unit = {},
    var onNavigationTitleChange: (String) -> Unit = {},
    var onNavigationBackButtonVisible: (Boolean) -> Unit = {},
    var onNavigationBarHidden: (Boolean) -> Unit = {},
    var onNavigationChromeChange: (JSONObject) -> Unit = {},
    var onSidebarOpen: () -> Unit = {},
    var onHandoffToAgent: (JSONObject) -> Unit = {},
    var onPresentationOpen: (JSONObject) -> Unit = {},
    var onPresentationOpenSheet: ((JSONObject) -> Unit)? = null,
    var onPresentationOpenPicker: ((JSONObject) -> Unit)? = null,
    var onPresentationClose: ((JSONObject) -> Unit)? = null,
    var onChatHostActiveChange: (Boolean) -> Unit = {},
    var onOpenNotificationInbox: (Long?) -> Unit = {},
    var onComposerStateChange: (String) -> Unit = {},
    var onChatLayoutRequest: () -> JSONObject? = { null },
    var onChatHostReady: () -> Unit = {},
    var onViewportRestore: () -> Unit = {},
    var onSystemReport: (String) -> Unit = {},
    var onDomainInvalidate: (String) -> Unit = {},
    var onLogSend: (String) -> Unit = {},
    var onLifecycleQueryPhase: () -> String = { "show" },
    var onGetNotificationStatus: () -> String = { "disabled" },
    var onOpenNotificationSettings: () -> Boolean = { false },
    var onSetAppAppearance: (String) -> Unit = {},
    var onGetAppAppearance: () -> Pair<String, String> = { "system" to "light" },
    var onRequestNotificationAuthorization: (((JSONObject) -> Unit) -> Unit)? = null,
    var onUIConfirm: ((JSONObject, (Boolean) -> Unit) -> Unit)? = null,
    var onUIOpenTextEditor: ((JSONObject, (JSONObject) -> Unit) -> Unit)? = null,
    var onOpenURL: (OpenURLRequest) -> Boolean = { false },
    var onOpenFile: ((OpenURLRequest, (Boolean) -> Unit) -> Unit)? = null,
)
