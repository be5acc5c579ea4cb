/*
 * Defines shared composable lambdas: fixed text labels and one wrapper that hosts content inside a
 * 1dp box. The labels typed RowScope.() -> Unit fit row-scoped slots such as Material3 button
 * content. customApiLabel has no receiver, so it fits plain composable slots. Each is a top-level
 * value, so it is created once and reused on every recomposition.
 */
package com.velsano.app.auth.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colour is read from MaterialTheme during composition, so it follows the surrounding theme.
 */
internal val devConfigLabel: @Composable RowScope.() -> Unit = {
    Text(
        "开发配置",
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

// 以 1dp 的 Box 包裹传入内容
internal val boxWrapper: @Composable (inner: @Composable () -> Unit) -> Unit = { inner ->
    Box(Modifier.size(1.dp)) {
        inner()
    }
}

internal val openH5Label: @Composable RowScope.() -> Unit = {
    Text("打开 H5 热更测试页", color = MaterialTheme.colorScheme.primary)
}

internal val customApiLabel: @Composable () -> Unit = {
    Text("自定义 API 地址")
}

/**
 * This grey is a fixed colour, so it does not change with the theme.
 */
internal val restoreEndpointLabel: @Composable RowScope.() -> Unit = {
    Text("恢复默认 Endpoint", color = Color(0xFF555555))
}

internal val disagreeLabel: @Composable RowScope.() -> Unit = {
    Text(
        "不同意",
        color = Color(0xFF111111),
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
