/*
 * Exercises the graph viewer end to end under a Compose UI test. Each test builds a Kuiver graph,
 * wraps it in a KuiverViewerState and renders it in a 400 dp box, through show or by calling
 * ViewerRenderer or RenderDebugBounds directly. It then compares state fields such as scale,
 * offset, hasFittedInitially and layoutedKuiver with on-screen bounds read from semantics nodes.
 * Node boxes are tagged with their ids, which is how box finds them. Timing tests switch off
 * mainClock.autoAdvance and step the clock by hand, so they can sample an animation partway, then
 * switch it back on before waitForIdle.
 */
package com.dk.kuiver

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.unit.dp
import com.dk.kuiver.model.Kuiver
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.model.NodeDimensions
import com.dk.kuiver.renderer.AnchorPositionRegistry
import com.dk.kuiver.renderer.KuiverViewer
import com.dk.kuiver.renderer.KuiverViewerConfig
import com.dk.kuiver.renderer.RenderDebugBounds
import com.dk.kuiver.renderer.ViewerRenderer
import com.dk.kuiver.renderer.ViewportState
import com.dk.kuiver.ui.DefaultEdge
import com.dk.kuiver.ui.EdgePath
import com.dk.kuiver.ui.EdgePathFactory
import com.dk.kuiver.ui.KuiverAnchor
import com.dk.kuiver.ui.LabelPlacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs
import kotlin.math.exp

@OptIn(ExperimentalTestApi::class)
class KuiverViewerTest {
    /**
     * With a width the node gets fixed dimensions of width × 30 dp, so node("a", 80) is 80 × 30.
     * Without one, dimensions stay null and the viewer must measure the node.
     */
    private fun node(id: String, width: Int? = null) = KuiverNode(id, width?.let { NodeDimensions(it.dp, 30.dp) })

    /**
     * Nodes are keyed by id through associateBy, so with a duplicate id the last node wins.
     */
    private fun graph(vararg nodes: KuiverNode, edges: List<KuiverEdge> = emptyList()) = Kuiver(nodes.associateBy { it.id }, edges)

    // Every node is a 50 × 30 dp box tagged with its id, unless its dimensions say otherwise.
    private val testNode: @Composable (KuiverNode) -> Unit = { Box(Modifier.size(50.dp, 30.dp).testTag(it.id)) }

    /**
     * The viewer fills the 400 dp box, and later tests take the viewport as 400 × 400 pixels.
     */
    private fun ComposeUiTest.show(
        state: KuiverViewerState,
        config: KuiverViewerConfig = KuiverViewerConfig(),
        nodeContent: @Composable (KuiverNode) -> Unit = testNode,
        edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit = { _, _, _ -> },
    ) {
        setContent { Box(Modifier.size(400.dp)) { KuiverViewer(state, config = config, nodeContent = nodeContent, edgeContent = edgeContent) } }
        waitForIdle()
    }

    /**
     * Returns the bounds in root pixels of the single node carrying the tag; fetchSemanticsNode
     * fails if there is none or more than one.
     */
    private fun ComposeUiTest.box(tag: String): Rect = onNodeWithTag(tag).fetchSemanticsNode().boundsInRoot

    /**
     * Compares by straight-line distance, so a tolerance of 1 allows an error of 0.6 on x together
     * with 0.8 on y.
     */
    private fun assertNear(expected: Offset, actual: Offset, tolerance: Float = 1f) =
        assertTrue("$actual is not near $expected", (expected - actual).getDistance() <= tolerance)

    @Test
    fun showsTheGraphMeasuredLaidOutWithoutOverlapAndFitted() = runComposeUiTest {
        // A diamond: b and c sit between a and d, so they share a layer and must not overlap.
        val edges = listOf(KuiverEdge("a", "b"), KuiverEdge("a", "c"), KuiverEdge("b", "d"), KuiverEdge("c", "d"))
        // Only a has fixed dimensions; b, c and d start with null dimensions and wait for
        // measurement.
        val state = KuiverViewerState(graph(node("a", 80), node("b"), node("c"), node("d"), edges = edges))
        show(state)
        // Measured sizes wait for the font delay, and the fit for them
        assertEquals(null, state.kuiver.nodes.getValue("b").dimensions)
        assertFalse(state.hasFittedInitially)
        // Stepping past the configured font delay releases the measurement, and after it the fit.
        mainClock.advanceTimeBy(KuiverViewerConfig().fontLoadingDelayMs)
        waitForIdle()

        assertTrue(state.hasFittedInitially)
        assertEquals(NodeDimensions(50.dp, 30.dp), state.layoutedKuiver.nodes.getValue("b").dimensions)
        val boxes = listOf("a", "b", "c", "d").map { box(it) }
        val view = Rect(0f, 0f, 400f, 400f)
        // A box lies fully inside the view exactly when it equals its intersection with the view.
        boxes.forEach { assertEquals(it, it.intersect(view)) }
        // Each unordered pair is checked once.
        for (i in boxes.indices) for (j in i + 1 until boxes.size) assertFalse(boxes[i].overlaps(boxes[j]))
    }

