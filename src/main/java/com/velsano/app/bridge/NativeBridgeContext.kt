/*
 * Carries the settings the native host hands to the web bridge and serializes them into one JSON
 * string. Null optional fields are left out, and withAuthFields takes the six account and endpoint
 * fields from another instance while keeping this instance's presentation settings.
 */
package com.velsano.app.bridge

import org.json.JSONObject

/**
 * Context handed to the web bridge, serialized with [toJSON].
 */
data class NativeBridgeContext(
    val userID: String,
    val environment: String,
    val bridgeVersion: String,
    val apiBaseURL: String,
    val accessToken: String,
    val sentryDsn: String,
    val hasNativeInputBar: Boolean = true,
    val nativeNotificationInbox: Boolean = false,
    val initialChatLayout: Map<String, Double>? = null,
    val initialRoute: String? = null,
    val sidebarModuleRoute: String? = null,
    val userProfile: Map<String, Any>? = null,
    val hideWebChrome: Boolean = false,
    val pageLayerContextJSON: String? = null,
    val hostPresentationMode: String = "full-page",
    val anonymousId: String,
    val appAppearance: String = "system",
    val resolvedAppAppearance: String = "light",
) {
    fun toJSON(): String =
        JSONObject().apply {
            put("userID", userID)
            put("environment", environment)
            put("bridgeVersion", bridgeVersion)
            put("apiBaseURL", apiBaseURL)
            put("accessToken", accessToken)
            put("sentryDsn", sentryDsn)
            put("hasNativeInputBar", hasNativeInputBar)
            // Written only when true, so a false value leaves the key absent rather than false;
            // hideWebChrome below follows the same rule.
            if (nativeNotificationInbox) put("nativeNotificationInbox", true)
            put("hostPresentationMode", hostPresentationMode)
            put("anonymousId", anonymousId)
            // A fixed value, like appLanguage below; neither comes from a constructor field.
            put("chatViewportDebug", false)
            initialChatLayout?.let { put("initialChatLayout", JSONObject(it)) }
            initialRoute?.let { put("initialRoute", it) }
            sidebarModuleRoute?.let { put("sidebarModuleRoute", it) }
            userProfile?.let { put("userProfile", JSONObject(it)) }
            if (hideWebChrome) put("hideWebChrome", true)
            // Text that does not parse as a JSON object, such as "[1]" or a truncated string, is
            // dropped without error and no pageLayerContext key is written.
            pageLayerContextJSON?.let { layerJson ->
                runCatching { JSONObject(layerJson) }.getOrNull()?.let { put("pageLayerContext", it) }
            }
            put("appLanguage", "auto")
            put("appAppearance", appAppearance)
            put("resolvedAppAppearance", resolvedAppAppearance)
        }.toString()

    /**
     * Returns a copy refreshed from other for userID through sentryDsn; routes, layout, profile
     * and appearance stay as they are here.
     */
    fun withAuthFields(other: NativeBridgeContext): NativeBridgeContext =
        copy(
            userID = other.userID,
            environment = other.environment,
            bridgeVersion = other.bridgeVersion,
            apiBaseURL = other.apiBaseURL,
            accessToken = other.accessToken,
            sentryDsn = other.sentryDsn,
        )
}
