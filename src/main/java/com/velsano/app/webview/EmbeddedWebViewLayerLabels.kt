/*
 * Provides one shared Compose lambda, run in a RowScope, that renders the fixed reload text label.
 */
package com.velsano.app.webview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object EmbeddedWebViewLayerLabels {
    val reloadLabel: @Composable RowScope.() -> Unit = {
        Text(text = "重新加载")
    }
}
