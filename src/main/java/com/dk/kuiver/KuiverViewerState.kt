/*
 * Keeps the graph, a left-to-right layered layout of it, and the viewport the renderer reads. The
 * constructor and updateKuiver both run layoutKuiver, so layoutedKuiver always matches kuiver. The
 * three view-size setters and updateKuiver each retry fitInitially. That fit picks a zoom once the
 * view size is known and every node carries dimensions, and it never runs again for the same
 * state. layoutKuiver breaks cycles with a depth-first search, gives each node its longest-path
 * layer, and stacks every layer as a column centred on y = 0.
 */
package com.dk.kuiver

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.size
import com.dk.kuiver.renderer.KuiverViewerConfig
import com.dk.kuiver.renderer.ViewportState
import com.dk.kuiver.util.calculatePositionBounds
import kotlin.math.min

/** Horizontal gap between layers, in dp. */
private const val LAYER_GAP = 80f

/** Vertical gap between the nodes of one layer, in dp. */
private const val NODE_GAP = 40f

/** Space left around the graph by the initial fit, in dp. */
private const val FIT_MARGIN = 24f

/**
 * A viewport animation request: [com.dk.kuiver.renderer.ViewerRenderer] animates
 * [KuiverViewerState.scale] and [KuiverViewerState.offset] to these values.
 */
data class PendingAnimation(val scale: Float, val offset: Offset)

/**
 * Holds the graph shown by [com.dk.kuiver.renderer.KuiverViewer], its layout and the viewport.
 *
 * The values the renderer reads are snapshot state, so Compose redraws when they change.
 *
 * @param kuiver The graph to show first.
 */
class KuiverViewerState(kuiver: Kuiver) {
    /** The graph as the caller gave it, with measured sizes once they are known. */
    var kuiver by mutableStateOf(kuiver)
        /**
         * Only updateKuiver replaces the graph, and it lays the new one out in the same step.
         */
        private set

    /** [kuiver] with every node placed by the layout. */
    var layoutedKuiver by mutableStateOf(layoutKuiver(kuiver))
        /**
         * The initializer lays out the constructor's graph, so a layout exists before the first
         * frame.
         */
        private set

    /** Zoom factor, applied about the centre of the view. */
    var scale by mutableFloatStateOf(1f)

    /** Translation of the graph in px, after scaling. */
    var offset by mutableStateOf(Offset.Zero)

    /** Set to animate the viewport there; set to null to stop the animation. */
    var pendingAnimation by mutableStateOf<PendingAnimation?>(null)

    /** True once the graph has been fitted into the view; it is shown from then on. */
    var hasFittedInitially by mutableStateOf(false)
        /**
         * Only fitInitially writes it, and only to true, so a later updateKuiver never fits again.
         */
        private set

    /** The config the viewer renders with; kept in sync by the renderer. */
    var config = KuiverViewerConfig()

    /** Called with the viewport after the initial fit and at the end of each gesture. */
    var onViewportChanged: ((ViewportState) -> Unit)? = null

    /** Width of the view in dp; with [canvasWidth] it gives the density. */
    var viewWidth: Dp = 0.dp
        set(value) {
            field = value
            // Each setter retries, so the fit happens on the first write that leaves width, height
            // and viewWidth all positive, whatever order they are set in.
            fitInitially()
        }

    /** Width of the view in px. */
    var canvasWidth = 0
        set(value) {
            field = value
            fitInitially()
        }

    /** Height of the view in px. */
    var canvasHeight = 0
        set(value) {
            field = value
            fitInitially()
        }

    /** Replaces the graph and lays it out again. */
    fun updateKuiver(kuiver: Kuiver) {
        this.kuiver = kuiver
        // The layout is redone from scratch, so positions depend only on the new graph.
        layoutedKuiver = layoutKuiver(kuiver)
        // The fit waits for a graph whose nodes all have dimensions, such as one built with
        // withMeasuredDimensions; once hasFittedInitially is true this call does nothing.
        fitInitially()
    }

