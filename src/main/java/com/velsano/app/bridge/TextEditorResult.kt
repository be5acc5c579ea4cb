/*
 * Holds the text editor's outcome and turns it into a submitted/text JSON payload.
 */
package com.velsano.app.bridge

import org.json.JSONObject

/**
 * TextEditor 原生页回传结果。
 */
data class TextEditorResult(
    val submitted: Boolean,
    val text: String,
) {
    fun toPayload(): JSONObject = JSONObject()
        .put("submitted", submitted)
        .put("text", text)
}