    @Test
    fun measuredSizesAreAppliedWithoutAFontDelay() = runComposeUiTest {
        val state = KuiverViewerState(graph(node("a"), node("b"), edges = listOf(KuiverEdge("a", "b"))))
        // With a delay of 0, measurement and fit complete in the first idle pass, with no clock
        // advance.
        show(state, KuiverViewerConfig(fontLoadingDelayMs = 0))
        assertEquals(NodeDimensions(50.dp, 30.dp), state.kuiver.nodes.getValue("a").dimensions)
        assertTrue(state.hasFittedInitially)
    }

    @Test
    fun layoutPutsEachNodeOnItsLongestPathAndIgnoresCycles() {
        // c → a and c → c close cycles. a → b → c is longer than a → c, so c must land after b.
        val edges = listOf(KuiverEdge("a", "b"), KuiverEdge("b", "c"), KuiverEdge("a", "c"), KuiverEdge("c", "a"), KuiverEdge("c", "c"))
        // The layout is read without composing anything, so layoutedKuiver is available from the
        // state alone.
        val nodes = KuiverViewerState(graph(node("a"), node("b"), node("c"), edges = edges)).layoutedKuiver.nodes
        val x = nodes.mapValues { it.value.position.x }
        assertTrue(x.getValue("a") < x.getValue("b") && x.getValue("b") < x.getValue("c"))
    }

    @Test
    fun updateKuiverMovesKeptNodesAndDropsAnchorsOfRemovedNodes() = runComposeUiTest {
        // The registry is passed in directly so the test can read which node ids still hold anchor
        // positions.
        val registry = AnchorPositionRegistry()
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        // A linear 1000 ms move puts a node roughly halfway at 500 ms.
        val config = KuiverViewerConfig(nodeAnimationSpec = tween(1000, easing = LinearEasing))
        setContent {
            Box(Modifier.size(400.dp)) {
                ViewerRenderer(state, config = config, anchorRegistry = registry, nodeContent = { node ->
                    Box(Modifier.size(50.dp, 30.dp).testTag(node.id)) { KuiverAnchor(anchorId = "port", nodeId = node.id) }
                }, edgeContent = { _, _, _ -> })
            }
        }
        waitForIdle()
        assertTrue("b" in registry.anchorPositions)
        val before = box("a").left

        // Without auto advance the clock moves only when told to, so the frame at 500 ms can be
        // sampled.
        mainClock.autoAdvance = false
        // b is dropped and the new edge c → a puts a after c, so a must move right.
        runOnIdle { state.updateKuiver(graph(node("a", 50), node("c", 50), edges = listOf(KuiverEdge("c", "a")))) }
        mainClock.advanceTimeBy(500)
        val halfway = box("a").left
        mainClock.autoAdvance = true
        waitForIdle()
        val after = box("a").left

        // a ends more than one node width (50 px) to the right of where it started.
        assertTrue(after > before + 50f)
        assertTrue(halfway > before && halfway < after)
        // Removing node b must also remove its anchor from the registry.
        assertFalse("b" in registry.anchorPositions)
    }

    @Test
    fun dragPansOnlyWhenZoomedInAndPinchZoomsAroundTheFingers() = runComposeUiTest {
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        // Fitted at scale 1, where a drag must not pan
        show(state, KuiverViewerConfig(maxScale = 1f))
        onRoot().performTouchInput { swipe(Offset(100f, 100f), Offset(200f, 150f)) }
        waitForIdle()
        // At that scale the drag must leave the offset at zero.
        assertEquals(Offset.Zero, state.offset)

        // A pinch far past the limit: the scale stops at 3 and node a stays under the fingers
        val center = box("a").center
        onRoot().performTouchInput {
            // The fingers start 20 px apart and end 300 px apart, a 15× spread, far past the scale
            // of 3 asserted next.
            pinch(center - Offset(0f, 10f), center - Offset(0f, 150f), center + Offset(0f, 10f), center + Offset(0f, 150f))
        }
        waitForIdle()
        assertEquals(3f, state.scale)
        // The pinch is centred on a, so a's centre may drift by no more than 2 px.
        assertNear(center, box("a").center, 2f)

        val zoomedOffset = state.offset
        // Fast, so each move passes the touch slop
        onRoot().performTouchInput { swipe(Offset(100f, 100f), Offset(200f, 150f), durationMillis = 50) }
        waitForIdle()
        // Panned along the drag, once, by the distance past the touch slop
        val pan = state.offset - zoomedOffset
        // The drag is (100, 50). The slop should shave some distance off, leaving a pan x between
        // 50 and 100, and the pan must keep the drag's 2 : 1 direction, so x ≈ 2y.
        assertTrue("$pan", pan.x > 50f && pan.x < 100f && abs(pan.x - 2 * pan.y) < 1f)
    }

