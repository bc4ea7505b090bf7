package com.dk.kuiver.renderer

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateCentroidSize
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity

import com.dk.kuiver.KuiverViewerState
import com.dk.kuiver.model.KuiverEdge
import com.dk.kuiver.model.KuiverNode
import com.dk.kuiver.util.calculatePositionBounds

import kotlin.math.abs

/**
 * Main entry point for rendering graph visualizations using Compose primitives.
 *
 * This composable takes a Kuiver model and renders it with interactivity (pan, zoom).
 *
 * Node dimensions that are still missing are measured on render and then applied to the kuiver.
 *
 * @param state The KuiverViewerState to handle pan/zoom/offset behavior
 * @param modifier Modifier for the viewer container
 * @param config Configuration for viewer behavior and animations
 * @param nodeContent Composable function to render each node's content
 * @param edgeContent Composable function to render each edge: (edge, sourcePos, targetPos) -> Unit
 */
@Composable
fun KuiverViewer(
    state: KuiverViewerState,
    modifier: Modifier = Modifier,
    config: KuiverViewerConfig = KuiverViewerConfig(),
    nodeContent: @Composable (KuiverNode) -> Unit,
    edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit,
) {
    // Anchor position registry for fixed edge rendering
    val anchorRegistry = remember { AnchorPositionRegistry() }

    // Check once per kuiver whether any node still lacks measured dimensions
    val kuiver = state.kuiver
    // Keyed on the kuiver instance. After updateKuiver stores measured dimensions, this turns
    // false and the measure/apply cycle stops.
    val needsMeasurement =
        remember(kuiver) {
            state.kuiver.nodes.values.any { it.dimensions == null }
        }

    // Track if we've already done initial measurement delay
    val hasInitialMeasurementCompleted = remember { mutableStateOf(false) }

    // Measurement runs during composition on every recomposition while any node lacks dimensions.
    if (needsMeasurement) {
        // Measure this kuiver; the map is filled in this frame's measure pass
        val measured = measureNodes(state.kuiver, anchorRegistry, nodeContent)

        // Keyed on the kuiver. If a newer kuiver arrives before the delay ends, this run is
        // cancelled and the new run applies its own measurements. Also keyed on the number of
        // sizes, as the map is filled in the later measure pass: a run that read it empty is
        // replaced by one that reads the sizes.
        LaunchedEffect(state.kuiver, measured.size) {
            // On first measurement, wait for fonts to load before applying the dimensions
            if (!hasInitialMeasurementCompleted.value && config.fontLoadingDelayMs > 0) {
                kotlinx.coroutines.delay(config.fontLoadingDelayMs)
                // The flag is set only after the delay finishes, so the font wait happens once per
                // viewer. A run cancelled mid-delay leaves it false, and the next run waits again.
                hasInitialMeasurementCompleted.value = true
            }

            // Update kuiver with measured dimensions
            val updatedKuiver = state.kuiver.withMeasuredDimensions(measured)
            // Replacing the kuiver recomposes KuiverViewer, which re-evaluates needsMeasurement.
            state.updateKuiver(updatedKuiver)
        }
    }

    // Render with whatever kuiver state we have (measured or placeholder)
    ViewerRenderer(state, modifier, config, anchorRegistry, nodeContent, edgeContent)
}

/**
 * Renders the graph with nodes and edges.
 */
