/*
 * Builds the geometry for drawing an edge between two points as a straight line, a quadratic
 * curve, a self-loop, a horizontally-entering cubic curve, or a right-angle polyline. Each factory
 * computes the control points or waypoints and a `pathEnd` pulled back from `to` along the final
 * direction of travel. It also measures or estimates the edge length. `pathEnd` differs from `end`
 * only when an arrow is requested and that final direction is non-zero. The object holds no state,
 * so calls need no particular order.
 */
package com.dk.kuiver.ui

import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.sqrt

object EdgePathFactory {

    fun createStraightPath(
        from: Offset,
        to: Offset,
        showArrow: Boolean = true,
        strokeWidth: Float = 3f
    ): EdgePath.Straight {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val direction = Offset(dx, dy)
        // The distance serves both as the normalizing divisor and as the returned length, and it
        // is 0 when `from` equals `to`.
        val distance = sqrt(direction.x * direction.x + direction.y * direction.y)

        // Stop the line short of the target so the arrow head fits in front of it
        val pathEnd = if (showArrow && distance > 0) {
            // The `distance > 0` guard prevents a division by zero here. Example: from (0,0) to
            // (100,0) gives a unit vector of (1,0), so `pathEnd` is (100 minus `arrowOffset`, 0).
            val normalized = Offset(direction.x / distance, direction.y / distance)
            // The pull-back is half the stroke plus two fixed defaults, and every factory in this
            // object uses the same formula.
            val arrowOffset = strokeWidth / 2 + EdgeDrawingDefaults.ARROW_GAP_FROM_LINE + EdgeDrawingDefaults.ARROW_OFFSET
            Offset(
                to.x - normalized.x * arrowOffset,
                to.y - normalized.y * arrowOffset
            )
        } else {
            to
        }

        return EdgePath.Straight(
            start = from,
            end = to,
            pathEnd = pathEnd,
            length = distance
        )
    }

    fun createCurvedPath(
        from: Offset,
        to: Offset,
        showArrow: Boolean = true,
        strokeWidth: Float = 3f
    ): EdgePath.Curved {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val direction = Offset(dx, dy)
        val distance = sqrt(direction.x * direction.x + direction.y * direction.y)

        // Coincident endpoints return early, because normalizing a zero vector would yield NaN.
        // The curve collapses to a point with length 0 and no arrow pull-back.
        if (distance == 0f) {
            return EdgePath.Curved(
                start = from,
                end = to,
                controlPoint = from,
                pathEnd = to,
                length = 0f
            )
        }

        val normalized = Offset(direction.x / distance, direction.y / distance)
        // This rotates the unit direction a quarter turn, so (1,0) becomes (0,1). Swapping `from`
        // and `to` flips the perpendicular while the midpoint stays the same, so A→B and B→A bulge
        // to opposite sides.
        val perpendicular = Offset(-normalized.y, normalized.x)
        // The bulge scales with the edge length, so long and short edges bend by the same
        // proportion.
        val curvature = distance * EdgeDrawingDefaults.CURVE_PROPORTIONAL_OFFSET

        val midpoint = Offset(
            (from.x + to.x) / 2f,
            (from.y + to.y) / 2f
        )

        val controlPoint = Offset(
            midpoint.x + perpendicular.x * curvature,
            midpoint.y + perpendicular.y * curvature
        )

        // A quadratic Bézier ends heading from its control point toward its end, so the arrow
        // follows the curve's last direction rather than the chord.
        val tangentDirection = Offset(
            to.x - controlPoint.x,
            to.y - controlPoint.y
        )
        val magnitude = sqrt(tangentDirection.x * tangentDirection.x + tangentDirection.y * tangentDirection.y)
        val pathEnd = if (showArrow && magnitude > 0) {
            val unitVector = Offset(tangentDirection.x / magnitude, tangentDirection.y / magnitude)
            val arrowOffset = strokeWidth / 2 + EdgeDrawingDefaults.ARROW_GAP_FROM_LINE + EdgeDrawingDefaults.ARROW_OFFSET
            Offset(
                to.x - unitVector.x * arrowOffset,
                to.y - unitVector.y * arrowOffset
            )
        } else {
            to
        }

        val length = estimateQuadraticBezierLength(from, controlPoint, to)

        return EdgePath.Curved(
            start = from,
            end = to,
            controlPoint = controlPoint,
            pathEnd = pathEnd,
            length = length
        )
    }

