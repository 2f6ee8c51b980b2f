/*
 * Draws a vertical track with a draggable ball and uses it as a scroll handle for a ScrollState.
 * DraggableScrollHandle turns the scroll offset into a 0..1 fraction and passes it to
 * DraggableBallOnLine as ballPosition. Dragging the ball sends a new fraction back, which is
 * mapped to a pixel offset and applied with scrollTo. The handle fades in while scrolling or
 * dragging and fades out fadeTime milliseconds after both stop. DraggableBallExample shows the
 * ball on its own, with no scroll state.
 */
package com.zenlerel.swordholder.ui.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.pow

/**
 * The onValueChange callback gets the pixel offset, not the fraction. For example, with maxValue
 * 2000 a drag to 0.25 scrolls to 500 and reports 500.
 */
@Composable
fun DraggableScrollHandle(
    modifier: Modifier = Modifier,
    onValueChange: ((Int) -> Unit)? = null,
    lineColor: Color = Color.Gray,
    ballColor: Color = Color.Gray,
    ballTriangleColor: Color = Color.Black,
    lineWidth: Dp = 4.dp,
    ballRadius: Dp = 20.dp,
    fadeTime: Long = 1200,
    scrollState: ScrollState
) {
    val scope = rememberCoroutineScope()
    // 使用derivedStateOf可以帮助避免重复计算position
    val position = remember(scrollState.maxValue, scrollState.value) {
        // Because the remember is keyed on value and maxValue, this derived state is rebuilt on
        // each scroll change. A value of 300 out of 1200 gives 0.25. When maxValue is 0 (the
        // content fits), it returns 0 instead of dividing by zero.
        derivedStateOf {
            if (scrollState.maxValue <= 0) 0f
            else (scrollState.value.toFloat() / scrollState.maxValue)
                .coerceIn(0f, 1f)
        }
    }
    val showScrollHandle = remember { mutableStateOf(false) } // 初始时不显示滚动条
    val ballDragging = remember { mutableStateOf(false) }

    // Any change in these keys restarts the effect and cancels a pending delay. So a new scroll or
    // drag within fadeTime keeps the handle visible.
    LaunchedEffect(
        scrollState.isScrollInProgress,
        scrollState.maxValue,
        ballDragging.value
    ) {
        // && binds tighter than ||, so while dragging the handle shows even if maxValue is 0.
        val shouldShow =
            ballDragging.value || scrollState.isScrollInProgress && scrollState.maxValue > 0
        if (!shouldShow) {
            // If the effect is cancelled during this delay, the hide below never runs.
            delay(fadeTime) // 不需要显示时, 延迟一段时间后再隐藏
        }
        showScrollHandle.value = shouldShow
    }

    AnimatedVisibility(
        visible = showScrollHandle.value,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // 确保 DraggableBallOnLine 填充 AnimatedVisibility
        DraggableBallOnLine(
            modifier = Modifier.fillMaxSize(), // 滑块样式可以在这里定制
            onValueChange = { value ->
                // value: 0.0 ~ 1.0
                val clamped = value.coerceIn(0f, 1f)
                val scrollValue = (scrollState.maxValue * clamped).toInt()
                scope.launch {
                    // Each drag event launches its own coroutine, and the callback fires only
                    // after scrollTo returns.
                    scrollState.scrollTo(scrollValue)
                    onValueChange?.invoke(scrollValue) // 调用用户提供的回调
                }
            },
            onDragStatusChange = { status ->
                ballDragging.value = status
            }, // 接收拖动状态变化
            lineColor = lineColor,
            ballColor = ballColor,
            ballTriangleColor = ballTriangleColor,
            lineWidth = lineWidth,
            ballRadius = ballRadius,
            ballPosition = position.value
        )
    }
}

