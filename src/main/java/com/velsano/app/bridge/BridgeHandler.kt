/*
 * Turns a named bridge call with a JSON body into a JSON reply string carrying the call id, an ok
 * flag, a payload and an error, and hands the real work to callbacks on BridgeDependencies.
 * Callers enter through handleMessageAsync, which intercepts the methods whose callbacks answer
 * later through respond and returns null for them. Every other name falls through to
 * handleMessage, which answers at once. A null return therefore means no reply yet, while a
 * non-null string is the whole reply. success, failure and unsupported build every reply, so all
 * paths share one envelope shape.
 */
package com.velsano.app.bridge

import android.util.Log
import org.json.JSONObject

/**
 * Bridge method routing and response formatting: JSON in → JSON out.
 */
class BridgeHandler {

    // ── Async handlers (return null from handleMessageAsync → respond when ready) ──

    /**
     * Try async methods first. Returns null if the method needs async handling.
     */
    fun handleMessageAsync(
        id: String,
        name: String,
        body: JSONObject?,
        deps: BridgeDependencies,
        respond: (String) -> Unit,
    ): String? {
        // Only these four names can take the deferred path. Any other name, or a case that returns
        // early, yields a string right away.
        when (name) {
            "ui.confirm" -> {
                // If the callback is not provided, the unsupported reply is returned directly
                // instead of null, so respond is not used for this call.
                val handler = deps.onUIConfirm ?: return unsupported(id, name)
                // A null body becomes an empty object. The reply is built only when the handler
                // calls back, e.g. true gives payload {"confirmed": true}.
                handler(body ?: JSONObject()) { confirmed ->
                    respond(success(id, JSONObject().put("confirmed", confirmed)))
                }
                return null
            }
            "ui.openTextEditor" -> {
                val handler = deps.onUIOpenTextEditor ?: return unsupported(id, name)
                // Unlike ui.confirm, the text editor needs a body, and a null body is rejected
                // with invalid_payload before the handler runs.
                if (body == null) return failure(id, "invalid_payload", "Invalid payload for $name")
                handler(body) { result ->
                    respond(success(id, result))
                }
                return null
            }
            "settings.requestNotificationAuthorization" -> {
                val handler = deps.onRequestNotificationAuthorization ?: return unsupported(id, name)
                // Whatever JSONObject the handler passes back becomes the reply payload unchanged.
                handler { result ->
                    respond(success(id, result))
                }
                return null
            }
            "ui.openURL" -> {
                // ui.openURL is also routed in handleMessage. Here only embedded or authenticated
                // opens are deferred.
                val payload = body ?: JSONObject()
                val url = payload.optString("url").trim()
                val presentation = payload.optString("presentation").ifBlank { "system" }
                val withAuth = payload.optBoolean("withAuth", false)
                val openFile = deps.onOpenFile
                if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
                    return failure(id, "invalid_payload", "ui.openURL requires an http(s) url")
                }
                // The call is deferred only when onOpenFile exists and the presentation is
                // embeddedFile or embedded, or withAuth is true. Presentation "system" with
                // withAuth false takes the synchronous onOpenURL path.
                if (openFile != null && (presentation == "embeddedFile" || presentation == "embedded" || withAuth)) {
                    openFile(
                        OpenURLRequest(
                            url = url,
                            presentation = presentation,
                            title = payload.optString("title").ifBlank { null },
                            immersive = payload.optBoolean("immersive", false),
                            chromeMode = payload.optString("chromeMode").ifBlank { null },
                            withAuth = withAuth,
                        ),
                    ) { opened ->
                        respond(success(id, JSONObject().put("opened", opened)))
                    }
                    return null
                }
                // handleMessage sends this to handleOpenURL, which repeats the URL check and calls
                // onOpenURL synchronously.
                return handleMessage(id, name, payload, deps)
            }
        }
        // A null body is replaced because handleMessage takes a non-null JSONObject.
        return handleMessage(id, name, body ?: JSONObject(), deps)
    }

    // ── Synchronous routing ───────────────────────────────────────────────

    fun handleMessage(
        id: String,
        name: String,
        body: JSONObject,
        deps: BridgeDependencies,
    ): String {
        // Each matched branch returns. Names that match nothing reach the unsupported reply at the
        // end.
        when (name) {
            // lifecycle
            "chat.notifyHostReady" -> {
                deps.onChatHostReady()
                return ack(id)
            }
            "chat.setHostActive" -> {
                // A missing "active" key is treated as false.
                deps.onChatHostActiveChange(body.optBoolean("active", false))
                return ack(id)
            }
            "lifecycle.queryPhase" -> {
                val phase = deps.onLifecycleQueryPhase()
                return success(id, JSONObject().put("phase", phase))
            }

            // layout
            "chat.requestLayout" -> {
                val layout = deps.onChatLayoutRequest()
                // A null layout still gives ok true, with {"acknowledged": false} as the payload.
                return if (layout != null) success(id, layout)
                    else success(id, JSONObject().put("acknowledged", false))
            }
            "chat.requestViewportRestore" -> {
                deps.onViewportRestore()
                return ack(id)
            }

            // domain invalidation
            "domain.invalidate" -> {
                // An empty body is not forwarded, yet the reply is the same fixed relayed/seq
                // payload either way.
                val payloadStr = if (body.length() > 0) body.toString() else ""
                if (payloadStr.isNotEmpty()) deps.onDomainInvalidate(payloadStr)
                return success(id, JSONObject().put("relayed", true).put("seq", 0))
            }

            // handoff / composer
            "navigation.handoffToAgent" -> {
                val kind = body.optString("kind", "")
                val source = body.optString("source", "")
                val validKinds = setOf("send-text", "open-chat", "component-action")
                // kind must be one of the three values and source must not be blank. If both hold,
                // the whole body is passed on.
                if (kind !in validKinds || source.isBlank()) {
                    return failure(id, "invalid_payload", "Invalid payload for $name")
                }
                deps.onHandoffToAgent(body)
                return ack(id)
            }
            "chat.setComposerState" -> {
                // Only a nested "payload" object is forwarded, as a string. A missing or
                // non-object payload is skipped but still acknowledged.
                val payload = body.optJSONObject("payload")
                if (payload != null) deps.onComposerStateChange(payload.toString())
                return ack(id)
            }

            // navigation
            "navigation.openSidebar" -> {
                deps.onSidebarOpen()
                return ack(id)
            }
            "navigation.setChrome" -> {
                deps.onNavigationChromeChange(body)
                return ack(id)
            }
            "navigation.setTitle" -> {
                // A missing title is passed as an empty string.
                deps.onNavigationTitleChange(body.optString("title", ""))
                return ack(id)
            }
            "navigation.setBackButtonVisible" -> {
                deps.onNavigationBackButtonVisible(body.optBoolean("visible", false))
                return ack(id)
            }
            "navigation.setBarHidden" -> {
                deps.onNavigationBarHidden(body.optBoolean("hidden", false))
                return ack(id)
            }
            "navigation.close" -> {
                deps.onNavigationClose()
                return success(id, JSONObject().put("closed", true))
            }

            // ui.openURL handled synchronously
            "ui.openURL" -> return handleOpenURL(id, body, deps)

            // auth
            "auth.getContext" -> return handleAuthContext(id, deps)
            "auth.logout" -> return handleAuthLogout(id, deps)
            "auth.refreshSession" -> return handleAuthRefresh(id, deps)

            // settings
            "settings.getAppAppearance" -> {
                // The first and second values of the returned pair become appearance and
                // resolvedAppearance.
                val (appearance, resolved) = deps.onGetAppAppearance()
                return success(id, JSONObject().put("appearance", appearance).put("resolvedAppearance", resolved))
            }
            "settings.setAppAppearance" -> {
                val appearance = body.optString("appearance")
                // The match is exact and case-sensitive, so "Dark" is rejected.
                if (appearance !in setOf("light", "dark", "system")) {
                    return failure(id, "invalid_payload", "Invalid payload for $name")
                }
                deps.onSetAppAppearance(appearance)
                return ack(id)
            }
            "settings.getNotificationStatus" -> {
                val status = deps.onGetNotificationStatus()
                return success(id, JSONObject().put("status", status))
            }
            "settings.openNotificationSettings" -> {
                val opened = deps.onOpenNotificationSettings()
                return success(id, JSONObject().put("opened", opened))
            }

            "presentation.open" -> {
                val kind = body.optString("kind", "")
                val route = body.optString("route", "")
                val presentation = body.optString("presentation", "")
                // kind and route are checked before presentation. An invalid kind or route gives
                // invalid_payload, while an unknown presentation gives unsupported.
                if (kind != "pageLayer" || route.isBlank()) {
                    return failure(id, "invalid_payload", "Invalid payload for $name")
                }
                // fullPage uses a required callback. The two sheet-style presentations below
                // depend on optional callbacks.
                if (presentation == "fullPage") {
                    deps.onPresentationOpen(body)
                    return success(id, JSONObject().put("presented", true))
                }
                if (presentation == "nearlyFullHeightSheet") {
                    val onSheet = deps.onPresentationOpenSheet ?: return unsupported(id, name)
                    onSheet(body)
                    return success(id, JSONObject().put("presented", true))
                }
                if (presentation == "bottomPicker") {
                    val onPicker = deps.onPresentationOpenPicker ?: return unsupported(id, name)
                    onPicker(body)
                    return success(id, JSONObject().put("presented", true))
                }
                // For example, a missing presentation or "popover" ends here.
                return unsupported(id, name)
            }
            "presentation.close" -> {
                val onClose = deps.onPresentationClose ?: return unsupported(id, name)
                onClose(body)
                return success(id, JSONObject().put("closed", true))
            }

            "chat.openNotificationInbox" -> {
                val notificationId = body.optLong("notification_id", 0L)
                // A missing or non-positive id becomes null, e.g. 42 passes through while 0 and -3
                // become null.
                deps.onOpenNotificationInbox(if (notificationId > 0) notificationId else null)
                return ack(id)
            }

            // debug
            "system.report" -> {
                // Same rule as chat.setComposerState: only a nested payload object is forwarded,
                // and the call is always acknowledged.
                val payload = body.optJSONObject("payload")
                if (payload != null) deps.onSystemReport(payload.toString())
                return ack(id)
            }
            "log.send" -> {
                val payload = body.optJSONObject("payload")
                if (payload != null) deps.onLogSend(payload.toString())
                return ack(id)
            }
        }

        // Not handled → unsupported
        Log.d(TAG, "Unhandled bridge method: $name")
        // The id is still echoed, so the caller can match the failure to its request.
        return unsupported(id, name)
    }

    // ── Sub-handlers ──────────────────────────────────────────────────────

    private fun handleOpenURL(id: String, body: JSONObject, deps: BridgeDependencies): String {
        // handleMessage is public and can be called without the async router, so the URL check is
        // repeated here.
        val url = body.optString("url").trim()
        if (url.isEmpty() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            return failure(id, "invalid_payload", "ui.openURL requires an http(s) url")
        }
        // A blank presentation defaults to "system". Blank title and chromeMode become null rather
        // than empty strings.
        val request = OpenURLRequest(
            url = url,
            presentation = body.optString("presentation").ifBlank { "system" },
            title = body.optString("title").ifBlank { null },
            immersive = body.optBoolean("immersive", false),
            chromeMode = body.optString("chromeMode").ifBlank { null },
            withAuth = body.optBoolean("withAuth", false),
        )
        val opened = deps.onOpenURL(request)
        return success(id, JSONObject().put("opened", opened))
    }

    private fun handleAuthContext(id: String, deps: BridgeDependencies): String {
        // The six context fields are copied into the payload under camel-case keys, e.g. userID
        // becomes "userId".
        val ctx = deps.currentContext()
        return success(
            id,
            JSONObject().apply {
                put("userId", ctx.userID)
                put("environment", ctx.environment)
                put("bridgeVersion", ctx.bridgeVersion)
                put("apiBaseURL", ctx.apiBaseURL)
                put("accessToken", ctx.accessToken)
                put("hasNativeInputBar", ctx.hasNativeInputBar)
            },
        )
    }

    private fun handleAuthLogout(id: String, deps: BridgeDependencies): String {
        deps.onAuthLogout()
        return success(id, JSONObject().put("loggedOut", true))
    }

    private fun handleAuthRefresh(id: String, deps: BridgeDependencies): String {
        // A null context means the refresh failed and gives auth_refresh_failed. Otherwise the
        // payload has the same fields as auth.getContext.
        val ctx = deps.onAuthRefresh()
        return if (ctx != null) {
            success(
                id,
                JSONObject().apply {
                    put("userId", ctx.userID)
                    put("environment", ctx.environment)
                    put("bridgeVersion", ctx.bridgeVersion)
                    put("apiBaseURL", ctx.apiBaseURL)
                    put("accessToken", ctx.accessToken)
                    put("hasNativeInputBar", ctx.hasNativeInputBar)
                },
            )
        } else {
            failure(id, "auth_refresh_failed", "Unable to refresh auth session")
        }
    }

    /**
     * This is the shared reply for fire-and-forget methods whose callbacks return nothing.
     */
    private fun ack(id: String): String {
        return success(id, JSONObject().put("acknowledged", true))
    }

    // ── Result formatting (static) ────────────────────────────────────────

    companion object {
        private const val TAG = "ZhiyaBridge"
        const val BRIDGE_HANDLER_NAME = "zhiyaBridge"

        /**
         * error is set explicitly to JSON null so the key is always present. For example,
         * success("7", {}) gives id "7", ok true, payload {} and error null.
         */
        fun success(id: String, payload: JSONObject): String {
            return JSONObject()
                .put("id", id)
                .put("ok", true)
                .put("payload", payload)
                .put("error", JSONObject.NULL)
                .toString()
        }

        /**
         * This mirrors success: payload is JSON null and error holds code and message.
         */
        fun failure(id: String, code: String, message: String): String {
            return JSONObject()
                .put("id", id)
                .put("ok", false)
                .put("payload", JSONObject.NULL)
                .put("error", JSONObject().put("code", code).put("message", message))
                .toString()
        }

        /**
         * For example, name "foo.bar" gives code unsupported_method with the message "Unsupported
         * bridge method: foo.bar".
         */
        fun unsupported(id: String, name: String): String {
            return failure(id, "unsupported_method", "Unsupported bridge method: $name")
        }
    }
}
