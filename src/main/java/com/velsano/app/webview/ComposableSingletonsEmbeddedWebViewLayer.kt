package com.velsano.app.webview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsEmbeddedWebViewLayer {
    /**
     * Holds a Text-only button label as a single shared composable lambda, so each recomposition
     * reuses one instance instead of allocating a new one.
     */
    val lambda1379750592: @Composable() (RowScope.() -> Unit) = {
        Text(text = "重新加载")
    }
}