    @Test
    fun wheelZoomsAroundTheCursorOrPansAndStopsAViewportAnimation() = runComposeUiTest {
        // The zoomConditionDesktop lambda reads zoom, so flipping this variable switches the wheel
        // between zooming and panning.
        var zoom = true
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        // A 10 s scale animation is long enough to be interrupted partway.
        show(state, KuiverViewerConfig(zoomConditionDesktop = { zoom }, scaleAnimationSpec = tween(10_000)))
        val center = box("a").center
        val scale = state.scale
        // Separate inputs: the handler drops events that arrive before it awaits the next one
        onRoot().performMouseInput { moveTo(center) }
        waitForIdle()
        onRoot().performMouseInput { scroll(-2f) }
        waitForIdle()
        // A scroll of −2 is expected to multiply the scale by e^0.1, about 1.105, while a stays
        // under the cursor.
        assertEquals(scale * exp(0.1f), state.scale, 1e-4f)
        assertNear(center, box("a").center)

        zoom = false
        val offset = state.offset
        onRoot().performMouseInput { scroll(2f) }
        waitForIdle()
        // With zooming off, a scroll of 2 must move the offset 100 px up and leave the scale
        // alone.
        assertNear(offset - Offset(0f, 100f), state.offset, 0.01f)

        mainClock.autoAdvance = false
        // Starts a 10 s animation toward scale 0.5 and lets one tenth of it run.
        runOnIdle { state.pendingAnimation = PendingAnimation(0.5f, Offset.Zero) }
        mainClock.advanceTimeBy(1000)
        // A wheel event during the animation must stop it where it is.
        onRoot().performMouseInput { scroll(1f) }
        mainClock.advanceTimeBy(100)
        val stopped = state.scale
        mainClock.advanceTimeBy(20_000)
        assertEquals(stopped, state.scale)
        // Frozen above 0.6, so the animation never reached its 0.5 target.
        assertTrue(stopped > 0.6f)
    }

    @Test
    fun pendingAnimationMovesTheViewportThereAndNullStopsIt() = runComposeUiTest {
        val state = KuiverViewerState(graph(node("a", 50)))
        show(state, KuiverViewerConfig(scaleAnimationSpec = tween(1000, easing = LinearEasing)))
        // A pending animation must carry scale and offset all the way to its target.
        runOnIdle { state.pendingAnimation = PendingAnimation(2f, Offset(30f, -20f)) }
        waitForIdle()
        assertEquals(2f, state.scale)
        assertEquals(Offset(30f, -20f), state.offset)

        mainClock.autoAdvance = false
        runOnIdle { state.pendingAnimation = PendingAnimation(0.5f, Offset.Zero) }
        mainClock.advanceTimeBy(500)
        // Clearing the pending animation halfway through a linear 1 s run must freeze the scale
        // between the two ends, near 1.25.
        runOnIdle { state.pendingAnimation = null }
        mainClock.advanceTimeBy(2000)
        assertTrue(state.scale > 0.6f && state.scale < 1.9f)
    }

    @Test
    fun reportsTheViewportAfterTheFitAndAfterADrag() = runComposeUiTest {
        val reports = mutableListOf<ViewportState>()
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        state.onViewportChanged = { reports += it }
        show(state)
        // The fit must report exactly once, with offset zero and the 400 × 400 viewport.
        assertEquals(listOf(ViewportState(state.scale, 0f, 0f, 400, 400)), reports)

        // At scale 2 a drag pans, unlike at the fitted scale.
        runOnIdle { state.scale = 2f }
        onRoot().performTouchInput { swipe(Offset(100f, 100f), Offset(200f, 150f)) }
        waitForIdle()
        // The latest report must match the offset the drag left behind.
        assertEquals(ViewportState(2f, state.offset.x, state.offset.y, 400, 400), reports.last())
        assertTrue(state.offset != Offset.Zero)
    }

