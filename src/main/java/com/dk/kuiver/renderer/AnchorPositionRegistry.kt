/*
 * Records where anchors sit inside their nodes, keyed by node id and then anchor id. RenderEdge
 * reads this registry to end edges at those points.
 */
package com.dk.kuiver.renderer

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.dk.kuiver.model.AnchorOffset

/**
 * Holds the anchors that nodes register through [com.dk.kuiver.ui.KuiverAnchor], so that edges
 * can end at them. Registrations are snapshot state: an edge moves when its anchor does.
 */
class AnchorPositionRegistry {
    /**
     * The inner maps are read-only and replaced whole, so every change is a write the snapshot map
     * sees.
     */
    private val positions = mutableStateMapOf<String, Map<String, AnchorOffset>>()

    /** A copy of the anchors, keyed by node id, then by anchor id. */
    val anchorPositions: Map<String, Map<String, AnchorOffset>>
        get() = positions.toMap()

    /** Records an anchor's centre, relative to its node's top-left corner. */
    fun registerAnchor(nodeId: String, anchorId: String, offset: AnchorOffset) {
        // orEmpty lets a node's first anchor start a new map.
        val anchors = positions[nodeId].orEmpty()
        // Writing an unchanged value would still invalidate every reader.
        if (anchors[anchorId] != offset) positions[nodeId] = anchors + (anchorId to offset)
    }

    /** Drops every anchor of a node. */
    fun clearNode(nodeId: String) {
        // Once its anchors are gone, a node's edges fall back to named or facing sides.
        positions.remove(nodeId)
    }
}

/** The registry of the viewer that a [com.dk.kuiver.ui.KuiverAnchor] is composed in. */
val LocalAnchorRegistry = staticCompositionLocalOf { AnchorPositionRegistry() }
