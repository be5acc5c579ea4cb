/*
 * Shows a web page in a full-screen Compose layer with a close bar overlaid at the bottom, and
 * adapts the page to that frame. On each page start and finish it injects scripts that publish the
 * safe-area insets as CSS variables, expand viewport units set from script, and give a zero-height
 * root element the viewport height. Stylesheet GET requests are fetched natively, their viewport
 * units are replaced with pixels for the WebView's current size, and the result is cached per URL
 * and size. Camera and microphone requests from the page are granted, denied or passed to the app
 * depending on the permissions the app already holds.
 */
package com.velsano.app.webview

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

private const val TAG = "EmbeddedWebView"
/**
 * Matches a number with an optional integer part (for example "12", ".5" or "1.25") followed by
 * one of the listed units, the same pattern the script shim uses; vw is not among the units, so it
 * is left as written.
 */
private val viewportUnitRegex = Regex("""(\d*\.?\d+)(vmin|vmax|svh|lvh|dvh|vh)\b""")

/**
 * Expands viewport units in values set from script (setProperty / cssText) into
 * pixels based on the current window size.
 */
const val VIEWPORT_UNIT_SHIM_JS = """(function () {
  if (window.__zhiyaViewportUnitShim) return;
  window.__zhiyaViewportUnitShim = true;
  var re = /(\d*\.?\d+)(vmin|vmax|svh|lvh|dvh|vh)\b/g;
  function expand(value) {
    if (typeof value !== 'string' || value.indexOf('v') < 0) return value;
    return value.replace(re, function (match, num, unit) {
      var w = window.innerWidth || 0;
      var h = window.innerHeight || (document.documentElement && document.documentElement.clientHeight) || 0;
      var base = unit === 'vmin' ? Math.min(w, h) : (unit === 'vmax' ? Math.max(w, h) : h);
      return (parseFloat(num) * base / 100).toFixed(2) + 'px';
    });
  }
  var setProperty = CSSStyleDeclaration.prototype.setProperty;
  CSSStyleDeclaration.prototype.setProperty = function (name, value, priority) {
    return setProperty.call(this, name, expand(value), priority);
  };
  var descriptor = Object.getOwnPropertyDescriptor(CSSStyleDeclaration.prototype, 'cssText');
  if (descriptor && descriptor.set) {
    Object.defineProperty(CSSStyleDeclaration.prototype, 'cssText', {
      configurable: true,
      enumerable: descriptor.enumerable,
      get: descriptor.get,
      set: function (value) { descriptor.set.call(this, expand(value)); }
    });
  }
})();"""

/**
 * Pins <html> (and <body>) to the viewport height while their layout height is zero.
 */
const val HTML_HEIGHT_FALLBACK_JS = """(function () {
  if (window.__zhiyaHtmlHeightFallback) return;
  window.__zhiyaHtmlHeightFallback = true;
  var retries = 0;
  function fix() {
    var de = document.documentElement;
    if (!de) return;
    var viewportH = window.innerHeight || de.clientHeight;
    if (viewportH <= 0) return;
    if (de.offsetHeight === 0) {
      de.style.height = viewportH + 'px';
      var body = document.body;
      if (body && body.offsetHeight === 0) {
        body.style.height = viewportH + 'px';
      }
    }
  }
  fix();
  (function retry() {
    if (++retries > 120) return;
    fix();
    requestAnimationFrame(retry);
  })();
  window.addEventListener('load', fix);
  window.addEventListener('resize', fix);
})();"""

/**
 * Cache of rewritten stylesheet bytes, keyed by URL plus viewport size; a concurrent map because
 * interception callbacks may come from more than one thread.
 */
private val rewrittenStylesheets = ConcurrentHashMap<String, ByteArray>()

/**
 * Returns cached bytes when present; otherwise fetches and rewrites. A fetch that throws or
 * returns null yields null without caching, so the WebView loads the sheet itself and a later
 * request tries again.
 */
private fun rewrittenStylesheet(url: String, widthCss: Int, heightCss: Int): ByteArray? {
  val key = "$url@${widthCss}x${heightCss}"
  rewrittenStylesheets[key]?.let { return it }
  val css = runCatching { fetchText(url) }
    .getOrNull()
    ?: return null
  return rewriteViewportUnits(css, widthCss, heightCss).toByteArray(Charsets.UTF_8)
    .also { rewrittenStylesheets[key] = it }
}

/**
 * Returns the body as text only for a 2xx status, and null for any other status; connection errors
 * propagate to the caller's runCatching.
 */
