package com.velsano.app

import android.webkit.WebView
import com.velsano.app.bridge.ZhiyaAndroidBridge

/**
 * WebView + 它对应的桥。
 */
internal class WebViewRef(val webView: WebView, val bridge: ZhiyaAndroidBridge)
