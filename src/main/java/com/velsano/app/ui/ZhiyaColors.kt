/*
 * Holds the app's fixed color tokens as ARGB values: a light set and a Dark-prefixed set. The
 * theme maps these tokens into the Material light and dark schemes by role.
 */
package com.velsano.app.ui

import androidx.compose.ui.graphics.Color

object ZhiyaColors {
    val Primary = Color(0xFF28B800)
    val OnPrimary = Color(0xFFFFFFFF)
    val Neutral = Color(0xFFF7F7F8)
    val Surface = Color(0xFFFFFFFF)
    val OnSurface = Color(0xFF111111)
    val OnSurfaceMuted = Color(0xFF555555)
    val Border = Color(0xFFE5E5E5)
    val Error = Color(0xFFF5222D)
    val Danger = Color(0xFFFF4D4F)

    val DarkBg = Color(0xFF0A0A0A)
    val DarkSurface = Color(0xFF141414)
    val DarkSurfaceTertiary = Color(0xFF1F1F1F)
    val DarkOnSurface = Color(0xFFF0F0F0)
    val DarkOnSurfaceMuted = Color(0xFFA0A0A0)
    val DarkBorder = Color(0xFF2A2A2A)
    val DarkError = Color(0xFFD32029)
}
