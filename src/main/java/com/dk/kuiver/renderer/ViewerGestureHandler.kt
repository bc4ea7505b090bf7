package com.dk.kuiver.renderer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dk.kuiver.KuiverViewerState
import kotlin.math.exp

/**
 * Intercepts desktop mouse wheel scroll events.
 *
 * Decides whether the event is a zoom or a plain scroll-pan based on
 * [KuiverViewerConfig.zoomConditionDesktop]. All other pointer events are ignored.
 *
 * **Zoom** is anchored to the cursor position (the graph point under the cursor stays
 * fixed while the zoom level changes).
 *
 * **Pan** via scroll is implemented as a permanent [KuiverViewerState.offset] shift.
 */
internal suspend fun PointerInputScope.handleViewerGestures(
    config: KuiverViewerConfig,
    state: KuiverViewerState,
    progressAnim: Animatable<Float, AnimationVector1D>,
) {
    while (true) {
        val event = awaitPointerEventScope { awaitPointerEvent() }
        if (event.type != PointerEventType.Scroll) continue

        val change = event.changes.first()
        val scrollDelta = change.scrollDelta
        // Consumed before branching so other handlers never also act on this scroll.
        change.consume()

        if (config.zoomConditionDesktop(event)) {
            // Zoom condition met → zoom centered on cursor
            val zoomFactor = exp(-scrollDelta.y * 0.05f)
            // Exponential mapping makes opposite deltas cancel: y = 1 gives about 0.951, y = -1
            // about 1.051, product 1.
            val newScale = (state.scale * zoomFactor).coerceIn(config.minScale, config.maxScale)
            // Use the ratio actually applied after clamping, not zoomFactor, so the cursor stays
            // anchored at a limit. Scale 1.0, max 1.1, factor 1.2 gives 1.1.
            val actualZoom = newScale / state.scale
            val cursor = change.position
            // Offset is relative to the centre of the input area, so the cursor is measured from
            // there.
            val cx = size.width / 2f
            val cy = size.height / 2f
            // Keep the graph point under the cursor fixed during this zoom step
            val newOffset = Offset(
                (cursor.x - cx) * (1 - actualZoom) + state.offset.x * actualZoom,
                (cursor.y - cy) * (1 - actualZoom) + state.offset.y * actualZoom,
            )
            progressAnim.snapTo(1f)
            state.scale = newScale
            state.offset = newOffset
        } else {
            // Plain scroll → permanent pan (offset shift), opposite to the scroll direction
            val panDelta = Offset(-scrollDelta.x * config.panVelocity, -scrollDelta.y * config.panVelocity)
            progressAnim.snapTo(1f)
            state.offset = state.offset + panDelta
        }
    }
}
