/*
 * Shows a bottom sheet that fills most of the screen, leaving a strip of the page beneath visible
 * at the top, over a scrim that closes it on tap. The sheet height comes from the container's max
 * height minus a fixed top reserve. The sheet's vertical offset adds an entry/exit progress
 * animation to a drag offset. Back, a scrim tap and a long enough downward drag all go through one
 * guarded closure, which animates the sheet out and then calls onDismiss.
 */
package com.velsano.app.ui.layer

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

private val SheetCornerRadius = 20.dp
private val GrabberRowHeight = 20.dp
private val GrabberWidth = 36.dp
private val GrabberHeight = 4.dp
private val NavigationBarClearance = 44.dp
private val TopBackdropHeight = 48.dp
private val TopInsetFallback = 44.dp
private val DismissDragThreshold = 120.dp
private val ScrimColor = Color.Black.copy(alpha = 0.34f)

/**
 * 原生「接近全屏」半屏层：顶部露出底层页面，上缘圆角、下沿贴安全区；
 * 遮罩点击或下滑达阈值可关闭。
 */
@Composable
fun NativeNearlyFullSheet(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val statusInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // 顶部保留：状态栏（不低于回退值）+ 导航条 + 露出的底层页面
        val minTop = TopBackdropHeight + maxOf(statusInset, TopInsetFallback) + NavigationBarClearance
        // Example: maxHeight 800dp and status inset 24dp give a reserve of 48 + max(24, 44) + 44 =
        // 136dp, so 664dp plus a 48dp navigation inset makes a 712dp sheet. The sheet reaches
        // behind the navigation bar, and the bottom Spacer keeps content above it. The clamp keeps
        // the height from going negative when the container is shorter than the reserve.
        val sheetHeightDp = (maxHeight - minTop).coerceAtLeast(0.dp) + navInset
        val scope = rememberCoroutineScope()
        val dragY = remember { Animatable(0f) }
        val sheetVisible = remember { Animatable(0f) }
        // Once set, this flag is never cleared, so closing can start only once per composition.
        var selfClosing by remember { mutableStateOf(false) }
        val sheetHeightPx = with(density) { sheetHeightDp.toPx() }
        val dismissThresholdPx = with(density) { DismissDragThreshold.toPx() }

        // Runs once when the sheet enters composition and raises progress from 0 to 1 over 240ms,
        // so the sheet slides up from just below its slot.
        LaunchedEffect(Unit) {
            sheetVisible.animateTo(1f, tween(240))
        }

        // Repeat calls are ignored. onDismiss runs only after the 200ms exit animation completes,
        // so the caller removes the sheet once it is off screen.
        val dismissAnimated: () -> Unit = {
            if (!selfClosing) {
                selfClosing = true
                scope.launch {
                    sheetVisible.animateTo(0f, tween(200))
                    onDismiss()
                }
            }
        }

        // Disabled while closing, so back presses during the exit animation are not captured here.
        BackHandler(enabled = !selfClosing) { dismissAnimated() }

        // At progress 0 the offset equals the full sheet height, which puts it just below the
        // bottom edge. At progress 1 with a 50px drag, it sits 50px below its resting position.
        val translateY = (1f - sheetVisible.value) * sheetHeightPx + dragY.value
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier.fillMaxSize().background(ScrimColor).pointerInput(Unit) {
                    detectTapGestures { dismissAnimated() }
                },
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(sheetHeightDp)
                    .graphicsLayer { translationY = translateY }
                    .clip(RoundedCornerShape(topStart = SheetCornerRadius, topEnd = SheetCornerRadius))
                    .background(MaterialTheme.colorScheme.surface),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GrabberRowHeight)
                        .pointerInput(Unit) {
                            // Drags are detected only on the grabber row, so gestures inside the
                            // content are left to the content.
                            detectVerticalDragGestures(
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    scope.launch {
                                        // Clamped at zero, so dragging upward cannot lift the
                                        // sheet above its resting position.
                                        dragY.snapTo((dragY.value + dragAmount).coerceAtLeast(0f))
                                    }
                                },
                                onDragEnd = {
                                    if (dragY.value > dismissThresholdPx) {
                                        dismissAnimated()
                                    } else {
                                        scope.launch { dragY.animateTo(0f, tween(200)) }
                                    }
                                },
                                onDragCancel = {
                                    scope.launch { dragY.animateTo(0f, tween(200)) }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier.size(GrabberWidth, GrabberHeight).background(
                            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                            shape = CircleShape,
                        ),
                    )
                }
                // The weight gives the content all the height between the grabber row and the
                // bottom inset spacer.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    content()
                }
                Spacer(modifier = Modifier.height(navInset))
            }
        }
    }
}
