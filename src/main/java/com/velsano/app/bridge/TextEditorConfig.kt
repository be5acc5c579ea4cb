package com.velsano.app.bridge

/**
 * A null maxLength means no length limit is given.
 */
data class TextEditorConfig(
    val title: String,
    val text: String,
    val placeholder: String,
    val maxLength: Int?,
    val confirmLabel: String,
)