@Composable
fun DraggableBallOnLine(
    modifier: Modifier = Modifier,
    onValueChange: (Float) -> Unit = {},
    onDragStatusChange: (Boolean) -> Unit = {}, // 拖动状态变化回调
    lineColor: Color = Color.Gray,
    ballColor: Color = Color.Blue,
    ballTriangleColor: Color = Color.Black,
    lineWidth: Dp = 4.dp,
    ballRadius: Dp = 20.dp,
    ballPosition: Float = 0.5f // 0.0~1.0
) {
    // This local copy lets a drag move the ball at once, before the scroll state catches up. The
    // effect below overwrites it whenever the caller passes a new ballPosition.
    val position = remember { mutableFloatStateOf(ballPosition) }

    // 当 ballPosition 变化时，更新内部的 position 状态
    LaunchedEffect(ballPosition) {
        position.floatValue = ballPosition
    }

    // 在这里，Box 用于居中其内部的 Canvas。
    Box(
        modifier = modifier, // 应用传入的 modifier
        contentAlignment = Alignment.Center // 将 Canvas 居中
    ) {
        val isDragging = remember { mutableStateOf(false) }

        Canvas(
            modifier = Modifier
                .fillMaxSize() // Canvas 填充父 Box
                .pointerInput(Unit) {
                    // Keyed on Unit, so the detector is installed once and keeps the radius and
                    // callbacks from the composition that installed it.
                    detectDragGestures(
                        onDragStart = { offset ->
                            val ballRadiusPx = ballRadius.toPx()
                            val lineTop = ballRadiusPx
                            val lineBottom = size.height - ballRadiusPx
                            val ballY = lineTop + (lineBottom - lineTop) * position.floatValue
                            // 检查是否在球的范围内
                            val ballCenter = Offset(size.width / 2f, ballY)
                            val distanceSquared = (offset - ballCenter).getDistanceSquared()
                            isDragging.value = distanceSquared <= (ballRadiusPx * 1.5f).pow(2)
                            onDragStatusChange(isDragging.value) // 调用回调
                        },
                        onDragEnd = {
                            isDragging.value = false
                            onDragStatusChange(false) // 拖动结束
                        },
                        onDragCancel = {
                            isDragging.value = false
                            onDragStatusChange(false) // 拖动取消
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            if (isDragging.value) {
                                // The step is divided by the full canvas height. A 100px drag on a
                                // 1000px canvas adds 0.1, and the result is clamped to 0..1.
                                position.floatValue =
                                    (position.floatValue + dragAmount.y / size.height)
                                        .coerceIn(0f, 1f)
                                onValueChange(position.floatValue)
                            }
                        }
                    )
                }
        ) {
            val canvasWidth = size.width
            val canvasHeight = size.height
            val centerX = canvasWidth / 2f
            // The track is inset by one radius at each end so the ball stays inside the canvas.
            // With a height of 400 and a radius of 20, the line runs from 20 to 380 and position
            // 0.5 puts the ball at 200.
            val lineTop = ballRadius.toPx()
            val lineBottom = canvasHeight - lineTop
            val ballY = lineTop + (lineBottom - lineTop) * position.floatValue
            // 画线
            drawLine(
                color = lineColor,
                start = Offset(centerX, lineTop),
                end = Offset(centerX, lineBottom),
                strokeWidth = lineWidth.toPx()
            )
            // 画球
            drawCircle(
                color = ballColor,
                radius = ballRadius.toPx(),
                center = Offset(centerX, ballY)
            )
            // 计算等边三角形的高度
            val triangleSize = ballRadius.toPx() * 0.4f
            // An equilateral triangle with side s has height s·√3/2, and 1.732 approximates √3.
            // With a radius of 20, the side is 8, the height is about 6.93 and the gap is 4.
            val triangleHeight = triangleSize / 2.0f * 1.732f
            val triangleOffset = triangleSize * 0.5f // 三角形底边与球心的偏移

            // 画上方三角形
            val upTriangle = Path().apply {
                // 三角形顶点朝上，底边在球心上方
                moveTo(centerX, ballY - triangleHeight - triangleOffset)
                // These two points form the base, lying triangleOffset above the centre. The apex
                // sits a further triangleHeight above them.
                lineTo(centerX - triangleSize / 2, ballY - triangleOffset)
                lineTo(centerX + triangleSize / 2, ballY - triangleOffset)
                close()
            }
            drawPath(upTriangle, color = ballTriangleColor)
            // 画下方三角形
            val downTriangle = Path().apply {
                // 三角形顶点朝下，底边在球心下方
                moveTo(centerX, ballY + triangleHeight + triangleOffset)
                // This mirrors the upper triangle below the centre, so the two arrows sit
                // symmetrically about the ball.
                lineTo(centerX - triangleSize / 2, ballY + triangleOffset)
                lineTo(centerX + triangleSize / 2, ballY + triangleOffset)
                close()
            }
            drawPath(downTriangle, color = ballTriangleColor)
        }
    }
}

/**
 * Shows the ball alone, starting at 0.3 with no callbacks, so dragging only moves its local
 * position.
 */
@Composable
fun DraggableBallExample() {
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.TopStart
    ) {
        DraggableBallOnLine(
            modifier = Modifier.fillMaxSize(),
            lineColor = Color.Gray,
            ballColor = Color(0xFF2196F3),
            lineWidth = 6.dp,
            ballRadius = 24.dp,
            ballPosition = 0.3f
        )
    }
}
