/*
 * Turns the laid-out graph into placed composables. Node positions are graph coordinates in dp;
 * each is shifted so that the graph centre the caller passes lands at the view centre. RenderNode
 * places each node's content there. RenderEdge works out edge ends from the same node boxes,
 * converts them to px with the density, and hands them to edgeContent. Both animate toward new
 * targets with the specs they are given, and RenderDebugBounds outlines the same boxes.
 */
package com.dk.kuiver.renderer

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.size
import com.dk.kuiver.ui.AnchorSide
import com.dk.kuiver.util.calculatePositionBounds
import kotlin.math.abs
import kotlin.math.roundToInt

/** Colour of the debug outlines. */
private val DebugBoundsColor = Color(0xFFE91E63)

// Where a node's centre lands in the viewer's content, in dp: the graph centre sits at the view
// centre.
private fun KuiverNode.center(centerX: Dp, centerY: Dp, graphCenterX: Float, graphCenterY: Float) =
    Offset(centerX.value + position.x - graphCenterX, centerY.value + position.y - graphCenterY)

// The node's box in the viewer's content, in dp.
private fun KuiverNode.box(centerX: Dp, centerY: Dp, graphCenterX: Float, graphCenterY: Float): Rect {
    // Uses size, so an unmeasured node counts as DefaultNodeDimensions here, and its edges end on
    // a 120×60 box until it has dimensions.
    val boxSize = Size(size.width.value, size.height.value)
    // Rect(offset, size) takes the top-left corner: a centre at (300, 200) with size 120×60 gives
    // left 240 and top 170.
    return Rect(center(centerX, centerY, graphCenterX, graphCenterY) - boxSize.center, boxSize)
}

/**
 * Places [nodeContent] so that the node's laid-out centre lands at the view centre plus its
 * distance from the graph centre, and moves it there with [nodeAnimSpecOverride] when it changes.
 *
 * A node with dimensions gets exactly that size; an unmeasured one its content's own.
 *
 * @param skipInitialAnimation ViewerRenderer passes its skip flag here and folds it into
 * [nodeAnimSpecOverride] already (snap while it holds), so it needs nothing more.
 */
@Composable
fun RenderNode(
    node: KuiverNode,
    centerX: Dp,
    centerY: Dp,
    graphCenterX: Float,
    graphCenterY: Float,
    nodeAnimSpecOverride: AnimationSpec<Offset>,
    skipInitialAnimation: Boolean,
    nodeContent: @Composable (KuiverNode) -> Unit,
) {
    // The target is the node's centre in dp; for example, centerX 400, position.x 260 and
    // graphCenterX 200 give x = 460. A snap spec from the caller makes the node jump there.
    val center by animateOffsetAsState(node.center(centerX, centerY, graphCenterX, graphCenterY), nodeAnimSpecOverride)
    // Null dimensions means unbounded constraints, so the content picks its own size.
    val dimensions = node.dimensions
    Box(
        Modifier.layout { measurable, _ ->
            val placeable = measurable.measure(
                // Unbounded for an unmeasured node, as measureNodes measures it.
                dimensions?.let { Constraints.fixed(it.width.roundToPx(), it.height.roundToPx()) } ?: Constraints(),
            )
            // The centre is converted to px before the half size is taken off: 460 dp at density 2
            // is 920 px, so a 240 px wide node is placed at x = 800.
            layout(placeable.width, placeable.height) {
                // Read here, so a moving node is only placed again, not recomposed.
                placeable.place(
                    (center.x.dp.toPx() - placeable.width / 2f).roundToInt(),
                    (center.y.dp.toPx() - placeable.height / 2f).roundToInt(),
                )
            }
        },
    ) {
        nodeContent(node)
    }
}

/**
 * Works out both ends of [edge] in px, in the same coordinates as the nodes, moves them with
 * [edgeAnimSpecOverride] when they change, and calls [edgeContent] inside a full-size box.
 *
 * Each end is, in this order: the centre of an anchor that the node registered under the end's
 * anchor id; the midpoint of the side that the id names ([AnchorSide.fromAnchorId]); the side
 * that faces the other node. A self-loop without anchors goes from the right side to the top.
 *
 * @param skipInitialAnimation As for [RenderNode]: already folded into [edgeAnimSpecOverride].
 */
