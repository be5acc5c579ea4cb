/*
 * Pairs an open-URL request with a lazily queried opener bridge that may return null.
 */
package com.velsano.app

import com.velsano.app.bridge.OpenURLRequest
import com.velsano.app.bridge.ZhiyaAndroidBridge

internal class EmbeddedWebViewEntry(
    val request: OpenURLRequest,
    val openerBridge: () -> ZhiyaAndroidBridge?,
)
