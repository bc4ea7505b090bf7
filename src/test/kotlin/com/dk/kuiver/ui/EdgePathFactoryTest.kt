/*
 * Pins EdgePathFactory's geometry to exact numbers: control points and waypoints of straight,
 * curved, self-loop, orthogonal and right-angle paths, their lengths, and where pathEnd stops.
 * Every arrowed case expects pathEnd = end − unit direction × pullBack along the final direction.
 * Cases with no direction expect pathEnd = end.
 */
package com.dk.kuiver.ui

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EdgePathFactoryTest {
    // strokeWidth 3: half the stroke, the gap and the arrow offset give 11.5 px
    private val pullBack = 11.5f

    @Test
    fun linesStopShortOfTheTargetOnlyForAnArrowAndLength() {
        val straight = EdgePathFactory.createStraightPath(Offset(0f, 0f), Offset(100f, 0f))
        // A 100 px line with an arrow stops at 88.5.
        assertEquals(Offset(100f - pullBack, 0f), straight.pathEnd)
        assertEquals(100f, straight.length)
        assertEquals(Offset(100f, 0f), EdgePathFactory.createStraightPath(Offset(0f, 0f), Offset(100f, 0f), showArrow = false).pathEnd)
        // A path of zero length has no direction, so pathEnd stays on the point.
        assertEquals(Offset(5f, 5f), EdgePathFactory.createStraightPath(Offset(5f, 5f), Offset(5f, 5f)).pathEnd)

        val zero = EdgePathFactory.createCurvedPath(Offset(5f, 5f), Offset(5f, 5f))
        // When both ends coincide, the control point coincides with them too.
        assertEquals(Offset(5f, 5f), zero.controlPoint)
        assertEquals(0f, zero.length)
    }

    @Test
    fun curvesBendThroughTheirControlPointsAndArriveAlongTheTangent() {
        val curved = EdgePathFactory.createCurvedPath(Offset(0f, 0f), Offset(100f, 0f))
        // The control point is raised from the chord's midpoint by a quarter of its 100 px length.
        assertEquals(Offset(50f, 25f), curved.controlPoint)
        // The bowed curve is longer than its 100 px chord.
        assertEquals(107.87f, curved.length, 0.01f)
        // The arrow is pulled back along control point → end, not along the chord
        val tangent = (curved.end - curved.controlPoint) / (curved.end - curved.controlPoint).getDistance()
        assertEquals(curved.end - tangent * pullBack, curved.pathEnd)

        val loop = EdgePathFactory.createSelfLoopPath(Offset(0f, 0f), Offset(20f, 0f))
        // The self-loop control point sits 80 px above the midpoint of its two ends.
        assertEquals(Offset(10f, -80f), loop.controlPoint)

        val orthogonal = EdgePathFactory.createOrthogonalPath(Offset(0f, 0f), Offset(100f, 50f))
        // Both control points sit at the middle x; the first takes the start's y.
        assertEquals(Offset(50f, 0f), orthogonal.controlPoint1)
        // The second control point takes the end's y.
        assertEquals(Offset(50f, 50f), orthogonal.controlPoint2)
        // The end tangent is horizontal, so the pull-back runs along x.
        assertEquals(Offset(100f - pullBack, 50f), orthogonal.pathEnd)
        // Straight above each other there is no horizontal tangent, so no pull-back
        assertEquals(Offset(0f, 50f), EdgePathFactory.createOrthogonalPath(Offset(0f, 0f), Offset(0f, 50f)).pathEnd)
    }

    @Test
    fun rightAngleRoutingsPlaceWaypointsAndTheArrowOnTheLastSegment() {
        val from = Offset(0f, 0f)
        val to = Offset(100f, 40f)
        // A local helper keeps from and to fixed, so only the routing varies between cases.
        fun route(routing: RightAngleRouting) = EdgePathFactory.createRightAnglePath(from, to, routing)

        route(RightAngleRouting.HORIZONTAL_FIRST).run {
            // The single corner lies at the end's x and the start's y.
            assertEquals(listOf(Offset(100f, 0f)), waypoints)
            assertEquals(Offset(0f, 1f), arrowDirection)
            // The last segment runs down, so pathEnd moves 11.5 up from y 40 to 28.5.
            assertEquals(Offset(100f, 40f - pullBack), pathEnd)
            // The length is 100 across plus 40 down, measured to end rather than pathEnd.
            assertEquals(140f, length)
        }
        route(RightAngleRouting.VERTICAL_FIRST).run {
            assertEquals(listOf(Offset(0f, 40f)), waypoints)
            assertEquals(Offset(1f, 0f), arrowDirection)
        }
        route(RightAngleRouting.HORIZONTAL_VERTICAL_HORIZONTAL).run {
            // The vertical jog sits at the middle x, 50.
            assertEquals(listOf(Offset(50f, 0f), Offset(50f, 40f)), waypoints)
            assertEquals(Offset(1f, 0f), arrowDirection)
            assertEquals(140f, length)
        }
        route(RightAngleRouting.VERTICAL_HORIZONTAL_VERTICAL).run {
            // The horizontal run sits at the middle y, 20.
            assertEquals(listOf(Offset(0f, 20f), Offset(100f, 20f)), waypoints)
            assertEquals(Offset(0f, 1f), arrowDirection)
        }
        // A last segment of no length has no direction, and the line runs to the end
        EdgePathFactory.createRightAnglePath(from, Offset(100f, 0f), RightAngleRouting.HORIZONTAL_FIRST).run {
            // Here the corner equals the end, so the last segment has no length.
            assertNull(arrowDirection)
            assertEquals(Offset(100f, 0f), pathEnd)
        }
    }
}
