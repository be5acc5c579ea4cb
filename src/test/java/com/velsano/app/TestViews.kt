package com.velsano.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.shadows.ShadowLooper

/** Every WebView under [view], outermost first. */
internal fun webViews(view: View): List<WebView> = when (view) {
    is WebView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
    else -> emptyList()
}

internal fun findWebView(view: View): WebView? = webViews(view).firstOrNull()

/** Runs the main looper until [condition] holds, for up to five seconds of background work. */
internal fun waitFor(condition: () -> Boolean) {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("condition not met")
}
