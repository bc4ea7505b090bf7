/*
 * Opens a desktop window that shows a six-node graph. The graph is built once and wrapped in a
 * KuiverViewerState that survives recomposition, then handed to KuiverViewer along with two
 * composables. ExampleNode draws each node as a rounded box, and the router node also gets two
 * anchor dots. The edge lambda picks a path shape from each edge's ends and anchors, picks a label
 * from its target, and draws both with DefaultEdge.
 */
package com.dk.kuiver.example

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.NodeDimensions
import com.dk.kuiver.renderer.KuiverViewer
import com.dk.kuiver.ui.DefaultEdge
import com.dk.kuiver.ui.EdgePathFactory
import com.dk.kuiver.ui.KuiverAnchor
import com.dk.kuiver.ui.LabelPlacement
import com.dk.kuiver.ui.RightAngleRouting

/**
 * A window showing a small graph. Ctrl + wheel zooms, the wheel pans, dragging pans when zoomed in.
 */
fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Kuiver example") {
        // remember keeps one state, with its layout and viewport, across recompositions; without
        // it each recomposition would lay the graph out again and reset zoom and pan.
        val state = remember { KuiverViewerState(exampleGraph()) }
        // Edges into router get the label "request" and edges into render get "tokens"; every
        // other edge has no label.
        KuiverViewer(
            state = state,
            modifier = Modifier.background(Color(0xFFF5F5F5)),
            nodeContent = { node -> ExampleNode(node) },
            edgeContent = { edge, from, to ->
                val path = when {
                    // The self-loop test comes first, so parse→parse becomes a loop rather than
                    // taking the "parse" right-angle branch below.
                    edge.fromId == edge.toId -> EdgePathFactory.createSelfLoopPath(from, to)
                    // Only router→store takes this branch.
                    edge.fromId == "router" -> EdgePathFactory.createCurvedPath(from, to)
                    // Of the edges leaving parse, only parse→render reaches this branch.
                    edge.fromId == "parse" ->
                        EdgePathFactory.createRightAnglePath(from, to, RightAngleRouting.HORIZONTAL_VERTICAL_HORIZONTAL)
                    // Only render→done names this anchor; start→router, start→parse and store→done
                    // fall through to a straight line.
                    edge.toAnchor == "bottom" -> EdgePathFactory.createRightAnglePath(from, to, RightAngleRouting.HORIZONTAL_FIRST)
                    else -> EdgePathFactory.createStraightPath(from, to)
                }
                val label = when (edge.toId) {
                    "router" -> "request"
                    "render" -> "tokens"
                    else -> null
                }
                DefaultEdge(path, color = Color(0xFF37474F), label = label, labelPlacement = LabelPlacement.CENTER)
            },
        )
    }
}

// Some nodes carry their size, the others are measured by the viewer.
private fun exampleGraph() = Kuiver(
    nodes = listOf(
        KuiverNode("start", NodeDimensions(110.dp, 50.dp)),
        KuiverNode("parse"),
        KuiverNode("router", NodeDimensions(140.dp, 70.dp)),
        KuiverNode("store"),
        KuiverNode("render"),
        KuiverNode("done", NodeDimensions(110.dp, 50.dp)),
    ).associateBy { it.id },
    edges = listOf(
        KuiverEdge("start", "router", toAnchor = "in"),
        KuiverEdge("router", "store", fromAnchor = "out"),
        KuiverEdge("start", "parse"),
        KuiverEdge("parse", "parse"),
        KuiverEdge("parse", "render"),
        KuiverEdge("store", "done"),
        KuiverEdge("render", "done", toAnchor = "bottom"),
    ),
)

/**
 * Draws one node, filling the box the viewer measures it into. A node that has dimensions gets
 * exactly that size; an unmeasured one gets unbounded constraints, so it wraps the padded text.
 */
@Composable
private fun ExampleNode(node: KuiverNode) {
    // The background and the border share one shape, so the outline follows the rounded corners.
    val shape = RoundedCornerShape(8.dp)
    Box(
        Modifier.fillMaxSize().background(Color(0xFFBBDEFB), shape).border(2.dp, Color(0xFF1565C0), shape),
        contentAlignment = Alignment.Center,
    ) {
        // For the unmeasured nodes (parse, store, render) this padding and the text decide the
        // node's size.
        BasicText(
            node.id,
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            style = TextStyle(color = Color(0xFF0D47A1), fontSize = 16.sp),
        )
        // The other nodes register no anchors, so their edges end at a side of the box.
        if (node.id == "router") {
            // Input and output ports; edges naming "in" and "out" end at their centres.
            for ((anchorId, alignment) in listOf("in" to Alignment.CenterStart, "out" to Alignment.CenterEnd)) {
                // The anchor id must match the edge's fromAnchor or toAnchor; with any other id,
                // RenderEdge falls back to a named side or to the side facing the other node.
                KuiverAnchor(
                    modifier = Modifier.align(alignment).size(12.dp).background(Color(0xFFFF6F00), CircleShape),
                    anchorId = anchorId,
                    nodeId = node.id,
                )
            }
        }
    }
}
