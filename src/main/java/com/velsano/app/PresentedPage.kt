/*
 * Holds the state of one presented page, tied to its origin module and bridge context. title,
 * barHidden and backVisible are Compose state, so writes redraw readers; bridge, dependencies and
 * webView are plain fields set later, and dependencies throws if read before assignment.
 */
package com.velsano.app

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.ZhiyaAndroidBridge
import com.velsano.app.ui.nav.SidebarModule

internal class PresentedPage(
    val id: Int,
    val originModule: SidebarModule,
    val context: NativeBridgeContext,
    initialTitle: String,
) {
    var title: String by mutableStateOf(initialTitle)

    var barHidden: Boolean by mutableStateOf(true)

    var backVisible: Boolean by mutableStateOf(false)
    var bridge: ZhiyaAndroidBridge? = null
    lateinit var dependencies: BridgeDependencies
    var webView: WebView? = null
}
