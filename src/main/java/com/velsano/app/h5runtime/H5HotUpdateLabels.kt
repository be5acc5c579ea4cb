/*
 * Keeps the fixed text labels for the back, address-editing and hot-update controls as Compose
 * lambdas in one object. Each use therefore shares the same lambda instance instead of allocating
 * a new one.
 */
package com.velsano.app.h5runtime

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object H5HotUpdateLabels {
    /**
     * The RowScope receiver lets these lambdas fill slots typed RowScope.() -> Unit, while
     * publishAddressLabel takes no receiver and fits slots typed () -> Unit.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "← 返回",
            color = MaterialTheme.colorScheme.primary,
        )
    }

    internal val publishAddressLabel: @Composable () -> Unit = {
        Text("发布后台地址（留空用构建默认）")
    }

    internal val saveAddressLabel: @Composable RowScope.() -> Unit = {
        Text("保存地址")
    }

    internal val restoreDefaultLabel: @Composable RowScope.() -> Unit = {
        Text("恢复默认")
    }

    internal val restartAppLabel: @Composable RowScope.() -> Unit = {
        Text("重启 App 应用新版本")
    }

    internal val clearHotUpdateLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "清除热更（回到随包）",
            color = Color(0xFF0FFA33),
        )
    }
}
