package com.dk.kuiver.model

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A graph: its nodes keyed by node id, and the edges between them.
 *
 * @property nodes Nodes keyed by [KuiverNode.id].
 * @property edges Edges; one whose end is missing from [nodes] is not drawn.
 */
data class Kuiver(
    val nodes: Map<String, KuiverNode>,
    val edges: List<KuiverEdge> = emptyList(),
) {
    /**
     * Returns a copy whose nodes carry the sizes in [dimensions]; nodes missing from the map keep
     * their own.
     */
    fun withMeasuredDimensions(dimensions: Map<String, NodeDimensions>): Kuiver =
        copy(nodes = nodes.mapValues { (id, node) -> node.copy(dimensions = dimensions[id] ?: node.dimensions) })
}

/**
 * A node of the graph.
 *
 * @property id Unique id, also the key in [Kuiver.nodes].
 * @property dimensions The node's size, or null to have the viewer measure its content.
 * @property position The node's centre in dp, as the layout places it.
 */
data class KuiverNode(
    val id: String,
    val dimensions: NodeDimensions? = null,
    val position: Offset = Offset.Zero,
)

/**
 * A directed edge between two nodes.
 *
 * @property fromAnchor Anchor id in the source node: a [com.dk.kuiver.ui.KuiverAnchor] id or a
 * side such as "left"; null picks the side that faces the target.
 * @property toAnchor The same for the target node.
 */
data class KuiverEdge(
    val fromId: String,
    val toId: String,
    val fromAnchor: String? = null,
    val toAnchor: String? = null,
)

/** The size of a node. */
data class NodeDimensions(val width: Dp, val height: Dp)

/** An anchor's centre, relative to the top-left corner of its node. */
data class AnchorOffset(val x: Dp, val y: Dp)

/** The size the layout assumes for a node until it has been measured. */
internal val DefaultNodeDimensions = NodeDimensions(120.dp, 60.dp)

/** The node's size, or [DefaultNodeDimensions] while it is unmeasured. */
internal val KuiverNode.size: NodeDimensions get() = dimensions ?: DefaultNodeDimensions
