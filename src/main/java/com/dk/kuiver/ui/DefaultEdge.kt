/*
 * Draws one edge from an EdgePath. The path is converted once per distinct path into a Compose
 * Path that stops at pathEnd. It is stroked on a full-size Canvas, and the arrowhead is drawn at
 * end, pointing in the arrival direction. An optional label chip is centred at a fraction of the
 * drawn path's length, found with PathMeasure. toComposePath and arrivalDirection each switch over
 * every EdgePath subclass, so a new subclass needs a branch in both.
 */
package com.dk.kuiver.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import kotlin.math.roundToInt

/**
 * Draws an edge: [path] stroked from its start to its `pathEnd`, an arrowhead at its end, and an
 * optional label chip along it. Meant to be called from the viewer's `edgeContent`, with a path
 * that [EdgePathFactory] built from the points it is given.
 *
 * @param path The edge's geometry, in px.
 * @param color Colour of the line (drawn at [EdgeDrawingDefaults.LINE_ALPHA]) and of the arrow.
 * @param strokeWidth Line width in px; pass the same to [EdgePathFactory].
 * @param showArrow Whether to draw the arrowhead.
 * @param arrowDrawer Draws the arrowhead from the end point, the unit direction and the colour.
 * @param label Text of the label chip, or null for none.
 * @param labelPlacement Where along the path the label's centre sits.
 * @param labelStyle Visual parameters of the label chip.
 */
@Composable
fun DefaultEdge(
    path: EdgePath,
    color: Color = Color.DarkGray,
    strokeWidth: Float = 3f,
    showArrow: Boolean = true,
    arrowDrawer: (DrawScope, Offset, Offset, Color) -> Unit = DefaultArrowDrawer,
    label: String? = null,
    labelPlacement: LabelPlacement = LabelPlacement.CENTER,
    labelStyle: EdgeLabelStyle = EdgeLabelStyle(),
) {
    // EdgePath is a data class, so an equal path reuses the converted Path; moving ends produce a
    // new one.
    val linePath = remember(path) { path.toComposePath() }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // The line stops at pathEnd, which can leave a gap before end for the arrowhead.
            drawPath(linePath, color.copy(alpha = EdgeDrawingDefaults.LINE_ALPHA), style = Stroke(strokeWidth))
            val direction = path.arrivalDirection()
            // A path with no arrival direction gets no arrowhead, even when showArrow is true.
            if (showArrow && direction != null) drawArrowAtEnd(path.end, direction, color, arrowDrawer)
        }
        if (label != null) {
            // Keyed on the drawn path, so the label follows the edge as its ends animate.
            val labelCenter = remember(linePath, labelPlacement) {
                val measure = PathMeasure().apply { setPath(linePath, false) }
                // The offset is a fraction of the length; for example, 0.5 on a 300 px path gives
                // the point 150 px along, measured up to pathEnd rather than end.
                measure.getPosition(measure.length * labelPlacement.offset)
            }
            // The minimum constraints are zeroed so the chip wraps its text instead of being
            // stretched to the full-size box around it.
            DefaultEdgeLabel(
                label = label,
                style = labelStyle,
                modifier = Modifier.layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    layout(placeable.width, placeable.height) {
                        // Subtracting half the chip's size centres it on labelCenter.
                        placeable.place(
                            (labelCenter.x - placeable.width / 2f).roundToInt(),
                            (labelCenter.y - placeable.height / 2f).roundToInt(),
                        )
                    }
                },
            )
        }
    }
}

// The line as drawn: from start to pathEnd, shaped by the path's control points or waypoints.
private fun EdgePath.toComposePath() = Path().apply {
    // Every shape starts at start; only the segment type differs below.
    moveTo(start.x, start.y)
    when (val edge = this@toComposePath) {
        is EdgePath.Straight -> lineTo(pathEnd.x, pathEnd.y)
        is EdgePath.Curved -> quadraticTo(edge.controlPoint.x, edge.controlPoint.y, pathEnd.x, pathEnd.y)
        is EdgePath.SelfLoop -> quadraticTo(edge.controlPoint.x, edge.controlPoint.y, pathEnd.x, pathEnd.y)
        is EdgePath.Orthogonal -> cubicTo(
            edge.controlPoint1.x, edge.controlPoint1.y,
            edge.controlPoint2.x, edge.controlPoint2.y,
            pathEnd.x, pathEnd.y,
        )
        is EdgePath.RightAngle -> (edge.waypoints + pathEnd).forEach { lineTo(it.x, it.y) }
    }
}

// Unit direction in which the path arrives at its end; null where it has none.
private fun EdgePath.arrivalDirection(): Offset? {
    // For the curves this is the tangent at the end, from the last control point; a right-angle
    // path supplies its own direction.
    val delta = when (this) {
        is EdgePath.Straight -> end - start
        is EdgePath.Curved -> end - controlPoint
        is EdgePath.SelfLoop -> end - controlPoint
        is EdgePath.Orthogonal -> end - controlPoint2
        is EdgePath.RightAngle -> arrowDirection ?: return null
    }
    val distance = delta.getDistance()
    // Normalised to unit length: (30, 40) has length 50 and gives (0.6, 0.8). A zero delta gives
    // null.
    return if (distance > 0f) delta / distance else null
}
