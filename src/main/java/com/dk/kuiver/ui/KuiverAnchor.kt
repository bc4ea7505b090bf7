package com.dk.kuiver.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import com.dk.kuiver.model.AnchorOffset
import com.dk.kuiver.renderer.LocalAnchorRegistry

/**
 * Composable that serves as an anchor point.
 * It wraps its content (if any) and reports its center position to the registry.
 *
 * @param modifier Modifier to be applied to the anchor placeholder.
 * @param anchorId Identifier for this anchor within the node.
 * @param nodeId Identifier of the node this anchor belongs to.
 * @param content Optional content placed inside the anchor.
 */
@Composable
fun KuiverAnchor(
    modifier: Modifier = Modifier,
    anchorId: String,
    nodeId: String,
    content: (@Composable () -> Unit)? = null
) {
    val registry = LocalAnchorRegistry.current
    val density = LocalDensity.current

    // Keyed on density, registry and both ids so the callback never reports with a stale density
    // or under an old node or anchor id.
    val onPositioned = remember(density, registry, nodeId, anchorId) {
        { coords: LayoutCoordinates ->
            val offset = coords.positionInParent()
            // Calculate center in pixels relative to parent
            val xPx = offset.x + coords.size.width / 2f
            // Example: a 40x30 px box placed at (10, 20) in its parent reports its center as (30,
            // 35) px.
            val yPx = offset.y + coords.size.height / 2f
            // Pixels are converted to Dp with the current density, so the registry stores
            // density-independent offsets.
            with(density) {
                registry.registerAnchor(
                    nodeId = nodeId,
                    anchorId = anchorId,
                    offset = AnchorOffset(x = xPx.toDp(), y = yPx.toDp())
                )
            }
        }
    }

    Box(modifier = modifier.onGloballyPositioned(onPositioned)) {
        content?.invoke()
    }
}
