/*
 * Tears down a presented sheet's WebView when the Compose effect is disposed.
 */
package com.velsano.app

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult

internal class PresentedSheetDisposer(
    private val entry: PresentedSheet,
) : DisposableEffectResult {
    override fun dispose() {
        // Detaching first keeps a destroyed WebView out of the view hierarchy; a view with no
        // parent is destroyed directly.
        entry.webView?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        entry.webView = null
        entry.bridge = null
    }
}
