/*
 * Frees a presented page's WebView when its Compose effect ends, detaching it from any parent
 * before destroying it.
 */
package com.velsano.app

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult

// Detaches and destroys the page's WebView and drops its bridge on dispose.
internal class PageWebViewDisposer(private val entry: PresentedPage) : DisposableEffectResult {
    override fun dispose() {
        entry.webView?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        // Cleared even when webView was already null.
        entry.webView = null
        entry.bridge = null
    }
}
