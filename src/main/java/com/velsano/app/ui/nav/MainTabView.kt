/*
 * Lays out a fixed side panel with a content pane that slides right over it, all driven by one
 * open fraction from 0 (closed) to 1 (open). While the panel is open, a pointer handler follows
 * horizontal drags to move the content live. On release it settles open or closed from the drag
 * distance plus a short velocity projection, and reports the result through onSidebarOpenChange. A
 * tap outside the panel closes it. When no drag is active, a spring animation carries the fraction
 * toward sidebarOpen, and the panel, the edge shadow strip and the content pane all take their
 * positions from that fraction.
 */
package com.velsano.app.ui.nav

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.launch
import kotlin.math.abs

/** 侧边栏 + 内容区分栏。 */
@Composable
fun MainTabView(
    user: SidebarUser?,
    selectedModule: SidebarModule,
    sidebarOpen: Boolean,
    onModuleSelected: (SidebarModule) -> Unit,
    onSidebarOpenChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    detail: @Composable () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Shared by the gesture handler and the layout: while true, progress comes from
    // dragTranslation instead of progressAnim, and the sidebarOpen effect skips its animation.
    var isDragging by remember { mutableStateOf(false) }
    // Pixel offset of the live drag from the resting state, kept within plus or minus the panel
    // width and reset to 0 on release.
    val dragTranslation = remember { mutableFloatStateOf(0f) }
    // Starts at 0, so a sidebar that is already open on first composition springs open rather than
    // appearing at once.
    val progressAnim = remember { Animatable(0f) }

    // Runs again each time sidebarOpen changes, including the change reported from a drag release.
    LaunchedEffect(sidebarOpen) {
        // A drag in progress owns the position, so the spring must not pull against the finger.
        if (isDragging) return@LaunchedEffect
        progressAnim.animateTo(
            targetValue = if (sidebarOpen) 1f else 0f,
            animationSpec = spring(dampingRatio = 0.9f, stiffness = 330f),
        )
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .pointerInput(sidebarOpen) {
                if (!sidebarOpen) return@pointerInput
                // Same width rule as the layout below, in pixels: 78% of the width, clamped to
                // 280..420dp. A 400dp screen gives 312dp, a 300dp screen gives 280dp and a 600dp
                // screen gives 420dp.
                val sidebarWidthPx = with(density) {
                    val width = size.width * 0.78f
                    width.coerceIn(280.dp.toPx(), 420.dp.toPx())
                }
                val touchSlop = viewConfiguration.touchSlop
                awaitEachGesture {
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // True when the press lands over the panel, which lies left of the shifted
                    // content while open.
                    val startedInside = down.position.x <= sidebarWidthPx
                    var horizontal = 0f
                    var vertical = 0f
                    var isHorizontalDrag = false
                    val tracker = VelocityTracker()
                    // Follows only the first pointer, by id, until it lifts.
                    while (true) {
                        val event = awaitPointerEvent()
                        // If that pointer drops out of the event, the gesture ends without
                        // settling.
                        val change = event.changes.firstOrNull { it.id == down.id } ?: break
                        val delta = change.positionChange()
                        if (!isHorizontalDrag) {
                            horizontal += delta.x
                            vertical += delta.y
                            // The gesture becomes a horizontal drag only once the summed x travel
                            // passes touch slop and is at least the y travel. With a slop of 8px,
                            // x=-10 and y=4 qualify, while x=-5 and y=20 stay with the panel's own
                            // vertical scrolling.
                            if (abs(horizontal) > touchSlop && abs(horizontal) >= abs(vertical)) {
                                isHorizontalDrag = true
                                isDragging = true
                            }
                        }
                        if (isHorizontalDrag) {
                            tracker.addPosition(change.uptimeMillis, change.position)
                            // Leftward deltas go negative, so from the open state they move the
                            // content back toward closed. Overshoot to the right is clamped later
                            // when progress is computed.
                            val next = (dragTranslation.floatValue + delta.x)
                                .coerceIn(-sidebarWidthPx, sidebarWidthPx)
                            dragTranslation.floatValue = next
                            change.consume()
                        } else if (!startedInside) {
                            change.consume()
                        }
                        if (!change.pressed) {
                            if (isHorizontalDrag) {
                                // Turns the drag into a fraction. With a width of 312px and a
                                // translation of -156px, 1 - 0.5 = 0.5.
                                val dragProgress =
                                    ((if (sidebarOpen) 1f else 0f) + dragTranslation.floatValue / sidebarWidthPx)
                                        .coerceIn(0f, 1f)
                                val velocity = tracker.calculateVelocity().x
                                // 按位移加上速度预测的落点决定松手后展开还是收起
                                val projected = dragTranslation.floatValue + 0.12f * velocity
                                val finalOpen = if (sidebarOpen) {
                                    projected > -sidebarWidthPx * 0.35f
                                } else {
                                    projected > sidebarWidthPx * 0.35f
                                }
                                // Snapping to the drag fraction first keeps the pane from jumping
                                // when progress switches from the drag value to the animation as
                                // isDragging turns false.
                                scope.launch {
                                    progressAnim.snapTo(dragProgress)
                                    isDragging = false
                                    dragTranslation.floatValue = 0f
                                    onSidebarOpenChange(finalOpen)
                                    progressAnim.animateTo(
                                        targetValue = if (finalOpen) 1f else 0f,
                                        animationSpec = spring(
                                            dampingRatio = 0.9f,
                                            stiffness = 330f,
                                        ),
                                    )
                                }
                            } else if (!startedInside && abs(horizontal) <= touchSlop && abs(vertical) <= touchSlop) {
                                // 点击侧边栏以外的区域时收起侧边栏
                                onSidebarOpenChange(false)
                            }
                            // Ends this gesture; awaitEachGesture then waits for the next press.
                            break
                        }
                    }
                }
            },
    ) {
        // Must match the pixel rule in the pointer handler, or drag fractions and thresholds would
        // disagree with what is drawn.
        val sidebarWidth = (maxWidth * 0.78f).coerceIn(280.dp, 420.dp)
        val sidebarWidthPx = with(density) { sidebarWidth.toPx() }
        // During a drag the fraction follows the finger directly, without animation.
        val progress = if (isDragging) {
            ((if (sidebarOpen) 1f else 0f) + (dragTranslation.floatValue / sidebarWidthPx))
                .coerceIn(0f, 1f)
        } else {
            progressAnim.value
        }

        // The panel stays at the left edge and never moves; opening only uncovers it.
        Box(
            modifier = Modifier
                .width(sidebarWidth)
                .fillMaxHeight()
                .align(Alignment.CenterStart)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Module taps go straight to the caller and do not change the open state here.
            SidebarRail(
                user = user,
                selectedModule = selectedModule,
                onSelectModule = onModuleSelected,
            )
        }

        // The shadow strip is skipped when the pane is almost closed. It is 16dp wide and sits
        // just left of the content's leading edge, darkening toward it up to 0.08 alpha.
        if (progress > 0.01f) {
            val surfaceColor = MaterialTheme.colorScheme.background
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = sidebarWidth * progress - 16.dp)
                    .width(16.dp)
                    .fillMaxHeight()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = progress * 0.08f),
                            ),
                        )
                    ),
            ) {
                // The top and bottom fades in the background colour grow to 32dp with progress,
                // matching the pane's corner radius so the strip ends blend past the rounded
                // corners.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .fillMaxWidth()
                        .height(32.dp * progress)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    surfaceColor,
                                    Color.Transparent,
                                ),
                            ),
                        ),
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .height(32.dp * progress)
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    surfaceColor,
                                ),
                            ),
                        ),
                )
            }
        }

        // The content shifts right by width times progress, while its elevation (0..16dp) and
        // corner radius (0..32dp) scale with it. At progress 0.5 with a 312dp panel, it sits 156dp
        // right with a 16dp radius.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .offset(x = sidebarWidth * progress)
                .shadow(
                    elevation = 16.dp * progress,
                    shape = RoundedCornerShape(32.dp * progress),
                    ambientColor = Color.Black.copy(alpha = 0.08f),
                    spotColor = Color.Black.copy(alpha = 0.08f),
                )
                .clip(RoundedCornerShape(32.dp * progress))
                .background(MaterialTheme.colorScheme.surface),
        ) {
            // Drawn inside the clip, so the caller's content follows the rounded corners.
            detail()
        }
    }
}
