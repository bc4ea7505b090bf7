package com.dk.kuiver.ui

/**
 * Placement options for edge labels along the edge path.
 * @property offset Fractional position along path used for label placement.
 */
enum class LabelPlacement(val offset: Float) {
    /**
     * Fractions of the path length, e.g. START sits a quarter of the way along.
     */
    START(0.25f),
    CENTER(0.5f),
    END(0.75f)
}
