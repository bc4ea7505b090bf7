/*
 * Describes an edge's geometry in px as one of five shapes. The sealed hierarchy lets DefaultEdge
 * switch over every shape without a default branch. Every shape shares the four fields below; the
 * subclasses add their control points or waypoints. RightAngleRouting chooses the order of a
 * right-angle path's segments.
 */
package com.dk.kuiver.ui

import androidx.compose.ui.geometry.Offset

/**
 * The geometry of an edge, as [EdgePathFactory] builds it, in px.
 *
 * [pathEnd] is where the line stops: [end] itself, or a little before it to leave room for an
 * arrowhead. [length] is measured to [end].
 */
sealed class EdgePath {
    /**
     * The first point of the drawn line; DefaultEdge moves here before adding segments.
     */
    abstract val start: Offset
    /**
     * Where the arrowhead is drawn, and the point arrivalDirection measures toward.
     */
    abstract val end: Offset
    /**
     * The last point of the stroked line and of the PathMeasure used to place labels.
     */
    abstract val pathEnd: Offset
    /**
     * Measured to end rather than to pathEnd, so it can be a little longer than the stroked line.
     */
    abstract val length: Float

    /** A straight line. */
    data class Straight(
        override val start: Offset,
        override val end: Offset,
        override val pathEnd: Offset,
        override val length: Float,
    ) : EdgePath()

    /** A quadratic curve bent through [controlPoint]. */
    data class Curved(
        override val start: Offset,
        override val end: Offset,
        val controlPoint: Offset,
        override val pathEnd: Offset,
        override val length: Float,
    ) : EdgePath()

    /** A quadratic loop through [controlPoint], for an edge from a node to itself. */
    data class SelfLoop(
        override val start: Offset,
        override val end: Offset,
        val controlPoint: Offset,
        override val pathEnd: Offset,
        override val length: Float,
    ) : EdgePath()

    /** A cubic curve that leaves and enters horizontally. */
    data class Orthogonal(
        override val start: Offset,
        override val end: Offset,
        val controlPoint1: Offset,
        val controlPoint2: Offset,
        override val pathEnd: Offset,
        override val length: Float,
        val curveFactor: Float,
    ) : EdgePath()

    /**
     * Axis-aligned segments through [waypoints]; [arrowDirection] is the unit direction of the
     * last segment, or null when it has no length.
     */
    data class RightAngle(
        override val start: Offset,
        override val end: Offset,
        val waypoints: List<Offset>,
        override val pathEnd: Offset,
        override val length: Float,
        val arrowDirection: Offset?,
    ) : EdgePath()
}

/** The order of the segments of a [EdgePath.RightAngle] path. */
enum class RightAngleRouting {
    /** Across to the target's x, then up or down. */
    HORIZONTAL_FIRST,

    /** Up or down to the target's y, then across. */
    VERTICAL_FIRST,

    /** Across to the middle, up or down, then across. */
    HORIZONTAL_VERTICAL_HORIZONTAL,

    /** Up or down to the middle, across, then up or down. */
    VERTICAL_HORIZONTAL_VERTICAL,
}
