/*
 * Bundles one picker's fixed identity, origin and context with a WebView, bridge and dependencies
 * that are assigned after construction.
 */
package com.velsano.app

import android.webkit.WebView
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.ZhiyaAndroidBridge
import com.velsano.app.ui.nav.SidebarModule

internal class PresentedPicker(
    val id: Int,
    val originModule: SidebarModule,
    val compact: Boolean,
    val context: NativeBridgeContext,
    val openerBridge: () -> ZhiyaAndroidBridge?
) {
    var webView: WebView? = null
    var bridge: ZhiyaAndroidBridge? = null
    /**
     * Must be assigned before it is first read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dependencies: BridgeDependencies
}
