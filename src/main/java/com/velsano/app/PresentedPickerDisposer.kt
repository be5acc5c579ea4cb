/*
 * Compose disposal for a presented picker that detaches its WebView from any parent before
 * destroying it.
 */
package com.velsano.app

import android.view.ViewGroup
import androidx.compose.runtime.DisposableEffectResult

internal class PresentedPickerDisposer(
    private val entry: PresentedPicker,
) : DisposableEffectResult {
    override fun dispose() {
        entry.webView?.let { webView ->
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        // Nulling these lets the entry drop the destroyed view and its bridge.
        entry.webView = null
        entry.bridge = null
    }
}
