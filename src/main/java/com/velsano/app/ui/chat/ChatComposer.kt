/*
 * Holds a reusable composable lambda that draws the send arrow at 17 dp. It is tinted with the
 * theme's onPrimary color so it stays visible on a primary-colored button.
 */
package com.velsano.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 发送按钮内的图标。 */
internal val sendIconContent: @Composable () -> Unit = @Composable {
    // The auto-mirrored vector flips the arrow in right-to-left layouts, and the content
    // description gives screen readers a label.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = "发送",
        modifier = Modifier.size(17.dp),
        tint = MaterialTheme.colorScheme.onPrimary,
    )
}