private fun fetchText(url: String): String? {
  val connection = URL(url).openConnection() as HttpURLConnection
  connection.requestMethod = "GET"
  connection.connectTimeout = 10_000
  connection.readTimeout = 15_000
  // Asks for an uncompressed body so the bytes read can be decoded directly as text.
  connection.setRequestProperty("Accept-Encoding", "identity")
  try {
    if (connection.responseCode !in 200..299) return null
    // The body is always decoded as UTF-8, whatever charset the server declares.
    return connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
  } finally {
    connection.disconnect()
  }
}

/**
 * Replaces every viewport-unit value with pixels computed from the given CSS size. Example at
 * 360x800: "50vh" becomes 400.00px, "10vmin" becomes 36.00px, "10vmax" becomes 80.00px, and svh,
 * lvh and dvh all use the height like vh.
 */
private fun rewriteViewportUnits(css: String, widthCss: Int, heightCss: Int): String =
  viewportUnitRegex.replace(css) { match ->
    // Leave units inside url(...) untouched.
    if (css.isInsideUrlFunction(match.range.first)) return@replace match.value

    val unit = match.groupValues[2]
    val vmin = widthCss.coerceAtMost(heightCss)
    val vmax = widthCss.coerceAtLeast(heightCss)
    val base = when (unit) {
      "vmin" -> vmin
      "vmax" -> vmax
      else -> heightCss
    }
    val px = match.groupValues[1].toDouble() * base / 100.0
    // Locale.US keeps a dot as the decimal separator on devices whose locale uses a comma; an
    // exact zero is written as "0px".
    if (px == 0.0) "0px" else String.format(Locale.US, "%.2fpx", px)
  }

/**
 * Treats the position as inside url(...) when the nearest "url(" at or before it comes after the
 * nearest ")". In "url(img10vh.png)" the match lies after "url(" with no ")" before it, so it is
 * left alone.
 */
private fun String.isInsideUrlFunction(index: Int): Boolean {
  val start = lastIndexOf("url(", index, ignoreCase = false)
  if (start < 0) return false
  val close = lastIndexOf(')', index, ignoreCase = false)
  return start > close
}

private fun Context.hasPermission(permission: String): Boolean =
  ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Returns null when there are no resources or any resource is neither video nor audio capture;
 * otherwise the Android permissions still missing, with an empty list meaning all are held.
 * Example: [VIDEO, VIDEO, AUDIO] with CAMERA held gives [RECORD_AUDIO].
 */
internal fun missingCapturePermissions(
  requestedResources: Array<String>,
  hasPermission: (String) -> Boolean
): List<String>? {
  // Duplicates are dropped so each resource is checked once and no permission is listed twice.
  val resources = requestedResources.distinct()
  if (resources.isEmpty()) return null
  val permissions = mutableListOf<String>()
  for (resource in resources) {
    val permission = when (resource) {
      PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
      PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
      else -> return null
    }
    if (!hasPermission(permission)) permissions += permission
  }
  return permissions
}

// 底部关闭条高度（dp）。
private const val BottomBarHeightDp = 48

