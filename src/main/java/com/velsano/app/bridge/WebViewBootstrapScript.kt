/*
 * Generates the JavaScript that the H5 WebView runs to set up the native bridge, plus short
 * scripts that feed responses and events into it. make embeds the native context as a config
 * object, keeps CSS viewport-height and bottom-inset variables current, and applies the light or
 * dark appearance. It also defines a bridge object whose postMessage parks a promise under the
 * request id before posting to the Android interface. responseScript later resolves that promise
 * by id, and eventPushScript fans a named payload out to onEvent listeners, so make's script must
 * already have run in the page.
 */
package com.velsano.app.bridge

import org.json.JSONObject
import org.json.JSONTokener

/**
 * JS side of the bridge installed on the H5 WebView.
 *
 * - postMessage -> JavascriptInterface (handled async, responses pushed back)
 * - _handleNativeResponse(response) -> Promise resolve
 * - _handleEvent(event) -> native.onEvent listeners
 * - Injects native config so H5 can detect native mode without postMessage.
 */
object WebViewBootstrapScript {
    /**
     * If the page already has a bridge with onEvent, the script exits at once, so a second
     * injection keeps the pending promises, listeners and config from the first run.
     */
    fun make(context: NativeBridgeContext): String {
        // This text is spliced verbatim in as a JavaScript expression, so it must be an object
        // literal; the code below reads initialChatLayout, appAppearance and resolvedAppAppearance
        // from it.
        val contextJSON = context.toJSON()
        // Height comes from the native viewportHeight when that is a positive number, else from
        // innerHeight, clientHeight or visualViewport height; resize passes live to skip the
        // native value. When no positive height is found, a retry runs every 16 ms and stops on
        // success or once its counter passes 600, roughly ten seconds. The inset takes the first
        // of scrollPaddingBottom, bottomInset and frameReserve that is not null or undefined, so a
        // native 0 still wins; negatives and non-numbers become 0, and 34.56 is written as 34.6px.
        // A repeated request id replaces the stored entry, so the earlier promise never settles.
        return """
        (() => {
          if (window.__ZHIYA_NATIVE_BRIDGE__ && window.__ZHIYA_NATIVE_BRIDGE__.onEvent) {
            return;
          }

          window.__ZHIYA_NATIVE_CONFIG__ = $contextJSON;
          const nativeConfig = window.__ZHIYA_NATIVE_CONFIG__;
          const initialChatLayout = nativeConfig && nativeConfig.initialChatLayout;
          // Android WebView 不支持 `100lvh`（global.css 的 fallback 会坍缩成 0，
          // 导致非聊天模块内容高度为 0、整页空白）。这里给所有 WebView 都写入一个
          // 具体的 px 视口高度：聊天模块用原生上报值（键盘弹起时更小），否则取
          // 当前 innerHeight。iOS 的 bootstrap 无需此处理（WKWebView 支持 100lvh）。
          //
          // bootstrap 也可能经 `onPageStarted` + evaluateJavascript 注入（本机真机
          // file:// 主文档不走 shouldInterceptRequest），此时 `document.documentElement`
          // 尚未创建。因此这里不能按 documentElement 提前跳过，否则新建的底部 picker
          // WebView 会永远缺失视口高度、内容空白；各写入函数自行检查并按帧轮询。
          const applyBottomInset = () => {
            if (!document.documentElement) return;
            const rawReserve = initialChatLayout?.scrollPaddingBottom ?? initialChatLayout?.bottomInset ?? initialChatLayout?.frameReserve ?? 0;
            const reserve = Math.max(0, Number(rawReserve) || 0);
            document.documentElement.style.setProperty('--chat-native-bottom-inset', Math.round(reserve * 10) / 10 + 'px');
          };
          // live（resize 时）跳过原生初始值，读当前布局视口高度。
          const readViewportHeight = (live) => {
            const nativeHeight = initialChatLayout?.viewportHeight;
            if (!live && typeof nativeHeight === 'number' && nativeHeight > 0) return nativeHeight;
            return window.innerHeight
              || (document.documentElement ? document.documentElement.clientHeight : 0)
              || (window.visualViewport ? window.visualViewport.height : 0)
              || 0;
          };
          let viewportRetryTimer = 0;
          let viewportRetryActive = false;
          const writeViewportHeight = (live) => {
            if (!document.documentElement) return false;
            const viewportHeight = Math.max(0, Number(readViewportHeight(live)) || 0);
            if (viewportHeight <= 0) return false;
            document.documentElement.style.setProperty('--chat-native-viewport-height', viewportHeight + 'px');
            if (viewportRetryTimer) {
              clearTimeout(viewportRetryTimer);
              viewportRetryTimer = 0;
            }
            return true;
          };
          // 首帧未就绪（documentElement 缺失或 innerHeight 为 0）时按帧轮询，直到
          // 拿到正的视口高度为止；期间不再触发 resize 的 picker 也能补上。
          const startViewportHeightRetry = () => {
            if (viewportRetryActive) return;
            viewportRetryActive = true;
            let viewportRetryCount = 0;
            const retryViewportHeight = () => {
              applyBottomInset();
              if (writeViewportHeight() || ++viewportRetryCount > 600) {
                viewportRetryActive = false;
                return;
              }
              viewportRetryTimer = setTimeout(retryViewportHeight, 16);
            };
            retryViewportHeight();
          };
          applyBottomInset();
          if (!writeViewportHeight()) startViewportHeightRetry();
          // DOMContentLoaded 时布局视口通常已就绪，再补写一次（幂等）。
          document.addEventListener('DOMContentLoaded', () => {
            applyBottomInset();
            if (!writeViewportHeight()) startViewportHeightRetry();
          });
          // 键盘弹出/收起时 Android WebView 会随 IME resize，但上面只在文档开始时
          // 写过一次高度：`--chat-native-viewport-height` 会停在初始全高，H5 聊天
          // 滚动控制器于是把键盘之上的可视区当成整屏，发送后把用户消息吸到 scroller
          // 底部（实际落在键盘之下、不可见）。跟随 layout viewport 变化重写，让 H5
          // 用真实可视高度做滚动对齐。
          window.addEventListener('resize', () => {
            if (!writeViewportHeight(true)) startViewportHeightRetry();
          });
        ${APPEARANCE_SYNC_JS}
          const pending = new Map();
          const eventListeners = new Map();

          window.__ZHIYA_NATIVE_BRIDGE__ = {
            postMessage(request) {
              return new Promise((resolve, reject) => {
                pending.set(request.id, { resolve, reject });
                // Android transport: synchronous post; response via _handleNativeResponse
                window.ZhiyaAndroidBridge.postMessage(JSON.stringify(request));
              });
            },
            _handleNativeResponse(response) {
              const entry = pending.get(response.id);
              if (!entry) return;
              pending.delete(response.id);
              entry.resolve(response);
            },
            onEvent(name, callback) {
              if (!eventListeners.has(name)) eventListeners.set(name, new Set());
              eventListeners.get(name).add(callback);
              return () => eventListeners.get(name).delete(callback);
            },
            _handleEvent(event) {
              const listeners = eventListeners.get(event.name);
              if (listeners) listeners.forEach(cb => cb(event.payload));
            }
          };
        })();
        """
    }

