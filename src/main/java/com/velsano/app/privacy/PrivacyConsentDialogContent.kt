/*
 * Holds fixed Compose content for a dialog shown when privacy consent is refused: a title, a body
 * message and four button labels. Each is a stored lambda property, so every read returns the same
 * instance instead of building a new lambda.
 */
package com.velsano.app.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 同意对话框内的标题/正文/按钮的可复用 lambda（无捕获，缓存实例）。
 */
internal object PrivacyConsentDialogContent {
    val titleLambda: @Composable () -> Unit =
        {
            Text(
                text = "不同意隐私政策",
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    val bodyLambda: @Composable () -> Unit =
        {
            Text(
                text = "职芽需要在您同意隐私政策后才能提供服务。如您不同意，将无法继续使用本应用。",
                color = Color(0xFF555555),
                fontSize = 14.sp,
            )
        }
    /**
     * Takes the primary color from MaterialTheme when composed, so this label follows the active
     * theme, while the exit label uses a fixed gray.
     */
    val thinkAgainLambda: @Composable RowScope.() -> Unit =
        {
            Text("再想想", color = MaterialTheme.colorScheme.primary)
        }
    val exitLambda: @Composable RowScope.() -> Unit =
        {
            Text("退出应用", color = Color(0xFF888888))
        }
    /**
     * Sets 15.sp explicitly, unlike the two labels above, which take their size from the
     * surrounding text style.
     */
    val disagreeLambda: @Composable RowScope.() -> Unit =
        {
            Text("不同意", color = Color(0xFF888888), fontSize = 15.sp)
        }
    val backLambda: @Composable RowScope.() -> Unit =
        {
            Text("返回", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp)
        }
}
