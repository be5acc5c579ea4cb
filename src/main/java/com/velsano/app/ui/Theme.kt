/*
 * Builds the app's Material 3 theme from fixed pieces: light and dark color schemes mapped from
 * ZhiyaColors, an adjusted type scale and a corner-radius scale, each held as a private top-level
 * value created once. ZhiyaTheme picks one scheme from AppearancePreference.modeState and wraps
 * content in MaterialTheme. Any change to that state recomposes the theme with the other colors.
 * Shapes and typography are the same in both modes.
 */
package com.velsano.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 让 Material 组件自动取应用的设计令牌, 按钮/弹窗/输入框不重新发明颜色.
 */
private val LightColors = lightColorScheme(
    primary = ZhiyaColors.Primary,
    onPrimary = ZhiyaColors.OnPrimary,
    secondary = ZhiyaColors.OnSurfaceMuted,
    onSecondary = ZhiyaColors.OnPrimary,
    tertiary = ZhiyaColors.OnSurfaceMuted,
    onTertiary = ZhiyaColors.OnPrimary,
    background = ZhiyaColors.Neutral,
    onBackground = ZhiyaColors.OnSurface,
    surface = ZhiyaColors.Surface,
    onSurface = ZhiyaColors.OnSurface,
    surfaceVariant = Color(0xFFF0F0F0),
    onSurfaceVariant = ZhiyaColors.OnSurfaceMuted,
    error = ZhiyaColors.Error,
    onError = ZhiyaColors.OnPrimary,
    outline = ZhiyaColors.Border,
    outlineVariant = ZhiyaColors.Border,
)

/**
 * Sets the same roles as LightColors. primary and onPrimary are shared between the modes, while
 * secondary and tertiary use the muted dark text color with DarkBg as their content color.
 */
private val DarkColors = darkColorScheme(
    primary = ZhiyaColors.Primary,
    onPrimary = ZhiyaColors.OnPrimary,
    secondary = ZhiyaColors.DarkOnSurfaceMuted,
    onSecondary = ZhiyaColors.DarkBg,
    tertiary = ZhiyaColors.DarkOnSurfaceMuted,
    onTertiary = ZhiyaColors.DarkBg,
    background = ZhiyaColors.DarkBg,
    onBackground = ZhiyaColors.DarkOnSurface,
    surface = ZhiyaColors.DarkSurface,
    onSurface = ZhiyaColors.DarkOnSurface,
    surfaceVariant = ZhiyaColors.DarkSurfaceTertiary,
    onSurfaceVariant = ZhiyaColors.DarkOnSurfaceMuted,
    error = ZhiyaColors.DarkError,
    onError = ZhiyaColors.OnPrimary,
    outline = ZhiyaColors.DarkBorder,
    outlineVariant = ZhiyaColors.DarkBorder,
)

/** 在 Material 3 默认排版上调整字号、行高与字重. */
private val ZhiyaTypography = Typography(
    headlineMedium = Typography().headlineMedium.copy(
        fontSize = 28.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.Bold,
    ),
    titleLarge = Typography().titleLarge.copy(
        fontSize = 22.sp,
        lineHeight = 28.sp,
        fontWeight = FontWeight.SemiBold,
    ),
    bodyLarge = Typography().bodyLarge.copy(
        fontSize = 18.sp,
        lineHeight = 27.sp,
    ),
    bodyMedium = Typography().bodyMedium.copy(
        fontSize = 16.sp,
        lineHeight = 24.sp,
    ),
    bodySmall = Typography().bodySmall.copy(
        fontSize = 14.sp,
        lineHeight = 21.sp,
    ),
    labelMedium = Typography().labelMedium.copy(
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Medium,
    ),
    labelSmall = Typography().labelSmall.copy(
        fontSize = 12.sp,
        lineHeight = 17.sp,
    ),
)

/** 各级圆角: 4 / 6 / 8 / 12 / 16 dp. */
private val ZhiyaShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

/**
 * Compose 入口的统一主题包装, 让 feature 里直接用 `MaterialTheme.colorScheme.*`.
 *
 * 按 [AppearancePreference.modeState] 决定用哪套配色; `MODE_SYSTEM` 时跟随系统设置.
 * 读 [androidx.compose.runtime.State.value] 让本函数订阅这个状态的变化.
 */
@Composable
fun ZhiyaTheme(content: @Composable () -> Unit) {
    // Only MODE_DARK and MODE_LIGHT are fixed. Any other value, MODE_SYSTEM included, uses
    // isSystemInDarkTheme, which reads the composition's configuration rather than calling
    // AppearancePreference.systemDark. For example, MODE_SYSTEM with the device in night mode
    // gives true and selects DarkColors; switching the device back recomposes this to false.
    val darkTheme = when (AppearancePreference.modeState.value) {
        AppearancePreference.MODE_DARK -> true
        AppearancePreference.MODE_LIGHT -> false
        else -> isSystemInDarkTheme()
    }
    // Content reads these values through MaterialTheme, so anything composed outside this call
    // gets Material defaults instead of the app's colors, shapes and type scale.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        shapes = ZhiyaShapes,
        typography = ZhiyaTypography,
        content = content,
    )
}