    @Test
    fun edgesEndAtAnchorsAtNamedSidesOrAtTheFacingSide() = runComposeUiTest {
        val toPort = KuiverEdge("a", "b", toAnchor = "in")
        val fromLeft = KuiverEdge("a", "c", fromAnchor = "left")
        val loop = KuiverEdge("a", "a")
        val ends = mutableMapOf<KuiverEdge, Pair<Offset, Offset>>()
        // Each node gets a fixed 40 × 30 dp box.
        val state = KuiverViewerState(graph(node("a", 40), node("b", 40), node("c", 40), edges = listOf(toPort, fromLeft, loop)))
        // Scale 1, so the edge points and the node boxes share one coordinate system
        show(state, KuiverViewerConfig(maxScale = 1f), nodeContent = { node ->
            Box(Modifier.size(50.dp, 30.dp).testTag(node.id)) {
                // Only b has an anchor: a 10 px square in its bottom-end corner.
                if (node.id == "b") KuiverAnchor(Modifier.align(Alignment.BottomEnd).size(10.dp), anchorId = "in", nodeId = "b")
            }
        }, edgeContent = { edge, from, to -> ends[edge] = from to to })

        val a = box("a")
        val b = box("b")
        val c = box("c")
        // a has no anchor, so toPort starts at the middle of a's right side, facing b.
        assertNear(a.centerRight, ends.getValue(toPort).first)
        // The anchor's centre is expected at (35, 25) from b's top left. That is the middle of a
        // 10 px square in the bottom-end corner of a box 40 px wide and 30 high.
        assertNear(b.topLeft + Offset(35f, 25f), ends.getValue(toPort).second)
        // Here the named anchor "left" picks a's left side.
        assertNear(a.centerLeft, ends.getValue(fromLeft).first)
        assertNear(c.centerLeft, ends.getValue(fromLeft).second)
        // A self-loop leaves from a's right side and comes back into its top centre.
        assertNear(a.centerRight, ends.getValue(loop).first)
        assertNear(a.topCenter, ends.getValue(loop).second)
    }

    @Test
    fun defaultEdgeDrawsTheLineAnArrowheadAndAPlacedLabel() = runComposeUiTest {
        var drawn: EdgePath? = null
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        // Scale 1, so the edge points and the captured image share one coordinate system
        show(state, KuiverViewerConfig(maxScale = 1f), edgeContent = { _, from, to ->
            val path = EdgePathFactory.createStraightPath(from, to)
            drawn = path
            DefaultEdge(path, color = Color.Red, label = "lbl", labelPlacement = LabelPlacement.START)
        })

        val path = drawn!!
        // A label placed at START is expected a quarter of the way from start to pathEnd, within
        // 1.5 px.
        assertNear(path.start + (path.pathEnd - path.start) * 0.25f, onNodeWithText("lbl").fetchSemanticsNode().boundsInRoot.center, 1.5f)
        // Beside the line's axis, 20 px before the end, only the arrowhead is drawn, fully opaque
        val direction = (path.end - path.start) / (path.end - path.start).getDistance()
        // The probe sits 20 px back from the tip and 5 px to the side of the axis. Only the
        // arrowhead covers that point, not the line's stroke.
        val probe = path.end - direction * 20f + Offset(-direction.y, direction.x) * 5f
        val pixel = onRoot().captureToImage().toPixelMap()[probe.x.toInt(), probe.y.toInt()]
        // The arrowhead pixel must be pure red.
        assertTrue("$pixel", pixel.red > 0.9f && pixel.green < 0.1f && pixel.blue < 0.1f)
    }

    @Test
    fun debugBoundsOutlineEachNodesLaidOutBox() = runComposeUiTest {
        val state = KuiverViewerState(graph(node("a", 50), node("b", 50), edges = listOf(KuiverEdge("a", "b"))))
        show(state, KuiverViewerConfig(showDebugBounds = true))
        val a = box("a")
        // The pixel on a's left edge at mid-height must be exactly the debug outline colour.
        val pixel = onRoot().captureToImage().toPixelMap()[a.left.toInt(), a.center.y.toInt()]
        assertEquals(Color(0xFFE91E63), pixel)
    }

    @Test
    fun debugBoundsCallBackForEachOutlineAndItsRemoval() = runComposeUiTest {
        // The layout is held in mutable state, so replacing it recomposes RenderDebugBounds.
        var kuiver by mutableStateOf(KuiverViewerState(graph(node("a", 50), node("b", 50))).layoutedKuiver)
        val drawn = mutableMapOf<String, Rect>()
        var graphBox: Rect? = null
        val removed = mutableListOf<String>()
        setContent {
            // The three callbacks record each node's outline box, the box around the whole graph,
            // and the ids whose outlines go away.
            RenderDebugBounds(kuiver, 0.dp, 0.dp, 0f, 0f, true, { id, box -> drawn[id] = box }, { graphBox = it }, { removed += it })
        }
        waitForIdle()
        assertEquals(setOf("a", "b"), drawn.keys)
        // The graph box must run from a's top left to b's bottom right.
        assertEquals(Rect(drawn.getValue("a").topLeft, drawn.getValue("b").bottomRight), graphBox)

        kuiver = kuiver.copy(nodes = kuiver.nodes - "b")
        waitForIdle()
        // Dropping b must report b's removal exactly once.
        assertEquals(listOf("b"), removed)
    }
}