    fun createSelfLoopPath(
        from: Offset,
        to: Offset,
        loopRadius: Float = 40f,
        showArrow: Boolean = true,
        strokeWidth: Float = 3f
    ): EdgePath.SelfLoop {
        val midpoint = Offset(
            (from.x + to.x) / 2f,
            (from.y + to.y) / 2f
        )

        // The control point sits above the midpoint, since smaller y is higher in Compose
        // coordinates. When `from` equals `to`, the curve goes up toward the control point and
        // comes back down.
        val controlPoint = Offset(
            midpoint.x,
            midpoint.y - loopRadius * EdgeDrawingDefaults.SELF_LOOP_HEIGHT_MULTIPLIER
        )

        val tangentDirection = Offset(
            to.x - controlPoint.x,
            to.y - controlPoint.y
        )
        val magnitude = sqrt(tangentDirection.x * tangentDirection.x + tangentDirection.y * tangentDirection.y)
        val pathEnd = if (showArrow && magnitude > 0) {
            val unitVector = Offset(tangentDirection.x / magnitude, tangentDirection.y / magnitude)
            val arrowOffset = strokeWidth / 2 + EdgeDrawingDefaults.ARROW_GAP_FROM_LINE + EdgeDrawingDefaults.ARROW_OFFSET
            Offset(
                to.x - unitVector.x * arrowOffset,
                to.y - unitVector.y * arrowOffset
            )
        } else {
            to
        }

        val length = estimateQuadraticBezierLength(from, controlPoint, to)

        return EdgePath.SelfLoop(
            start = from,
            end = to,
            controlPoint = controlPoint,
            pathEnd = pathEnd,
            length = length
        )
    }

    fun createOrthogonalPath(
        from: Offset,
        to: Offset,
        curveFactor: Float = 0.5f,
        showArrow: Boolean = true,
        strokeWidth: Float = 3f
    ): EdgePath.Orthogonal {
        val dx = to.x - from.x
        // Example: (0,0)→(100,50) with factor 0.5 gives c1=(50,0) and c2=(50,50). The curve
        // therefore leaves and enters horizontally. A negative dx mirrors both control offsets.
        val controlOffset = dx * curveFactor

        val c1 = Offset(from.x + controlOffset, from.y)
        val c2 = Offset(to.x - controlOffset, to.y)

        val tangentDirection = Offset(
            to.x - c2.x,
            to.y - c2.y
        )
        val magnitude = sqrt(tangentDirection.x * tangentDirection.x + tangentDirection.y * tangentDirection.y)
        // When dx is 0 or `curveFactor` is 0, c2 equals `to`, the magnitude is 0, and `pathEnd`
        // stays at `to`.
        val pathEnd = if (showArrow && magnitude > 0) {
            val unitVector = Offset(tangentDirection.x / magnitude, tangentDirection.y / magnitude)
            val arrowOffset = strokeWidth / 2 + EdgeDrawingDefaults.ARROW_GAP_FROM_LINE + EdgeDrawingDefaults.ARROW_OFFSET
            Offset(
                to.x - unitVector.x * arrowOffset,
                to.y - unitVector.y * arrowOffset
            )
        } else {
            to
        }

        val length = estimateCubicBezierLength(from, c1, c2, to)

        return EdgePath.Orthogonal(
            start = from,
            end = to,
            controlPoint1 = c1,
            controlPoint2 = c2,
            pathEnd = pathEnd,
            length = length,
            curveFactor = curveFactor
        )
    }

    // Approximates the curve length from the chord and the control polygon
    private fun estimateQuadraticBezierLength(
        start: Offset,
        control: Offset,
        end: Offset
    ): Float {
        val chordLength = distance(start, end)
        val controlLength = distance(start, control) + distance(control, end)
        // This averages the chord with twice the control-polygon length. Example: (0,0), (50,50),
        // (100,0) give a chord of 100 and a polygon of 141.42, so the estimate is (100+282.84)/3 ≈
        // 127.6. Collinear, evenly spaced control points give the exact length.
        return (chordLength + 2 * controlLength) / 3
    }

