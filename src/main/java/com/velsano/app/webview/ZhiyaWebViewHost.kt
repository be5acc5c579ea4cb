/*
 * Hosts a Compose WebView that loads one source URL, exposes a ZhiyaAndroidBridge object to page
 * scripts and registers it with DomainInvalidateRelay. For the main document,
 * shouldInterceptRequest reads the HTML from assets or the file system and serves a copy with the
 * bootstrap script placed right after the head tag. onPageStarted also evaluates the same script
 * when the URL without query and fragment matches. File uploads go through a remembered
 * FileChooserState holding one pending callback, which the activity-result launcher consumes.
 * onBridgeReady runs last, after loading has begun.
 */
package com.velsano.app.webview

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.DomainInvalidateRelay
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.bridge.WebViewBootstrapScript
import com.velsano.app.bridge.ZhiyaAndroidBridge
import java.io.ByteArrayInputStream
import java.io.File

private const val TAG = "ZhiyaWebViewHost"

/**
 * 统一 WebView 承载。
 *
 * - 挂载 ZhiyaAndroidBridge 并登记到 DomainInvalidateRelay
 * - 主文档拦截内联注入 bootstrap 脚本，完成首帧初始化
 * - 基建层做 try/catch + Log，不覆盖 onReceivedError 默认错误页
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun ZhiyaWebViewHost(
    context: NativeBridgeContext,
    dependencies: BridgeDependencies,
    sourceUrl: String,
    modifier: Modifier = Modifier,
    onBridgeReady: (WebView, ZhiyaAndroidBridge) -> Unit = { _, _ -> },
) {
    // Remembered so the chrome client and the result launcher share the same pending slot across
    // recompositions.
    val fileChooser = remember { FileChooserState() }
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = fileChooser.pending
        // Cleared before delivery so each WebView callback is answered exactly once; parseResult
        // yields null when the picker is cancelled.
        fileChooser.pending = null
        cb?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
    }
    // The factory runs only when the view is created, so a later sourceUrl passed to this
    // composable does not reload the page.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                settings.allowContentAccess = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // 混合内容 COMPATIBILITY_MODE：允许图片/媒体等被动内容，拦截 HTTP 脚本等主动内容
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                val bridge = ZhiyaAndroidBridge(this)
                bridge.dependencies = dependencies
                // The hook is set on the dependencies object after it is attached, and it hands
                // the relay this bridge together with each payload.
                bridge.dependencies.onDomainInvalidate = { payload ->
                    DomainInvalidateRelay.publish(bridge, payload)
                }
                DomainInvalidateRelay.register(bridge)
                // Page scripts reach the bridge under this global name.
                addJavascriptInterface(bridge, "ZhiyaAndroidBridge")

                // 文件选择：拦截 onShowFileChooser，显式 Intent 委托 Activity 系统选择器
                webChromeClient = object : WebChromeClient() {
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: WebChromeClient.FileChooserParams
                    ): Boolean {
                        // An earlier request that never got a result is answered with null before
                        // the new callback replaces it.
                        fileChooser.pending?.onReceiveValue(null)
                        fileChooser.pending = filePathCallback
                        // createIntent() 失败时兜底 GET_CONTENT 通用选择器
                        val intent = try { fileChooserParams.createIntent() } catch (e: Exception) {
                            Log.w(TAG, "File chooser createIntent failed, fallback to GET_CONTENT", e)
                            null
                        } ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "*/*"
                        }
                        // Returning true promises WebView the callback will be invoked later; on
                        // failure the slot is cleared and the callback is answered immediately.
                        return try {
                            fileChooserLauncher.launch(intent)
                            true
                        } catch (e: ActivityNotFoundException) {
                            Log.w(TAG, "No activity handles file chooser intent", e)
                            fileChooser.pending = null
                            filePathCallback.onReceiveValue(null)
                            false
                        }
                    }
                }

                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest
                    ): WebResourceResponse? {
                        // 仅对主文档请求做内联注入
                        if (request.isForMainFrame && request.url.toString() == sourceUrl) {
                            return runCatching {
                                // This return leaves shouldInterceptRequest itself, so an
                                // unreadable document is loaded by WebView as usual.
                                val original = readMainDocument(ctx, sourceUrl) ?: return null
                                // 转义 </script：脚本内的 "</script" 会提前闭合宿主内联 <script> 标签。
                                // "<\/script" 在 JS 字符串中解析为合法 "</script"，但因未跟 ">"
                                // 不再触发 HTML 解析器的脚本结束逻辑。
                                val bootstrap = WebViewBootstrapScript.make(context)
                                    .replace("</script", "<\\/script", ignoreCase = true)
                                // 接受任意 <head ...> 标签（含属性 / 大小写变体）
                                val headMatch = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(original)
                                if (headMatch == null) {
                                    Log.w(TAG, "H5 head tag not found, skip inline inject")
                                    return@runCatching null
                                }
                                // Only the first head tag is changed: "<head lang=en>" becomes
                                // "<head lang=en><script>…</script>", and the rest of the document
                                // stays byte for byte.
                                val injected = original.replaceRange(
                                    headMatch.range,
                                    headMatch.value + "<script>" + bootstrap + "</script>"
                                )
                                // The injected HTML is re-encoded as UTF-8 to match the declared
                                // encoding.
                                WebResourceResponse(
                                    "text/html",
                                    "utf-8",
                                    ByteArrayInputStream(injected.toByteArray(Charsets.UTF_8))
                                )
                            }.getOrElse { error ->
                                Log.w(TAG, "Bootstrap inline inject failed, fallback to onPageStarted", error)
                                // Null hands the request back to WebView, which then loads the
                                // untouched document.
                                null
                            }
                        }
                        return null
                    }

                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        super.onPageStarted(view, url, favicon)
                        // fallback：内联注入未生效时仍注入 bootstrap；只注入主文档，外链页面不拿 bridge 与会话
                        if (url.substringBefore('#').substringBefore('?') == sourceUrl) {
                            view.evaluateJavascript(WebViewBootstrapScript.make(context), null)
                        }
                    }
                }

                // Loading starts only after the interface and both clients are installed, so the
                // first main-document request already passes through interception.
                loadUrl(sourceUrl)

                // 未声明 hasNativeInputBar 时，跟踪软键盘高度并桥接给 H5
                if (!context.hasNativeInputBar) {
                    // enabled is set before start is called.
                    KeyboardInsetsTracker(this, bridge).apply { enabled = true }.start()
                }

                onBridgeReady(this, bridge)
            }
        }
    )
}

/** 读取主文档：file:///android_asset/ 走 assets，否则走文件系统 */
private fun readMainDocument(context: Context, sourceUrl: String): String? {
    if (sourceUrl.startsWith("file:///android_asset/")) {
        val assetPath = sourceUrl.removePrefix("file:///android_asset/")
        Log.d(TAG, "reading main document from assets: $assetPath")
        return runCatching {
            context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()
    }

    val filePath = sourceUrl.removePrefix("file://")
    Log.d(TAG, "reading main document from file: $filePath")
    return runCatching { File(filePath).readText(Charsets.UTF_8) }.getOrNull()
}
