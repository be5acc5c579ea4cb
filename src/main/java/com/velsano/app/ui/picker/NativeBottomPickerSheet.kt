/*
 * Shows a modal bottom sheet over a full-screen scrim. The sheet's height comes from the available
 * height, the status-bar, navigation-bar and keyboard insets, and the compact flag. On first
 * composition it slides up as a progress value animates from 0 to 1. To close, the same value
 * animates back to 0 before onDismiss runs. A back press, a tap on the scrim, or a drag of the
 * grabber row past a threshold all go through one guarded request, and any drag offset is added to
 * the slide translation.
 */
package com.velsano.app.ui.picker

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
import androidx.compose.foundation.layout.ime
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
import kotlin.math.max
import kotlin.math.min

/**
 * Share of the available height used when compact is true. The result is also capped by
 * BottomPickerCompactMaxHeight.
 */
private const val BottomPickerCompactHeightFraction = 0.4f

private const val BottomPickerHeightFraction = 0.7f

/**
 * Upper bound in dp for the compact sheet's body, before the navigation-bar height is added.
 */
private val BottomPickerCompactMaxHeight = 360.dp

@Composable
fun NativeBottomPickerSheet(
    compact: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // The insets are read as plain dp numbers, so all the height arithmetic below is in dp until
    // sheetHeightPx converts it.
    val statusTop =
        WindowInsets.statusBars.asPaddingValues().calculateTopPadding().value
    val navBottom =
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding().value
    val imeBottom =
        WindowInsets.ime.asPaddingValues().calculateBottomPadding().value

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val sheetMaxHeight = maxHeight.value
        // The top margin is the status-bar height, raised to at least TopInsetFallback, plus
        // NavigationBarClearance. For example, a 24 dp status bar gives max(24, 44) + 44 = 88.
        val topMargin = max(statusTop, TopInsetFallback.value) + NavigationBarClearance.value
        // Clamped at zero so a very short container never gives a negative height. For example,
        // 800 − 88 = 712.
        val maxPermitted = max(0f, sheetMaxHeight - topMargin)
        val fraction =
            if (compact) BottomPickerCompactHeightFraction else BottomPickerHeightFraction
        // With 800 dp available, a non-compact sheet gets min(560, 712) = 560. A compact sheet
        // gets min(320, 712) = 320, which the 360 cap then leaves unchanged.
        var targetSheetHeight = minOf(sheetMaxHeight * fraction, maxPermitted)
        if (compact) {
            targetSheetHeight = min(targetSheetHeight, BottomPickerCompactMaxHeight.value)
        }
        // Only the part of the keyboard that reaches above the navigation bar counts. For example,
        // ime 300 and nav 48 give 252.
        val blocked = max(0f, imeBottom - navBottom)
        if (blocked > 0.5f) {
            // The sheet grows by 90% of the room left above the keyboard, but by no more than the
            // keyboard overlap. Using the numbers above, (712 − 252) × 0.9 = 414, capped at 252.
            // The height becomes min(560 + 252, 712) = 712.
            val grow = min(max(0f, maxPermitted - blocked) * 0.9f, blocked)
            targetSheetHeight = min(targetSheetHeight + grow, max(0f, maxPermitted))
        }

        val scope = rememberCoroutineScope()
        // Extra downward offset in pixels from dragging the grabber row.
        val dismissOffset = remember { Animatable(0f) }
        // Slide progress, where 0 means fully below the screen and 1 means at rest.
        val dismissProgress = remember { Animatable(0f) }
        // Set once, so repeated taps, back presses or drags start only one exit animation and call
        // onDismiss once.
        var isDismissing by remember { mutableStateOf(false) }

        val dragThresholdPx = with(density) { DismissDragThreshold.toPx() }

        // Keyed on Unit, so the enter animation runs only on the first composition.
        LaunchedEffect(Unit) {
            dismissProgress.animateTo(1f, animationSpec = tween(240))
        }

        val requestDismiss = {
            if (!isDismissing) {
                isDismissing = true
                scope.launch {
                    dismissProgress.animateTo(0f, animationSpec = tween(200))
                    onDismiss()
                }
            }
        }

        // Disabled once dismissal has started.
        BackHandler(enabled = !isDismissing) { requestDismiss() }

        // The navigation-bar height is added here and then filled again by the bottom Spacer, so
        // the content stays above the bar.
        val sheetHeightDp = (targetSheetHeight + navBottom).dp
        val sheetHeightPx = with(density) { sheetHeightDp.toPx() }
        // For example, with progress 0.5 and a sheet 900 px tall, the sheet sits 450 px below rest
        // plus any drag offset.
        val offsetY = (1f - dismissProgress.value) * sheetHeightPx + dismissOffset.value

        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ScrimColor)
                    .pointerInput(Unit) {
                        detectTapGestures(onTap = { requestDismiss() })
                    },
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(sheetHeightDp)
                    .graphicsLayer { translationY = offsetY }
                    .clip(
                        RoundedCornerShape(
                            topStart = SheetCornerRadius,
                            topEnd = SheetCornerRadius,
                        ),
                    )
                    .background(MaterialTheme.colorScheme.surface),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(GrabberRowHeight)
                        .pointerInput(Unit) {
                            detectVerticalDragGestures(
                                onDragEnd = {
                                    if (dismissOffset.value > dragThresholdPx) {
                                        requestDismiss()
                                    } else {
                                        scope.launch {
                                            dismissOffset.animateTo(
                                                0f,
                                                animationSpec = tween(200),
                                            )
                                        }
                                    }
                                },
                                onDragCancel = {
                                    scope.launch {
                                        dismissOffset.animateTo(0f, animationSpec = tween(200))
                                    }
                                },
                                onVerticalDrag = { change, dragAmount ->
                                    change.consume()
                                    scope.launch {
                                        dismissOffset.snapTo(
                                            (dismissOffset.value + dragAmount).coerceAtLeast(0f),
                                        )
                                    }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(GrabberWidth, GrabberHeight)
                            .background(
                                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
                                CircleShape,
                            ),
                    )
                }
                // Weight gives the content whatever height is left after the grabber row and the
                // bottom spacer.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    content()
                }
                Spacer(modifier = Modifier.height(navBottom.dp))
            }
        }
    }
}

private val SheetCornerRadius = 20.dp

private val GrabberRowHeight = 20.dp

private val GrabberWidth = 36.dp

private val GrabberHeight = 4.dp

/**
 * Added on top of the status-bar height when computing the top margin, so the sheet never reaches
 * the top edge.
 */
private val NavigationBarClearance = 44.dp

private val TopInsetFallback = 44.dp

/**
 * Converted to pixels once per composition and compared with dismissOffset when a drag ends.
 */
private val DismissDragThreshold = 120.dp

/**
 * Semi-transparent black drawn behind the sheet. Tapping it requests dismissal.
 */
private val ScrimColor = Color.Black.copy(alpha = 0.34f)