    // Fits once, when the view size is known and every node has its real size. The graph is
    // already centred in the view, and the graphicsLayer scales about that centre, so only the
    // scale changes and the offset stays zero.
    private fun fitInitially() {
        val nodes = layoutedKuiver.nodes.values
        if (hasFittedInitially || nodes.isEmpty() || nodes.any { it.dimensions == null }) return
        if (canvasWidth <= 0 || canvasHeight <= 0 || viewWidth.value <= 0f) return
        // Pixels per dp; for example, 1600 px over 800 dp gives 2.
        val density = canvasWidth / viewWidth.value
        val bounds = calculatePositionBounds(nodes)
        // The margin covers both sides, in px: 2 × 24 × 2 = 96 at density 2.
        val margin = 2 * FIT_MARGIN * density
        // Example: a 1600×1200 px view at density 2 with 600×300 dp bounds gives min(1504/1200,
        // 1104/600) = min(1.25, 1.84) = 1.25.
        val fit = min((canvasWidth - margin) / (bounds.width * density), (canvasHeight - margin) / (bounds.height * density))
        // The limits come from whatever config holds at this moment; with the defaults, a small
        // graph zooms in at most 3×.
        scale = fit.coerceIn(config.minScale, config.maxScale)
        offset = Offset.Zero
        hasFittedInitially = true
    }
}

/**
 * Layered layout, left to right: a node's layer is its longest path from a node with no incoming
 * edge, ignoring the edges that close a cycle; the nodes of a layer stand one under the other.
 * Positions are node centres in dp.
 */
private fun layoutKuiver(kuiver: Kuiver): Kuiver {
    val nodes = kuiver.nodes
    // Self-loops and edges with a missing end are dropped, so they never affect layers and never
    // reach layer.getValue for an unknown id.
    val successors = kuiver.edges
        .filter { it.fromId != it.toId && it.fromId in nodes && it.toId in nodes }
        .groupBy({ it.fromId }, { it.toId })

    // Depth-first search from the sources first; an edge back to a node still on the stack closes
    // a cycle and is skipped. Finishing order reversed is a topological order of the rest.
    val onStack = mutableSetOf<String>()
    // done marks fully explored nodes, finished collects them in post-order, and kept holds only
    // the edges that do not close a cycle.
    val done = mutableSetOf<String>()
    val finished = mutableListOf<String>()
    val kept = mutableMapOf<String, MutableList<String>>()
    fun visit(id: String) {
        onStack += id
        for (next in successors[id].orEmpty()) {
            // A back edge, such as b→a while visiting a→b, would make longest-path layering loop
            // forever, so it is skipped.
            if (next in onStack) continue
            // Edges to nodes that are already done stay in kept, but those nodes are not visited
            // again.
            kept.getOrPut(id) { mutableListOf() } += next
            if (next !in done) visit(next)
        }
        onStack -= id
        done += id
        finished += id
    }
    // targets holds every node with an incoming edge (after filtering). Starting with the nodes
    // outside it makes sources the roots. Appending all keys catches cycles that no source
    // reaches, which are then entered at whichever member comes first in map order.
    val targets = successors.values.flatten().toSet()
    (nodes.keys.filter { it !in targets } + nodes.keys).forEach { if (it !in done) visit(it) }

    // Every node starts at layer 0, so isolated nodes and sources stay in the first column.
    val layer = nodes.keys.associateWithTo(mutableMapOf()) { 0 }
    // Reversed post-order visits each node after all its kept predecessors, so the max gives the
    // longest path. For the example graph the order is start, parse, render, router, store, done,
    // and the layers are 0, 1, 2, 1, 2, 3.
    for (id in finished.asReversed()) {
        for (next in kept[id].orEmpty()) layer[next] = maxOf(layer.getValue(next), layer.getValue(id) + 1)
    }

    val placed = mutableMapOf<String, Offset>()
    // x of the current column's left edge, in dp.
    var left = 0f
    // Sorting puts columns in layer order; within a column, nodes keep the map's order.
    nodes.values.groupBy { layer.getValue(it.id) }.toSortedMap().values.forEach { column ->
        val width = column.maxOf { it.size.width.value }
        // The stack starts half its height above 0. Example: parse (60, the default) and router
        // (70) with one 40 gap total 170, so top = -85, parse's centre y is -55 and router's is
        // 50. There is no Float sumOf, hence the Double round trip.
        var top = -(column.sumOf { it.size.height.value.toDouble() }.toFloat() + NODE_GAP * (column.size - 1)) / 2f
        for (node in column) {
            // Every node is centred on its column's axis; with the widest node at 140 dp, the
            // second column's centre is x = 190 + 70 = 260.
            placed[node.id] = Offset(left + width / 2f, top + node.size.height.value / 2f)
            top += node.size.height.value + NODE_GAP
        }
        // Example: the first column is 110 wide, so the next one starts at 110 + 80 = 190.
        left += width + LAYER_GAP
    }
    // Every node fell into some column, so getValue finds it; the edges are copied unchanged.
    return kuiver.copy(nodes = nodes.mapValues { (id, node) -> node.copy(position = placed.getValue(id)) })
}
