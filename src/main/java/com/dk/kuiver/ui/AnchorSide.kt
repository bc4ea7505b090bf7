package com.dk.kuiver.ui

/**
 * The four sides of a node's bounding box that edges can anchor to.
 */
internal enum class AnchorSide {
    LEFT, RIGHT, TOP, BOTTOM;

    companion object {
        /**
         * Parse an anchor identifier into an [AnchorSide].
         *
         * Accepts multiple formats:
         * - Cardinal directions: N, S, E, W
         * - Relative positions: LEFT, RIGHT, TOP, BOTTOM, UP, DOWN, START, END
         *
         * @param anchorId The anchor identifier string, or null
         * @return The corresponding [AnchorSide], or null if unrecognized
         */
        fun fromAnchorId(anchorId: String?): AnchorSide? {
            // Matching ignores case and surrounding whitespace, and a null or unrecognized id
            // falls through to null. "start" and "end" always map to LEFT and RIGHT, whatever the
            // layout direction.
            return when (anchorId?.lowercase()?.trim()) {
                "n", "top", "up", "north" -> TOP
                "s", "bottom", "down", "south" -> BOTTOM
                "e", "end", "east" -> RIGHT
                "w", "start", "west" -> LEFT
                "left", "l" -> LEFT
                "right", "r" -> RIGHT
                "t" -> TOP
                "b" -> BOTTOM
                else -> null
            }
        }
    }
}
