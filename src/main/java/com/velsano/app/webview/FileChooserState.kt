/*
 * Holds at most one pending file-chooser result callback in a mutable field.
 */
package com.velsano.app.webview

import android.net.Uri
import android.webkit.ValueCallback

/** 文件选择器回调的持有容器 */
internal class FileChooserState {
    /**
     * Null means no chooser result is awaited.
     */
    var pending: ValueCallback<Array<Uri>>? = null
}