    // Approximates the curve length from the chord and the control polygon
    private fun estimateCubicBezierLength(
        p0: Offset,
        p1: Offset,
        p2: Offset,
        p3: Offset
    ): Float {
        val chordLength = distance(p0, p3)
        // The cubic case uses the same weighting, with a polygon of three legs.
        val controlLength = distance(p0, p1) + distance(p1, p2) + distance(p2, p3)
        return (chordLength + 2 * controlLength) / 3
    }

    private fun distance(a: Offset, b: Offset): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        // Plain Euclidean distance, shared by both length estimators and by the polyline sum.
        return sqrt(dx * dx + dy * dy)
    }

    fun createRightAnglePath(
        from: Offset,
        to: Offset,
        routing: RightAngleRouting,
        showArrow: Boolean = true,
        strokeWidth: Float = 3f
    ): EdgePath.RightAngle {
        // Example for HORIZONTAL_FIRST: (0,0)→(100,50) inserts (100,0), so the final segment runs
        // vertically downward. The three-segment routings split the route at the midpoint x or y.
        val waypoints = when (routing) {
            RightAngleRouting.HORIZONTAL_FIRST -> {
                val intermediate = Offset(to.x, from.y)
                listOf(intermediate)
            }
            RightAngleRouting.VERTICAL_FIRST -> {
                val intermediate = Offset(from.x, to.y)
                listOf(intermediate)
            }
            RightAngleRouting.HORIZONTAL_VERTICAL_HORIZONTAL -> {
                val midX = (from.x + to.x) / 2
                listOf(
                    Offset(midX, from.y),
                    Offset(midX, to.y)
                )
            }
            RightAngleRouting.VERTICAL_HORIZONTAL_VERTICAL -> {
                val midY = (from.y + to.y) / 2
                listOf(
                    Offset(from.x, midY),
                    Offset(to.x, midY)
                )
            }
        }

        // The last leg always runs from the final waypoint to `to`, and its direction decides the
        // arrow orientation.
        val lastPoint = waypoints.lastOrNull() ?: from
        val finalDx = to.x - lastPoint.x
        val finalDy = to.y - lastPoint.y

        // Axis-aligned direction of the last segment; null when it is not dominated by one axis
        val arrowDirection = when {
            // A tie between |dx| and |dy|, including a zero-length last leg, yields null. For
            // example, HORIZONTAL_FIRST with equal y values leaves a last leg of (0,0), so no
            // pull-back happens.
            abs(finalDx) > abs(finalDy) -> {
                if (finalDx > 0) Offset(1f, 0f) else Offset(-1f, 0f)
            }
            abs(finalDy) > abs(finalDx) -> {
                if (finalDy > 0) Offset(0f, 1f) else Offset(0f, -1f)
            }
            else -> null
        }

        // Because the direction is snapped to an axis, the pull-back moves `pathEnd` purely
        // horizontally or purely vertically.
        val pathEnd = if (showArrow && arrowDirection != null) {
            val arrowOffset = strokeWidth / 2 + EdgeDrawingDefaults.ARROW_GAP_FROM_LINE + EdgeDrawingDefaults.ARROW_OFFSET
            Offset(
                to.x - arrowDirection.x * arrowOffset,
                to.y - arrowDirection.y * arrowOffset
            )
        } else {
            to
        }

        val allPoints = buildList {
            add(from)
            addAll(waypoints)
            add(to)
        }

        // Every routing moves along one axis at a time, so this sum equals |dx|+|dy|. Example:
        // (0,0)→(100,50) measures 150 under any routing.
        var length = 0f
        for (i in 0 until allPoints.size - 1) {
            length += distance(allPoints[i], allPoints[i + 1])
        }

        // The snapped direction is returned next to `pathEnd`, and it stays null whenever the
        // pull-back was skipped because the last leg had no dominant axis.
        return EdgePath.RightAngle(
            start = from,
            end = to,
            waypoints = waypoints,
            pathEnd = pathEnd,
            length = length,
            arrowDirection = arrowDirection
        )
    }
}
