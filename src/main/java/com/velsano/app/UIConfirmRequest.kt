/*
 * Carries a confirmation prompt's texts and destructive flag, plus a callback resolved with a
 * Boolean.
 */
package com.velsano.app

internal class UIConfirmRequest(
    val title: String,
    val message: String,
    val confirmLabel: String,
    val cancelLabel: String,
    val destructive: Boolean,
    val resolve: (Boolean) -> Unit
)
