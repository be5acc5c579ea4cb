/*
 * Holds the prebuilt icon composables for top-bar buttons: a back arrow labelled "返回" and a menu
 * icon labelled "打开侧边栏", both tinted with the current theme's onSurface colour.
 */
package com.velsano.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

object MainActivityIcons {
    /**
     * Stored as a value in an object, so every reference shares this one lambda instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Uses the same tint as the back arrow; only the image and its description differ.
     */
    internal val menuIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = "打开侧边栏",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
