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
 * These composable lambdas are held as single shared instances, so every recomposition reuses the
 * same object instead of allocating a new one.
 */
internal object ComposableSingletonsLoginFlowKt {
  @JvmField
  val lambda2055676425: @Composable RowScope.() -> Unit = { Text("开发配置", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium) }

  @JvmField
  val lambda252067411: @Composable () -> Unit = { Text("自定义 API 地址") }

  @JvmField
  val lambda895314266: @Composable RowScope.() -> Unit = { Text("不同意", color = Color(4279308561L), fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }

  @JvmField
  val lambda1522525867: @Composable RowScope.() -> Unit = { Text("恢复默认 Endpoint", color = Color(4283782485L)) }

  /**
   * The content is wrapped in a 1 dp box, so it takes almost no layout space while still being
   * composed.
   */
  @JvmField
  val lambda1628818159: @Composable (@Composable () -> Unit) -> Unit = { inner -> Box(Modifier.size(1.dp)) { inner() } }
}
