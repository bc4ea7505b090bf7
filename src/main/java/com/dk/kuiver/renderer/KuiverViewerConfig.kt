package com.dk.kuiver.renderer

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed

/**
 * Configuration for viewer behaviour and animations.
 *
 * @property fontLoadingDelayMs Wait before the first measured sizes are applied, so fonts can load.
 * @property scaleAnimationSpec Spec for viewport animations requested through pendingAnimation.
 * @property enterAnimationSpec Fade-in of the graph once fitted; null shows it at once.
 * @property nodeAnimationSpec Spec for nodes moving to new positions.
 * @property edgeAnimationSpec Spec for edge ends moving to new positions.
 * @property animateInitialPlacement Animate the first placement instead of snapping to it.
 * @property showDebugBounds Outline each node's laid-out box.
 * @property zoomConditionDesktop Whether a mouse wheel event zooms; otherwise it pans.
 * @property minScale Smallest zoom factor.
 * @property maxScale Largest zoom factor.
 * @property panVelocity Pixels panned per unit of wheel scroll.
 */
data class KuiverViewerConfig(
    val fontLoadingDelayMs: Long = 100L,
    val scaleAnimationSpec: AnimationSpec<Float> = tween(300),
    val enterAnimationSpec: AnimationSpec<Float>? = tween(300),
    val nodeAnimationSpec: AnimationSpec<Offset> = tween(400),
    val edgeAnimationSpec: AnimationSpec<Offset> = tween(400),
    val animateInitialPlacement: Boolean = false,
    val showDebugBounds: Boolean = false,
    val zoomConditionDesktop: (PointerEvent) -> Boolean = {
        it.keyboardModifiers.isCtrlPressed || it.keyboardModifiers.isMetaPressed
    },
    val minScale: Float = 0.1f,
    val maxScale: Float = 3f,
    val panVelocity: Float = 50f,
)

/**
 * The viewport as reported to [com.dk.kuiver.KuiverViewerState.onViewportChanged].
 *
 * @property canvasWidth Width of the view in px.
 * @property canvasHeight Height of the view in px.
 */
data class ViewportState(
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val canvasWidth: Int,
    val canvasHeight: Int,
)
