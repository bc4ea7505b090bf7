package com.dk.kuiver.ui

/**
 * Configuration constants for edge (arrow) drawing.
 */
internal object EdgeDrawingDefaults {
    /** Length of the arrow head in pixels */
    const val ARROW_SIZE = 20f

    /** Offset to pull arrow back from endpoint */
    const val ARROW_OFFSET = 8f

    /** Angle spread of arrow head (radians) - creates triangle shape */
    const val ARROW_ANGLE_SPREAD = 0.5f

    /** Small gap between arrow and line */
    const val ARROW_GAP_FROM_LINE = 2f

    /** Default alpha (opacity) for edge lines (0.0 = transparent, 1.0 = opaque) */
    const val LINE_ALPHA = 0.8f

    /** Proportional offset for curve control points (as fraction of distance) */
    const val CURVE_PROPORTIONAL_OFFSET = 0.25f

    /** Height multiplier for self-loop edges */
    const val SELF_LOOP_HEIGHT_MULTIPLIER = 2.0f
}
