/*
 * Holds four Compose colors as one immutable value: a color, its on-color, a container color and
 * its on-color.
 */
package jp.co.ixriria.ispeedfx.v4.theme

import androidx.compose.ui.graphics.Color

data class ColorFamily(
    val color: Color,
    val onColor: Color,
    val colorContainer: Color,
    val onColorContainer: Color
)
