/*
 * Maps an enabled flag to theme colors for buttons, icon buttons, text fields, borders, text and
 * image tint, so disabled controls reuse shared tokens. The two Composable functions build
 * Material 3 ButtonColors; the plain functions return one color or filter and need no composition.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import jp.co.ixriria.ispeedfx.v4.theme.primitiveGrayscaleGrayscale300
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillFunction
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonOutlineNormal
import jp.co.ixriria.ispeedfx.v4.theme.semanticDisableTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormDisabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

/**
 * Only the two container colors are overridden; every other slot keeps the ButtonDefaults value
 * taken from the current Material theme.
 */
@Composable
fun getDefaultButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = semanticBackgroundBase,
    disabledContainerColor = primitiveGrayscaleGrayscale300
)

/**
 * Differs from getDefaultButtonColors only in its disabled container, which matches
 * getIconButtonBackgroundColor(false).
 */
@Composable
fun getDefaultIconButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = semanticBackgroundBase,
    disabledContainerColor = semanticFormDisabledOutline
)

fun getIconButtonBackgroundColor(enabled: Boolean) = if (enabled) {
    semanticBackgroundBase
} else {
    semanticFormDisabledOutline
}

fun getTextFieldBackgroundColor(enabled: Boolean) = if (enabled) {
    semanticBackgroundBase
} else {
    semanticButtonFillFunction
}

fun getDefaultBackgroundColor(enabled: Boolean) = if (enabled) {
    semanticBackgroundBase
} else {
    primitiveGrayscaleGrayscale300
}

fun getBorderColor(enabled: Boolean) = if (enabled) {
    semanticFormEnabledOutline
} else {
    semanticFormDisabledOutline
}

fun getPositiveBorderColor(enabled: Boolean) = if (enabled) {
    semanticButtonOutlineNormal
} else {
    semanticFormDisabledOutline
}

/**
 * Returns null when enabled, so the image draws unfiltered; when disabled, drawn pixels are tinted
 * with one color.
 */
fun getDisabledColorFilter(enabled: Boolean) = if (enabled) {
    null
} else {
    ColorFilter.tint(primitiveGrayscaleGrayscale300)
}

fun getDefaultTextColor(enabled: Boolean) = if (enabled) {
    semanticTextDefault
} else {
    semanticDisableTextDefault
}
