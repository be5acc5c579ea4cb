package com.velsano.app.auth.ui

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velsano.app.AppConfig
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.WebViewBootstrapScript

// Injects the native bridge bootstrap script as soon as each page of the H5 entry starts loading.
internal class LegalScreenWebViewClient(
    private val nativeContext: NativeBridgeContext,
) : WebViewClient() {
    override fun onPageStarted(
        view: WebView,
        url: String?,
        favicon: Bitmap?,
    ) {
        // This runs on every page start, so each new document of the app's own H5 entry gets the
        // bridge script again; pages a link leads to elsewhere get none. The evaluation result is
        // ignored.
        if (url?.substringBefore('#')?.substringBefore('?') == AppConfig.h5EntryUrl(view.context)) {
            view.evaluateJavascript(WebViewBootstrapScript.make(nativeContext), null)
        }
    }
}