@Composable
fun ViewerRenderer(
    state: KuiverViewerState,
    modifier: Modifier = Modifier,
    config: KuiverViewerConfig = KuiverViewerConfig(),
    anchorRegistry: AnchorPositionRegistry,
    nodeContent: @Composable (KuiverNode) -> Unit,
    edgeContent: @Composable (KuiverEdge, Offset, Offset) -> Unit,
) {
    // Density is captured here for the px-to-dp conversion in onSizeChanged.
    val currentDensity = LocalDensity.current

    // Animation progress for pending transforms
    val animationProgress = remember { Animatable(1f) }

    // Keep state config in sync with the current rendering config
    SideEffect {
        // SideEffect runs only after a successful composition, so state.config never holds a
        // config from a discarded composition.
        state.config = config
    }

    // Watch for pending transform animations
    val pendingAnimation = state.pendingAnimation
    LaunchedEffect(pendingAnimation) {
        // Re-read the state here instead of using the captured key. A cleared request (null)
        // starts no animation.
        val request = state.pendingAnimation ?: return@LaunchedEffect

        // Capture starting values for interpolation
        val startScale = state.scale
        // Start values are read when the request arrives, so an interrupted animation continues
        // from the current viewport. Example: scale 1 → request 2 gives 1.5 at progress 0.5.
        val startOffset = state.offset

        // Reset animation progress
        animationProgress.snapTo(0f)

        // Animate from 0 to 1
        animationProgress.animateTo(
            targetValue = 1f,
            animationSpec = config.scaleAnimationSpec,
        ) {
            // Interpolate scale
            state.scale = startScale + (request.scale - startScale) * value

            // Interpolate offset
            val newOffsetX = startOffset.x + (request.offset.x - startOffset.x) * value
            val newOffsetY = startOffset.y + (request.offset.y - startOffset.y) * value
            state.offset = Offset(newOffsetX, newOffsetY)
        }
    }

    // Clean up anchor positions when nodes are removed
    val currentNodeIds = state.layoutedKuiver.nodes.keys
    // Keyed on the node id set. The body reads the latest ids, so anchors are dropped only for
    // nodes gone at launch time.
    LaunchedEffect(currentNodeIds) {
        val latestNodeIds = state.layoutedKuiver.nodes.keys
        val anchorNodeIds: Set<String> = anchorRegistry.anchorPositions.keys
        anchorNodeIds.forEach { nodeId ->
            if (!latestNodeIds.contains(nodeId)) {
                anchorRegistry.clearNode(nodeId)
            }
        }
    }

    BoxWithConstraints(modifier.fillMaxSize()) {
        // Viewport center is in dp and is used with the graph center to place content in the
        // middle.
        val centerX = maxWidth / 2
        val centerY = maxHeight / 2
        val layoutedKuiver = state.layoutedKuiver

        // Calculate the center point of all nodes for centering
        val positionBounds = remember(layoutedKuiver.nodes) { calculatePositionBounds(layoutedKuiver.nodes.values) }
        val graphCenterX = positionBounds.centerX
        val graphCenterY = positionBounds.centerY

        // An empty graph counts as ready. Otherwise alpha would stay 0, because no fit ever
        // happens.
        val isContentReady = state.hasFittedInitially || layoutedKuiver.nodes.isEmpty()
        // Mark initial animation as skipped once the first snap frame has been applied
        val didInitialSnap = remember { mutableStateOf(state.hasFittedInitially) }
        LaunchedEffect(state.hasFittedInitially) {
            if (state.hasFittedInitially) {
                // Wait for the next frame before marking the initial snap as done
                withFrameNanos { }
                didInitialSnap.value = true

                // Report initial viewport state to parent
                // This captures scale/offset/canvas size after initial layout + draw
                state.onViewportChanged?.invoke(
                    ViewportState(
                        scale = state.scale,
                        offsetX = state.offset.x,
                        offsetY = state.offset.y,
                        canvasWidth = state.canvasWidth,
                        canvasHeight = state.canvasHeight,
                    ),
                )
            }
        }
        // For the very first frame, disable per-child animations to prevent quick fade edges/nodes
        val animateInitialPlacement = config.animateInitialPlacement
        // True only before the first snapped frame, and only when initial placement animation is
        // disabled.
        val skipChildrenAnimations = !didInitialSnap.value && !animateInitialPlacement

        // Spec for optional container fade-in
        val effectiveEnterSpec = config.enterAnimationSpec ?: snap<Float>()

        // Control whether to fade in container or snap to visible
        val graphAlpha by animateFloatAsState(
            targetValue = if (isContentReady) 1f else 0f,
            animationSpec = effectiveEnterSpec,
            label = "graph_content_enter_anim",
        )

        val viewerGestureModifier =
            Modifier
                .fillMaxSize()
                .clipToBounds()
                .graphicsLayer {
                    // Alpha stays 0 until the content is ready, which hides the unfitted layout.
                    alpha = graphAlpha
                }.onSizeChanged { size ->
                    state.viewWidth = with(currentDensity) { size.width.toDp() }
                    // Canvas size is stored in pixels, while viewWidth above is in dp.
                    state.canvasWidth = size.width
                    state.canvasHeight = size.height
                }.then(
                    // Drag gesture detector
                    Modifier.pointerInput(state) {
                        detectDragGestures(
                            onDrag = { _, dragAmount ->
                                // Allow panning during animation for smooth interruption
                                // Cancel any running animation when user starts dragging
                                if (state.pendingAnimation != null) {
                                    // Clearing pendingAnimation changes the key of the animation
                                    // LaunchedEffect, which cancels the running interpolation so
                                    // the pinch wins.
                                    state.pendingAnimation = null
                                }
                                if (state.scale > 1f) {
                                    state.offset += dragAmount
                                }
                            },
                            onDragEnd = {
                                // Update view state with final offset after drag completes
                                state.onViewportChanged?.invoke(
                                    ViewportState(
                                        scale = state.scale,
                                        offsetX = state.offset.x,
                                        offsetY = state.offset.y,
                                        canvasWidth = state.canvasWidth,
                                        canvasHeight = state.canvasHeight,
                                    ),
                                )
                            },
                            onDragCancel = {
                                // Update view state for cancelled drag as well
                                state.onViewportChanged?.invoke(
                                    ViewportState(
                                        scale = state.scale,
                                        offsetX = state.offset.x,
                                        offsetY = state.offset.y,
                                        canvasWidth = state.canvasWidth,
                                        canvasHeight = state.canvasHeight,
                                    ),
                                )
                            },
                        )
                    },
                ).pointerInput(state) {
                    // Use custom gesture detector that only consumes on zoom/pan
                    // This allows taps to pass through to child nodes
                    awaitEachGesture {
                        // zoom accumulates only until the slop is crossed. After that, each event
                        // applies its own zoomChange directly.
                        var zoom = 1f
                        var pastTouchSlop = false
                        // Set by the first pinch, whose consumed events cancel detectDragGestures
                        // for the rest of the gesture. Until then that detector pans.
                        var pinched = false
                        val touchSlop = viewConfiguration.touchSlop

                        // One iteration runs per pointer event. The gesture ends once no pointer
                        // is still pressed, and the viewport is then reported once.
                        do {
                            val event = awaitPointerEvent()
                            val zoomChange = event.calculateZoom()
                            val panChange = event.calculatePan()

                            if (!pastTouchSlop) {
                                zoom *= zoomChange
                                // Pinch travel is the accumulated zoom times the finger spread.
                                // For example, zoom 1.1 at centroid size 200 gives 20 px, which
                                // passes the slop even if the fingers barely pan.
                                val centroidSizeChange = (zoom - 1f) * event.calculateCentroidSize()
                                if (abs(panChange.x) > touchSlop ||
                                    abs(panChange.y) > touchSlop ||
                                    abs(centroidSizeChange) > touchSlop
                                ) {
                                    pastTouchSlop = true
                                }
                            }

                            if (pastTouchSlop) {
                                // Measured from the centre of the view, about which the
                                // graphicsLayer scales, as the wheel handler does.
                                val centroid = event.calculateCentroid() - Offset(size.width / 2f, size.height / 2f)
                                // Exactly 1f means no pinch in this event, so only the pan branch
                                // below can run.
                                if (zoomChange != 1f) {
                                    // Only consume events when zooming/pinching
                                    event.changes.forEach { it.consume() }
                                    pinched = true
                                    state.pendingAnimation = null
                                    // Compute old and new zoomed points
                                    val oldPoint = (centroid - state.offset) / state.scale
                                    // Clamp scale to 0.1–3 before computing newPoint, so the
                                    // offset correction uses the scale actually applied. Example:
                                    // centroid 100 px right of the view centre, offset 0, scale 1,
                                    // zoomChange 2 gives oldPoint 100, scale 2, newPoint 50, and
                                    // offset += (50 − 100) × 2 = −100.
                                    state.scale = (state.scale * zoomChange).coerceIn(0.1f, 3f)
                                    val newPoint = (centroid - state.offset) / state.scale
                                    // Adjust offset so newPoint stays at centroid
                                    state.offset = state.offset + (newPoint - oldPoint) * state.scale
                                }
                                // Allow panning during animation for smooth interruption
                                // Only pan the content if zoomed in (scale > 1.0), and only
                                // once the drag detector no longer does, so a move pans once.
                                if (pinched && state.scale > 1f) {
                                    // panChange is in screen pixels and is added to the offset
                                    // without dividing by scale.
                                    state.offset += panChange
                                }
                                // Note: We intentionally don't consume events here
                                // to allow child composables (nodes) to handle their own touches
                            }
                        } while (event.changes.any { it.pressed })

                        // Update view state after zoom/pan gesture completes
                        // This ensures we capture the final state after pinch-zoom
                        state.onViewportChanged?.invoke(
                            ViewportState(
                                scale = state.scale,
                                offsetX = state.offset.x,
                                offsetY = state.offset.y,
                                canvasWidth = state.canvasWidth,
                                canvasHeight = state.canvasHeight,
                            ),
                        )
                    }
                }.pointerInput(state, config) {
                    // Mouse wheel: zoom around the cursor or pan; stops a running viewport animation
                    handleViewerGestures(config, state, animationProgress)
                }

        // This outer Box takes the gestures and alpha, while the inner Box applies the pan/zoom
        // transform.
        Box(modifier = viewerGestureModifier) {
            // Provide anchor registry to child composables
            CompositionLocalProvider(LocalAnchorRegistry provides anchorRegistry) {
                // Root container: apply pan/zoom transforms
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Reading scale and offset inside the graphicsLayer block updates only
                            // the layer, so pan and zoom do not recompose nodes or edges.
                            scaleX = state.scale
                            scaleY = state.scale
                            translationX = state.offset.x
                            translationY = state.offset.y
                        },
                ) {
                    // Render edges first (so they appear behind nodes)
                    layoutedKuiver.edges.forEach { edge ->
                        val fromNode = layoutedKuiver.nodes[edge.fromId]
                        val toNode = layoutedKuiver.nodes[edge.toId]

                        // An edge whose endpoint is missing from the layouted nodes is skipped
                        // rather than drawn to a default position.
                        if (fromNode != null && toNode != null) {
                            // Anchors are part of the key, so changing an edge's anchor composes a
                            // new RenderEdge instead of reusing the old one's state.
                            key(
                                edge.fromId,
                                edge.toId,
                                edge.fromAnchor,
                                edge.toAnchor,
                            ) {
                                RenderEdge(
                                    edge = edge,
                                    fromNode = fromNode,
                                    toNode = toNode,
                                    centerX = centerX,
                                    centerY = centerY,
                                    graphCenterX = graphCenterX,
                                    graphCenterY = graphCenterY,
                                    anchorPositionRegistry = anchorRegistry,
                                    edgeAnimSpecOverride = if (skipChildrenAnimations) snap() else config.edgeAnimationSpec,
                                    skipInitialAnimation = skipChildrenAnimations,
                                    edgeContent = edgeContent,
                                )
                            }
                        }
                    }

                    // Render debug bounds elements if enabled
                    if (config.showDebugBounds) {
                        RenderDebugBounds(
                            kuiver = layoutedKuiver,
                            centerX = centerX,
                            centerY = centerY,
                            graphCenterX = graphCenterX,
                            graphCenterY = graphCenterY,
                            showDebugBounds = config.showDebugBounds,
                            onDebugBounds = { _, _ ->
                            },
                            onDebugBoundsLayer = { _ ->
                            },
                            onDebugBoundsRemoval = { _ ->
                            },
                        )
                    }

                    // Render nodes
                    layoutedKuiver.nodes.values.forEach { node ->
                        key(node.id) {
                            // Nodes are emitted after the edges and debug bounds, so they draw on
                            // top of them.
                            RenderNode(
                                node = node,
                                centerX = centerX,
                                centerY = centerY,
                                graphCenterX = graphCenterX,
                                graphCenterY = graphCenterY,
                                nodeAnimSpecOverride = if (skipChildrenAnimations) snap() else config.nodeAnimationSpec,
                                skipInitialAnimation = skipChildrenAnimations,
                                nodeContent = nodeContent,
                            )
                        }
                    }
                }
            }
        }
    }
}
