package com.velsano.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.velsano.app.auth.StoredSession
import com.velsano.app.bridge.ZhiyaAndroidBridge
import com.velsano.app.privacy.PrivacyConsentStore
import com.velsano.stub.StubBackend
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Every WebView under [view], outermost first. */
internal fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun findWebView(view: View): WebView? = webViews(view).firstOrNull()

/** The JS bridge the app added to [webView]. */
internal fun bridgeOf(webView: WebView) = shadowOf(webView).getJavascriptInterface("ZhiyaAndroidBridge") as ZhiyaAndroidBridge

/** The native config the host injects into [webView]'s main document, as the page reads it. */
internal fun pageConfig(webView: WebView): JSONObject {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(shadowOf(webView).lastLoadedUrl)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    val html = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.data.reader().readText()
    return JSONObject(Regex("__ZHIYA_NATIVE_CONFIG__ = (.*);").find(html)!!.groupValues[1])
}

/** Consent given and a session for u1 from [backend] stored under [apiBaseURL], as on a returning start; returns its tokens. */
internal fun signIn(app: ZhiyaApplication, backend: StubBackend, apiBaseURL: String = backend.baseURL): Pair<String, String> {
    PrivacyConsentStore(app).grant()
    return backend.sessionFor("u1").also { (access, refresh) -> app.sessionStore.save(StoredSession("u1", access, refresh, apiBaseURL, "release")) }
}

internal fun startMainActivity(): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java).setup().get().also { ShadowLooper.idleMainLooper() }

/** Runs the main looper until [condition] holds, for up to five seconds of background work. */
internal fun waitFor(failure: () -> String = { "condition not met" }, condition: () -> Boolean) {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError(failure())
}
