/*
 * Draws a dotted horizontal rule on a Canvas that is exactly as tall as the stroke.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import jp.co.ixriria.ispeedfx.v4.theme.semanticBorderDefault

/**
 * A horizontal dotted line across the full width it is given, dots and gaps of one thickness each.
 */
@Composable
fun DottedDivider(
    modifier: Modifier = Modifier,
    thickness: Dp = 1.dp,
    color: Color = semanticBorderDefault,
) {
    Canvas(modifier = modifier.height(thickness)) {
        // Half the height centres the stroke, so a thickness-wide stroke fills the Canvas from top
        // to bottom.
        val y = size.height / 2
        // Dashes and gaps each span twice the thickness in pixels; at 1.dp and density 3 the
        // stroke is 3 px wide, with 6 px dashes and 6 px gaps.
        drawLine(
            color = color,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = thickness.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(thickness.toPx() * 2, thickness.toPx() * 2)),
        )
    }
}
