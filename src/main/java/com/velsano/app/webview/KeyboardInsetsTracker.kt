package com.velsano.app.webview

import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import com.velsano.app.bridge.ZhiyaAndroidBridge
import org.json.JSONObject

/**
 * 软键盘插值跟踪器。
 *
 * 通过 ViewTreeObserver.OnGlobalLayoutListener + WindowInsetsCompat 检测键盘高度变化，
 * 推 picker.layout 事件到 H5。
 *
 * - 三段 phase：rising（IME inset 非零）/ 80ms 无新变化后 stable / closed（inset 归零）。
 * - [start]：把 listener 挂到 host 的 ViewTreeObserver；若 host 尚未 attached，
 *   用 addOnAttachStateChangeListener 等 attach 后再挂，detach 时自动 [stop]。
 * - [stop]：摘除 listener + 清理 pendingStable Runnable + 重置去重状态。
 */
class KeyboardInsetsTracker(
    private val host: View,
    private val bridge: ZhiyaAndroidBridge,
) {
    /** 开关：false 时监听器挂着但不 emit。 */
    @Volatile
    var enabled: Boolean = false

    private var lastEmittedPhase = "closed"  // 仅真实 emit 后更新，用于 phase 去重
    private var lastSignature: String? = null  // 已真实发包的 phase|inset 组合，去重
    private var revision = 0
    // 延迟 80ms 推 stable；每次新的 rising 取消并重排。
    private var pendingStable: Runnable? = null

    private val viewTreeListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!enabled) return@OnGlobalLayoutListener
        computeAndEmit()
    }

    /**
     * 挂载 OnGlobalLayoutListener。若 host 当前未 attached，用
     * [View.OnAttachStateChangeListener] 等 attach 后再挂；否则直接挂。
     */
    fun start() {
        if (host.isAttachedToWindow) {
            host.viewTreeObserver.addOnGlobalLayoutListener(viewTreeListener)
        } else {
            host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    host.viewTreeObserver.addOnGlobalLayoutListener(viewTreeListener)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // Removed on detach, after stop; start works once per attach.
                    v.removeOnAttachStateChangeListener(this)
                    stop()
                }
            })
        }
    }

    /**
     * 摘除 listener + 清理 pendingStable Runnable + 重置 phase 状态。
     */
    fun stop() {
        pendingStable?.let { host.removeCallbacks(it) }
        pendingStable = null
        host.viewTreeObserver.removeOnGlobalLayoutListener(viewTreeListener)
        // Clearing the signature lets the next start re-send a phase even if it matches the last
        // one before stop.
        lastSignature = null
        lastEmittedPhase = "closed"
    }

    /**
     * 计算当前 keyboard inset 并按需 emit。
     * bottom < 1px → phase=closed + inset=0；否则 → phase=rising + 启动 80ms 防抖，
     * 期间无新回调则 phase=stable + inset=bottom。
     */
    private fun computeAndEmit() {
        // host 不在 window 时 rootWindowInsets 为 null，不 emit。
        val rootInsets = host.rootWindowInsets ?: return
        val insets = WindowInsetsCompat.toWindowInsetsCompat(rootInsets)
        val bottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom

        // Anything under one pixel counts as closed, so a zero IME inset always sends inset 0.
        if (bottom.toFloat() < 1f) {
            // keyboard 回落：取消 pending stable，直接推 closed
            pendingStable?.let { host.removeCallbacks(it) }
            pendingStable = null
            emit("closed", 0)
            return
        }

        // rising：先立即推一帧 rising，同时重排 80ms 后的 stable。
        emit("rising", bottom)
        pendingStable?.let { host.removeCallbacks(it) }
        // Captures this pass's bottom, so stable reports the height seen on the last layout before
        // 80ms of quiet; e.g. 300 then 620 within 80ms yields stable 620 only.
        val stable = Runnable { emit("stable", bottom) }
        pendingStable = stable
        host.postDelayed(stable, 80)
    }

    /** 最终 emit 单点：signature 去重 + phase 去重（基于最后一次真实发包） → bridge.pushEvent。 */
    private fun emit(phase: String, inset: Int) {
        if (!enabled) return
        val sig = "$phase|$inset"
        // Skips only exact repeats of both phase and inset, so a stable after rising at the same
        // height still goes out, because the phase differs.
        if (sig == lastSignature && phase == lastEmittedPhase) return
        lastSignature = sig
        lastEmittedPhase = phase
        // Bumps only on a real send, so the H5 side sees strictly increasing revisions with no
        // gaps from skipped duplicates.
        revision++
        val payload = JSONObject()
            .put("phase", phase)
            .put("keyboardInset", inset)
            .put("durationMs", 250)
            .put("revision", revision)
        bridge.pushEvent("picker.layout", payload.toString())
    }
}