    /**
     * This text is spliced into make's script after nativeConfig is declared and reads that
     * variable directly. A valid native appAppearance is also saved to localStorage; otherwise the
     * saved value is used, and failing that, system. Under system, resolvedAppAppearance decides
     * when it is light or dark, else the prefers-color-scheme query. Each sync toggles the dark
     * class, color scheme and root background, and it reruns on DOMContentLoaded and on scheme
     * changes.
     */
    private const val APPEARANCE_SYNC_JS = """
      var validValues = ['light', 'dark', 'system'];
      function readAppearancePreference() {
        if (validValues.indexOf(nativeConfig.appAppearance) >= 0) {
          try { localStorage.setItem('zhiya.app.appearance:v1', nativeConfig.appAppearance); } catch(e) {}
          return nativeConfig.appAppearance;
        }
        try {
          var storedAppearance = localStorage.getItem('zhiya.app.appearance:v1');
          if (validValues.indexOf(storedAppearance) >= 0) return storedAppearance;
        } catch(e) {}
        return 'system';
      }
      function resolveDark() {
        var appearance = readAppearancePreference();
        if (appearance === 'dark') return true;
        if (appearance === 'light') return false;
        if (nativeConfig.resolvedAppAppearance === 'dark') return true;
        if (nativeConfig.resolvedAppAppearance === 'light') return false;
        return window.matchMedia('(prefers-color-scheme: dark)').matches;
      }
      var lightBg = '#f7f7f8';
      var darkBg = '#141414';
      function syncDarkMode() {
        var isDark = resolveDark();
        var root = document.documentElement;
        // onPageStarted 注入时 documentElement 可能尚未创建；此处若抛错会中断
        // 后面的 bridge 定义，导致 H5 退回 mock bridge（真机 file:// 偶发）。
        if (!root) return;
        root.classList.toggle('dark', isDark);
        root.style.colorScheme = isDark ? 'dark' : 'light';
        root.style.backgroundColor = isDark ? darkBg : lightBg;
        if (document.body) { document.body.style.backgroundColor = 'inherit'; }
      }
      syncDarkMode();
      document.addEventListener('DOMContentLoaded', syncDarkMode);
      window.matchMedia('(prefers-color-scheme: dark)').addEventListener('change', syncDarkMode);
    """

    /**
     * Generates a `_handleEvent` invocation for pushing native events to H5.
     */
    fun eventPushScript(name: String, payloadJSON: String): String {
        // nextValue turns the payload text into its JSON value, so the event carries structured
        // data rather than a quoted string; malformed text throws JSONException.
        val payloadObject = JSONTokener(payloadJSON).nextValue()
        // Going through JSONObject escapes the name, so name x with payload {"a":1} reaches
        // listeners of x as the object {a: 1}.
        val eventJSON = JSONObject().put("name", name).put("payload", payloadObject)
        return "window.__ZHIYA_NATIVE_BRIDGE__._handleEvent($eventJSON);"
    }

    /**
     * Generates a `_handleNativeResponse` invocation from resolved response JSON.
     */
    fun responseScript(responseJSON: String): String {
        // The response text is neither parsed nor escaped, so it must already be a JSON object
        // whose id matches a pending request; _handleNativeResponse ignores unknown ids.
        return "window.__ZHIYA_NATIVE_BRIDGE__._handleNativeResponse($responseJSON);"
    }
}