// 全屏 WebView 层，底部带关闭条。fullBleed 下页面背景延伸到状态栏后面（不加顶部占位），
// 安全区通过 CSS 变量注入页面。
@Composable
fun EmbeddedWebViewLayer(
  url: String,
  mode: String?,
  onDismiss: () -> Unit,
  onRequestMediaPermissions: (List<String>, (Boolean) -> Unit) -> Unit,
  modifier: Modifier = Modifier
) {
  // Any mode other than "fullBleed", including null, gives the standard layout with a status-bar
  // spacer.
  val fullBleed = mode == "fullBleed"
  // Keyed on url, so progress, the error flag and the WebView reference start fresh for a new url.
  var progress by remember(url) { mutableStateOf(0) }
  var failed by remember(url) { mutableStateOf(false) }
  val currentWebView = remember(url) { mutableStateOf<WebView?>(null) }

  // 系统栏高度换算为 dp，作为安全区传给页面。
  val density = LocalDensity.current
  val statusPx = WindowInsets.statusBars.getTop(density)
  val navPx = WindowInsets.navigationBars.getBottom(density)
  // Pixel insets are converted to CSS pixels, e.g. 63 px at density 2.625 gives 24.
  val statusDp = (statusPx / density.density).roundToInt()
  val navDp = (navPx / density.density).roundToInt()

  // The top inset is the status bar only in fullBleed, because otherwise the spacer already pushes
  // the page below it. The bottom adds the close bar because the bar overlays the page, e.g. 24
  // plus 48 gives 72. The script sets --safe-* variables, calls window.__mskApplySafeArea if the
  // page defines it, repeats for 60 frames and again on DOMContentLoaded. It has no run-once flag,
  // so each injection applies again.
  val safeAreaJs = remember(statusDp, navDp, fullBleed) {
    val top = if (fullBleed) statusDp else 0
    val bottom = navDp + BottomBarHeightDp
    """
      (function() {
        var insets = { top: $top, bottom: $bottom, left: 0, right: 0 };
        function apply() {
          var root = document.documentElement;
          if (root && root.style) {
            root.style.setProperty('--safe-top', insets.top + 'px');
            root.style.setProperty('--safe-bottom', insets.bottom + 'px');
            root.style.setProperty('--safe-left', insets.left + 'px');
            root.style.setProperty('--safe-right', insets.right + 'px');
          }
          try {
            if (typeof window.__mskApplySafeArea === 'function') {
              window.__mskApplySafeArea(insets);
            }
          } catch (e) {}
        }
        apply();
        var frames = 0;
        (function retry() {
          if (++frames > 60) return;
          apply();
          requestAnimationFrame(retry);
        })();
        document.addEventListener('DOMContentLoaded', apply);
      })();
    """.trimIndent()
  }
  // WebView 回调通过它读取最新的安全区脚本。
  val currentInsetJs = rememberUpdatedState(safeAreaJs)

  // Back always closes the whole layer; it does not step back through the WebView's history.
  BackHandler(onBack = { onDismiss() })

  // The black background in fullBleed shows behind the status bar wherever the page does not
  // paint.
  Box(
    modifier = modifier
      .fillMaxSize()
      .background(if (fullBleed) Color.Black else MaterialTheme.colorScheme.surface)
  ) {
    // fullBleed 跳过顶部状态栏占位——页面背景延伸到状态栏后面。
    Column(modifier = Modifier.fillMaxSize()) {
      if (!fullBleed) {
        Box(modifier = Modifier.windowInsetsTopHeight(WindowInsets.statusBars))
      }
      // The weighted slot takes all height left after the optional spacer; the close bar is drawn
      // over its bottom rather than shrinking it.
      Box(
        modifier = Modifier
          .weight(1f)
          .fillMaxWidth()
      ) {
        // Keyed on url so a new url gets its own WebView, whose callbacks write this url's state.
        key(url) { AndroidView(
          modifier = Modifier.fillMaxSize(),
          // Closing the layer, or a new url, destroys the WebView, which stops its media and capture.
          onRelease = { it.destroy() },
          factory = { context ->
            WebView(context).apply {
              // DOM storage and autoplay without a user gesture are enabled, while file access is
              // turned off.
              settings.javaScriptEnabled = true
              settings.domStorageEnabled = true
              settings.mediaPlaybackRequiresUserGesture = false
              settings.allowFileAccess = false
              webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                  // Progress drives the top indicator, which only shows for values 1 through 99.
                  progress = newProgress
                }

                // Three outcomes: deny unsupported resources or another origin than the page this
                // layer opened, grant at once when every permission is held, or ask the app first
                // and grant or deny from its answer.
                override fun onPermissionRequest(request: PermissionRequest) {
                  val resources = request.resources
                  val page = Uri.parse(url)
                  // The list from missingCapturePermissions is turned into null when the request
                  // origin's scheme or authority differs from the one parsed from url, so both
                  // unsupported resources and a foreign origin end in deny.
                  val missing = missingCapturePermissions(resources) { permission ->
                    context.hasPermission(permission)
                  }?.takeIf { request.origin.scheme == page.scheme && request.origin.authority == page.authority }
                  if (missing == null) {
                    Log.d(TAG, "deny: unsupported resources ${resources.contentToString()} or origin ${request.origin}")
                    request.deny()
                    return
                  }
                  if (missing.isEmpty()) {
                    Log.d(TAG, "grant: ${resources.contentToString()}")
                    request.grant(resources)
                    return
                  }

                  Log.d(TAG, "requesting app permissions: $missing")
                  // The app decides asynchronously; the request stays pending until the callback
                  // grants or denies it. A grant covers all requested resources, not just the
                  // missing permissions.
                  onRequestMediaPermissions(missing) { granted ->
                    if (granted) {
                      Log.d(TAG, "grant after app permission: ${resources.contentToString()}")
                      request.grant(resources)
                    } else {
                      Log.d(TAG, "deny: app permission not granted: $missing")
                      request.deny()
                    }
                  }
                }
              }
              webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(
                  view: WebView?,
                  request: WebResourceRequest?
                ): WebResourceResponse? {
                  // With no view there is no size to rewrite for, so null lets the WebView load
                  // normally.
                  return interceptStylesheet(view ?: return null, request)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                  // Injected at page start so layout sees the insets, unit expansion and height
                  // fix as early as possible; the shim and height scripts carry window flags, so
                  // later injections on the same page do nothing.
                  view?.evaluateJavascript(currentInsetJs.value, null)
                  view?.evaluateJavascript(VIEWPORT_UNIT_SHIM_JS, null)
                  view?.evaluateJavascript(HTML_HEIGHT_FALLBACK_JS, null)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                  // Set to 100 so the indicator hides even if the last progress callback stopped
                  // below 100.
                  progress = 100
                  // Re-apply once the page has loaded.
                  view?.evaluateJavascript(currentInsetJs.value, null)
                  view?.evaluateJavascript(HTML_HEIGHT_FALLBACK_JS, null)
                }

                override fun onReceivedError(
                  view: WebView?,
                  request: WebResourceRequest?,
                  error: WebResourceError?
                ) {
                  // 仅在主帧上兜底——子资源（样式表/图片）失败不该覆盖整个页面。
                  if (request?.isForMainFrame == true) {
                    // The flag is only cleared by the retry button or a new url, not by a later
                    // successful load.
                    failed = true
                  }
                }
              }
              // Kept so the retry button can reload this same WebView.
              currentWebView.value = this
              loadUrl(url)
            }
          }
        ) }

        // 加载中（1..99）时在 WebView 顶部显示进度条。
        if (progress in 1..99) {
          LinearProgressIndicator(
            modifier = Modifier
              .fillMaxWidth()
              .height(2.dp)
              .align(Alignment.TopCenter)
          )
        }

        // The error panel covers the WebView slot with an opaque surface, but not the close bar.
        if (failed) {
          Column(
            modifier = Modifier
              .fillMaxSize()
              .background(MaterialTheme.colorScheme.surface)
              .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            Text(
              "网页打开失败，请检查网络后重试",
              color = MaterialTheme.colorScheme.onSurface,
              textAlign = TextAlign.Center,
              style = MaterialTheme.typography.bodyLarge
            )
            // Retry clears the error and progress, then reloads the current page.
            Button(
              onClick = {
                failed = false
                progress = 0
                currentWebView.value?.reload()
              },
              modifier = Modifier.padding(top = 16.dp),
              content = EmbeddedWebViewLayerLabels.reloadLabel
            )
          }
        }
      }  // end weighted WebView slot
    }  // end content Column

    // 底部关闭条，叠在导航栏之上；点击或返回都可关闭。
    Box(
      modifier = Modifier
        .align(Alignment.BottomCenter)
        .fillMaxWidth()
        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
        .windowInsetsPadding(WindowInsets.navigationBars)
        .height(BottomBarHeightDp.dp)
        .clickable(onClick = onDismiss, role = Role.Button, onClickLabel = "关闭"),
      contentAlignment = Alignment.Center
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // No content description because the text next to it and the click label already name the
        // action.
        Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.width(6.dp))
        Text(
          "关闭",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.labelLarge
        )
      }
    }
  }
}

private fun interceptStylesheet(
  webView: WebView,
  request: WebResourceRequest?
): WebResourceResponse? {
  request ?: return null
  val requestUrl = request.url?.toString() ?: return null
  if (request.method != "GET") return null
  if (!requestUrl.startsWith("http")) return null

  val urlWithoutQuery = requestUrl.substringBefore('?').substringBefore('#')
  if (!urlWithoutQuery.endsWith(".css")) return null

  val density = webView.resources.displayMetrics.density
  if (density <= 0f) return null
  // View pixels become CSS pixels, e.g. 1080x2400 at density 3 gives 360x800; a view not yet laid
  // out gives zero and the sheet loads unmodified.
  val widthCss = (webView.width / density).roundToInt()
  val heightCss = (webView.height / density).roundToInt()
  if (widthCss <= 0 || heightCss <= 0) return null

  val css = rewrittenStylesheet(requestUrl, widthCss, heightCss) ?: return null
  // The rewritten bytes are always served as UTF-8 text/css, matching how they were encoded.
  return WebResourceResponse(
    "text/css",
    "utf-8",
    ByteArrayInputStream(css)
  )
}
