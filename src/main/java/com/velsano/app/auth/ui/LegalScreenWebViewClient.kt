package com.velsano.app.auth.ui

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.WebViewBootstrapScript

// Injects the native bridge bootstrap script as soon as each page starts loading.
internal class LegalScreenWebViewClient(
    private val nativeContext: NativeBridgeContext,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // This runs on every page start, so each new document gets the bridge script again. The
        // evaluation result is ignored.
        view.evaluateJavascript(WebViewBootstrapScript.make(nativeContext), null)
    }
}
