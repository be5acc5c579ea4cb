/*
 * Holds three prebuilt icon composables for top-bar buttons: two identical back arrows labelled
 * "返回" and one menu icon labelled "打开侧边栏", all tinted with the current theme's onSurface colour.
 */
package com.velsano.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Suppress("SpellCheckingInspection")
object MainActivityIcons {
    /**
     * Stored as a value in an object, so every reference shares this one lambda instance.
     */
    internal val `lambda$-277287238`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * Uses the same tint as the back arrows; only the image and its description differ.
     */
    internal val `lambda$-936538607`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Menu,
            contentDescription = "打开侧边栏",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    internal val `lambda$-750785717`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }
}
