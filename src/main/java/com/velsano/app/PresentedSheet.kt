/*
 * Tracks one sheet's id, origin and context; its WebView and bridge start null and are assigned
 * after construction.
 */
package com.velsano.app

import android.webkit.WebView
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.ZhiyaAndroidBridge
import com.velsano.app.ui.nav.SidebarModule

internal class PresentedSheet(
    val id: Int,
    val originModule: SidebarModule,
    val context: NativeBridgeContext
) {
    var webView: WebView? = null
    var bridge: ZhiyaAndroidBridge? = null
    /**
     * Reading this before it is assigned throws.
     */
    lateinit var dependencies: BridgeDependencies
}