@Composable
fun RenderEdge(
    edge: KuiverEdge,
    fromNode: KuiverNode,
    toNode: KuiverNode,
    centerX: Dp,
    centerY: Dp,
    graphCenterX: Float,
    graphCenterY: Float,
    anchorPositionRegistry: AnchorPositionRegistry,
    edgeAnimSpecOverride: AnimationSpec<Offset>,
    skipInitialAnimation: Boolean,
    edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit,
) {
    // Reading the snapshot map ties this edge to the registry, so it recomposes when an anchor is
    // registered or moves.
    val anchors = anchorPositionRegistry.anchorPositions
    val fromBox = fromNode.box(centerX, centerY, graphCenterX, graphCenterY)
    val toBox = toNode.box(centerX, centerY, graphCenterX, graphCenterY)

    // The result is in dp, in the same content coordinates as the boxes; the caller converts it to
    // px.
    fun endPoint(node: KuiverNode, box: Rect, anchorId: String?, other: Rect, selfLoopSide: AnchorSide): Offset {
        // The registered offset is from the box's top-left: an anchor at (0, 35) on a box at (190,
        // 15) gives (190, 50).
        anchors[node.id]?.get(anchorId)?.let { return Offset(box.left + it.x.value, box.top + it.y.value) }
        val delta = other.center - box.center
        // A side that fromAnchorId recognises wins over the facing test.
        val side = AnchorSide.fromAnchorId(anchorId) ?: when {
            // For a self-loop the delta is zero, so the facing test would pick RIGHT for both
            // ends. The per-end selfLoopSide keeps the two ends apart.
            fromNode.id == toNode.id -> selfLoopSide
            // Ties go horizontal. A delta of (100, -40) picks RIGHT, and (30, -90) picks TOP.
            abs(delta.x) >= abs(delta.y) -> if (delta.x >= 0) AnchorSide.RIGHT else AnchorSide.LEFT
            else -> if (delta.y > 0) AnchorSide.BOTTOM else AnchorSide.TOP
        }
        return when (side) {
            AnchorSide.LEFT -> box.centerLeft
            AnchorSide.RIGHT -> box.centerRight
            AnchorSide.TOP -> box.topCenter
            AnchorSide.BOTTOM -> box.bottomCenter
        }
    }

    // The ends are multiplied by the density because edgeContent and EdgePath work in px.
    val density = LocalDensity.current.density
    val from by animateOffsetAsState(endPoint(fromNode, fromBox, edge.fromAnchor, toBox, AnchorSide.RIGHT) * density, edgeAnimSpecOverride)
    val to by animateOffsetAsState(endPoint(toNode, toBox, edge.toAnchor, fromBox, AnchorSide.TOP) * density, edgeAnimSpecOverride)
    // The full-size box gives edgeContent the viewer's whole content area, so px positions
    // measured from its top-left line up with the nodes.
    Box(Modifier.fillMaxSize()) {
        edgeContent(edge, from, to)
    }
}

/**
 * Outlines each node's laid-out box and the graph's bounds, when [showDebugBounds] holds.
 *
 * @param onDebugBounds Called with a node's id and box (dp, viewer content) when it is outlined.
 * @param onDebugBoundsLayer Called with the graph's box when it is outlined.
 * @param onDebugBoundsRemoval Called with a node's id when its outline goes away.
 */
@Composable
fun RenderDebugBounds(
    kuiver: Kuiver,
    centerX: Dp,
    centerY: Dp,
    graphCenterX: Float,
    graphCenterY: Float,
    showDebugBounds: Boolean,
    onDebugBounds: (String, Rect) -> Unit,
    onDebugBoundsLayer: (Rect) -> Unit,
    onDebugBoundsRemoval: (String) -> Unit,
) {
    // Returning composes nothing, so any outlines from earlier frames leave the composition and
    // their onDispose calls report their removal.
    if (!showDebugBounds) return
    kuiver.nodes.values.forEach { node ->
        key(node.id) {
            // The box is the same one RenderEdge uses, so outlines show exactly where edges
            // attach.
            val box = node.box(centerX, centerY, graphCenterX, graphCenterY)
            Outline(box)
            // SideEffect runs after every successful composition, so the callback always gets the
            // current box.
            SideEffect { onDebugBounds(node.id, box) }
            // Keyed on the node id, so removal is reported when the node leaves the graph or debug
            // bounds are switched off.
            DisposableEffect(node.id) { onDispose { onDebugBoundsRemoval(node.id) } }
        }
    }
    // The bounds are in graph coordinates and are shifted by the same offset that node.center
    // applies.
    val bounds = calculatePositionBounds(kuiver.nodes.values)
    val graphBox = Rect(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY)
        .translate(centerX.value - graphCenterX, centerY.value - graphCenterY)
    Outline(graphBox)
    SideEffect { onDebugBoundsLayer(graphBox) }
}

// A 1 dp outline of a box given in dp.
@Composable
private fun Outline(box: Rect) {
    Box(
        Modifier
            .layout { measurable, _ ->
                val placeable = measurable.measure(Constraints.fixed(box.width.dp.roundToPx(), box.height.dp.roundToPx()))
                layout(placeable.width, placeable.height) {
                    // The dp box is rounded to whole px for both size and position, so outlines
                    // can sit up to half a pixel off the exact edges.
                    placeable.place(box.left.dp.roundToPx(), box.top.dp.roundToPx())
                }
            }.border(1.dp, DebugBoundsColor),
    )
}
