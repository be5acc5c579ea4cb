/*
 * Parses a JSON payload into a text editor configuration, filling defaults for missing keys and
 * normalizing maxLength.
 */
package com.velsano.app.bridge

import org.json.JSONObject

data class TextEditorConfig(
    val title: String,
    val text: String,
    val placeholder: String,
    val maxLength: Int?,
    val confirmLabel: String,
)

/**
 * 解析 TextEditor 启动配置。
 */
fun parseTextEditorConfig(payload: JSONObject): TextEditorConfig {
    /**
     * Each absent string key gets its given fallback, so maxLength is the only field that can end
     * up null.
     */
    return TextEditorConfig(
        title = payload.optString("title", ""),
        text = payload.optString("text", ""),
        placeholder = payload.optString("placeholder", ""),
        maxLength = payload.optMaxLength(),
        confirmLabel = payload.optString("confirmLabel", "完成"),
    )
}

/** 容忍 `maxLength` 既可是数字也可是纯数字字符串；非正数视为未设置。 */
private fun JSONObject.optMaxLength(): Int? {
    // Example: 12.7 truncates to 12, "12" becomes 12, while "12.5" and 0 both become null.
    return when (val raw = opt("maxLength")) {
        is Number -> raw.toDouble().takeIf { it > 0 }?.toInt()
        is String -> raw.toIntOrNull()?.takeIf { it > 0 }
        else -> null
    }
}
