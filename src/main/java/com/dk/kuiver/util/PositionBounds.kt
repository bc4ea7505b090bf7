/*
 * Computes the dp box around all laid-out nodes. It is used to fit the zoom, to find the graph
 * centre and to draw debug outlines.
 */
package com.dk.kuiver.util

import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.size

/**
 * The box, in dp, that holds every laid-out node.
 */
data class PositionBounds(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float) {
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    /**
     * Example: minX -60 and maxX 620 give a centre x of 280.
     */
    val centerX: Float get() = (minX + maxX) / 2f
    val centerY: Float get() = (minY + maxY) / 2f
}

/**
 * Bounds of the nodes' boxes (centre ± half size), so that the graph's centre is the middle of
 * what is drawn. No nodes gives a zero bounds.
 */
fun calculatePositionBounds(nodes: Collection<KuiverNode>): PositionBounds {
    // Zero bounds have zero width and height, so callers must not divide by them; fitInitially
    // returns earlier for an empty graph.
    if (nodes.isEmpty()) return PositionBounds(0f, 0f, 0f, 0f)
    return PositionBounds(
        minX = nodes.minOf { it.position.x - it.size.width.value / 2f },
        minY = nodes.minOf { it.position.y - it.size.height.value / 2f },
        maxX = nodes.maxOf { it.position.x + it.size.width.value / 2f },
        maxY = nodes.maxOf { it.position.y + it.size.height.value / 2f },
    )
}
