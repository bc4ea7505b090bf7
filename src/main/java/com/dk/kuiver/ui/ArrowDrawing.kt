package com.dk.kuiver.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Default arrow drawer implementation that draws a standard triangular arrowhead.
 * Uses constants from EdgeDrawingDefaults for consistent styling.
 */
internal val DefaultArrowDrawer: (DrawScope, Offset, Offset, Color) -> Unit =
    { scope, endPoint, direction, color ->
        val angle = atan2(direction.y, direction.x)

        // Position arrow tip slightly back from endpoint
        val tip = Offset(
            endPoint.x - direction.x * EdgeDrawingDefaults.ARROW_OFFSET,
            endPoint.y - direction.y * EdgeDrawingDefaults.ARROW_OFFSET
        )

        // Create triangular arrowhead
        val arrowPath = Path().apply {
            // The tip is pulled back by direction times ARROW_OFFSET, so only a unit direction
            // puts it exactly 8px before endPoint.
            moveTo(tip.x, tip.y)
            // Both base corners sit ARROW_SIZE behind the tip, rotated by plus and minus
            // ARROW_ANGLE_SPREAD. For tip (92, 50) and direction (1, 0) they land near (74.4,
            // 59.6) and (74.4, 40.4).
            lineTo(
                tip.x - EdgeDrawingDefaults.ARROW_SIZE * cos(angle - EdgeDrawingDefaults.ARROW_ANGLE_SPREAD),
                tip.y - EdgeDrawingDefaults.ARROW_SIZE * sin(angle - EdgeDrawingDefaults.ARROW_ANGLE_SPREAD)
            )
            lineTo(
                tip.x - EdgeDrawingDefaults.ARROW_SIZE * cos(angle + EdgeDrawingDefaults.ARROW_ANGLE_SPREAD),
                tip.y - EdgeDrawingDefaults.ARROW_SIZE * sin(angle + EdgeDrawingDefaults.ARROW_ANGLE_SPREAD)
            )
            // Closing the path draws the third side of the triangle.
            close()
        }

        // Draw with full opacity
        scope.drawPath(arrowPath, color.copy(alpha = 1f))
    }

/**
 * Helper function to draw an arrow at the end of an edge.
 *
 * @param endPoint Where to place the arrow tip
 * @param direction Direction vector of the arrow
 * @param color Arrow color
 * @param arrowDrawer Arrow drawer function
 */
internal fun DrawScope.drawArrowAtEnd(
    endPoint: Offset,
    direction: Offset,
    color: Color,
    arrowDrawer: (DrawScope, Offset, Offset, Color) -> Unit,
) {
    arrowDrawer(this, endPoint, direction, color)
}
