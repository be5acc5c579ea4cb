/*
 * Draws a confirmation dialog built from a UIConfirmRequest and a tappable one-line row that shows
 * a version string. The dialog reports confirm or cancel through one Boolean callback, and the row
 * only forwards taps to its onClick.
 */
package com.velsano.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun UIConfirmDialog(
    request: UIConfirmRequest,
    onResult: (Boolean) -> Unit,
) {
    // Tapping outside or pressing back gives false, the same as Cancel; a blank message passes
    // null as the text slot, so only the title shows.
    AlertDialog(
        onDismissRequest = { onResult(false) },
        title = { Text(request.title) },
        text = request.message.takeIf { it.isNotBlank() }?.let {
            { Text(it) }
        },
        confirmButton = {
            TextButton(onClick = { onResult(true) }) {
                // A destructive request tints the confirm label with the theme's error color,
                // otherwise primary.
                Text(
                    text = request.confirmLabel,
                    color = if (request.destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
            }
        },
        dismissButton = {
            TextButton(onClick = { onResult(false) }) {
                Text(request.cancelLabel)
            }
        },
    )
}

@Composable
private fun H5DebugVersionEntry(
    version: String,
    onClick: () -> Unit,
) {
    // The first padding comes before clip and clickable, so it spaces the row from content above
    // without joining the rounded tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The version is passed as the format argument of h5_debug_version_entry, and maxLines
        // keeps it on one line.
        Text(
            text = stringResource(R.string.h5_debug_version_entry, version),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
