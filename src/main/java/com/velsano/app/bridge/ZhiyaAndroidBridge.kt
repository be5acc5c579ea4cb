package com.velsano.app.bridge

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * JavaScript-facing bridge object injected into WebView.
 *
 * JS calls `window.ZhiyaAndroidBridge.postMessage(JSON.stringify(request))`.
 * This class handles it asynchronously and delivers the response by calling
 * `window.__ZHIYA_NATIVE_BRIDGE__._handleNativeResponse(responseJSON)` on the
 * main thread.
 *
 * Native events are pushed by calling `evaluateJavascript` with
 * `window.__ZHIYA_NATIVE_BRIDGE__._handleEvent(eventJSON)`.
 */
class ZhiyaAndroidBridge(private val webView: WebView) {

    /**
     * JavascriptInterface methods run on a WebView binder thread, while evaluateJavascript must
     * run on the main thread; this handler moves work there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val bridgeHandler = BridgeHandler()

    /**
     * Replaceable dependencies used for every incoming request.
     */
    @Volatile
    var dependencies = BridgeDependencies({
        // Placeholder context used until the host assigns real dependencies; the field is volatile
        // because it is replaced from the main thread and read on posted tasks.
        NativeBridgeContext(
            "", "debug", "0", "", "", "",
            anonymousId = "",
            resolvedAppAppearance = "unknown",
        )
    })

    @JavascriptInterface
    fun postMessage(requestJSON: String) {
        // Everything, including parsing, is deferred to the main looper, so the JS call returns
        // immediately and its promise resolves later via deliver.
        handler.post {
            // Requests without a non-empty id and name are dropped silently; the matching JS
            // promise is never settled.
            val parsed = parse(requestJSON) ?: return@post
            val (id, name) = parsed
            val payload = runCatching {
                JSONObject(requestJSON).optJSONObject("payload")
            }.getOrNull()

            // The handler either returns a response synchronously or invokes deliver later; it
            // receives the dependencies current at this moment.
            val sync = bridgeHandler.handleMessageAsync(
                id,
                name,
                payload,
                dependencies,
                ::deliver,
            )

            if (sync != null) {
                deliver(sync)
            }
        }
    }

    /**
     * Push a native-initiated event to the H5 webview.
     */
    fun pushEvent(name: String, payloadJSON: String) {
        handler.post {
            val script = WebViewBootstrapScript.eventPushScript(name, payloadJSON)
            webView.evaluateJavascript(script, null)
        }
    }

    /**
     * Callers of the async path must invoke this on the main thread, since it calls
     * evaluateJavascript directly without posting.
     */
    internal fun deliver(responseJSON: String) {
        val script = WebViewBootstrapScript.responseScript(responseJSON)
        webView.evaluateJavascript(script, null)
    }

    private fun parse(requestJSON: String): Pair<String, String>? {
        val json = runCatching { JSONObject(requestJSON) }.getOrNull() ?: return null
        val id = json.optString("id")
        val name = json.optString("name")
        return if (id.isNotEmpty() && name.isNotEmpty()) Pair(id, name) else null
    }
}
