package com.dk.kuiver.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Visual parameters of an edge label chip drawn by [DefaultEdgeLabel].
 *
 * @property borderColor Outline colour; null draws no outline and ignores [borderWidth].
 */
data class EdgeLabelStyle(
    val cornerRadius: Dp = 4.dp,
    val backgroundColor: Color = Color.White,
    val borderColor: Color? = Color(0xFF9E9E9E),
    val borderWidth: Dp = 1.dp,
    val padding: PaddingValues = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
    val textColor: Color = Color(0xFF212121),
    val fontSize: TextUnit = 12.sp,
    val overflow: TextOverflow = TextOverflow.Ellipsis,
    val maxLines: Int = 1,
)

/**
 * Default composable for rendering an edge label chip.
 *
 * Draws a rounded-rect background chip with centered text.
 *
 * @param label The display text.
 * @param style Visual parameters for the chip.
 * @param modifier Modifier applied to the chip container.
 */
@Composable
fun DefaultEdgeLabel(
    label: String,
    modifier: Modifier = Modifier,
    style: EdgeLabelStyle = EdgeLabelStyle(),
) {
    // Background and border share one shape, so the outline matches the filled corners.
    val shape = RoundedCornerShape(style.cornerRadius)
    // Padding is applied after background and border, so it insets the text inside the chip.
    Box(
        modifier =
            modifier
                .background(color = style.backgroundColor, shape = shape)
                .then(
                    if (style.borderColor != null) {
                        Modifier.border(style.borderWidth, style.borderColor, shape)
                    } else {
                        // With no border color, the modifier chain is left unchanged and
                        // borderWidth is ignored.
                        Modifier
                    },
                ).padding(style.padding),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on style, so a new producer is built only when the style changes. BasicText's
        // color argument overrides the color in textStyle.
        val labelColorProducer = remember(style) { ColorProducer { style.textColor } }
        val textStyle =
            TextStyle(
                color = style.textColor,
                fontSize = style.fontSize,
            )
        BasicText(
            text = label,
            style = textStyle,
            overflow = style.overflow,
            maxLines = style.maxLines,
            color = labelColorProducer,
        )
    }
}
