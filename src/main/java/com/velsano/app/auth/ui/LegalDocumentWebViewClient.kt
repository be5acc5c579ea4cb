/*
 * Keeps a legal-document WebView on one entry page by comparing each URL, with its fragment and
 * query removed, to entryUrl. A matching page start gets the bootstrap script injected, and
 * matching requests load normally. Other main-frame http, https or mailto links go to the system,
 * and all other requests are blocked.
 */
package com.velsano.app.auth.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.WebViewBootstrapScript
import java.util.Locale

/**
 * 法律文档阅读叠加层使用的 [WebViewClient]。仅允许加载当前文档路由；主框架中的
 * http / https / mailto 外链通过 [ctx] 交给系统处理，不在当前 WebView 里加载。
 *
 * 每次页面开始加载 [entryUrl] 时注入 [WebViewBootstrapScript.make] 生成的脚本。
 */
internal class LegalDocumentWebViewClient(
    private val entryUrl: String,
    private val nativeContext: NativeBridgeContext,
    private val ctx: Context,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // A URL ending in /privacy-policy?l=zh#top is compared as /privacy-policy, so a match
        // needs an entryUrl with no query or fragment.
        if (url?.substringBefore('#')?.substringBefore('?') == entryUrl) {
            view.evaluateJavascript(WebViewBootstrapScript.make(nativeContext), null)
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val target = request.url.toString()
        val isInternal = target.substringBefore('#').substringBefore('?') == entryUrl
        if (isInternal) return false
        if (request.isForMainFrame) {
            // 外链交给系统默认应用打开，不加载进叠加层。
            val schemes = setOf("http", "https", "mailto")
            if (request.url.scheme?.lowercase(Locale.ROOT) in schemes) {
                // runCatching drops failures, such as when no app can handle the link.
                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
            }
        }
        // 只允许 entryUrl，其他导航一律吞掉。
        return true
    }
}
