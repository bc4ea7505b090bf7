package com.dk.kuiver.renderer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.NodeDimensions

/**
 * Subcomposes each node off-screen (invisible to the viewer) to measure its
 * actual size. Returns a map of node ID to [NodeDimensions] (exact Dp width/height), filled
 * in the measure pass that follows; it is snapshot state, so readers see it filled.
 *
 * Nodes that already have [NodeDimensions] set in the model are included as-is.
 * Nodes without dimensions are measured using default constraints.
 */
@Composable
fun measureNodes(
    kuiver: Kuiver,
    anchorRegistry: AnchorPositionRegistry,
    nodeContent: @Composable (KuiverNode) -> Unit
): Map<String, NodeDimensions> {
    val density = LocalDensity.current

    // Filled in during the measure pass of the layout below. Snapshot state, so a caller that
    // reads it is recomposed once it is filled; a new kuiver starts a new map.
    val result = remember(kuiver) { mutableStateMapOf<String, NodeDimensions>() }

    SubcomposeLayout { constraints ->
        for ((nodeId, node) in kuiver.nodes) {
            // If dimensions are already set in the model, use them directly
            node.dimensions?.let { dims ->
                result[nodeId] = dims
                continue
            }

            // Slots are keyed by node ID, so each node keeps its own subcomposition.
            val measurables = subcompose(nodeId) {
                CompositionLocalProvider(
                    LocalAnchorRegistry provides anchorRegistry
                ) {
                    nodeContent(node)
                }
            }
            // Empty Constraints are unbounded, so each node reports its natural size.
            val placeables = measurables.map { it.measure(Constraints()) }
            // 60 is pixels, used when the node emits no layout; at density 2 it becomes 30 dp.
            val width = with(density) { (placeables.maxOfOrNull { it.width } ?: 60).toDp() }
            val height = with(density) { (placeables.maxOfOrNull { it.height } ?: 60).toDp() }
            result[nodeId] = NodeDimensions(width, height)
        }
        // Zero size and no placement, so measured content is never drawn; it only feeds the sizes.
        layout(0, 0) {}
    }

    return result
}
