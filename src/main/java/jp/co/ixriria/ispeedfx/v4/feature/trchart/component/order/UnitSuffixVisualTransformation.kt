/*
 * Shows a unit label after a non-empty text field value without changing the stored value. Cursor
 * positions are mapped between the displayed and stored text so that positions in the suffix map
 * back to the end of the value.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class UnitSuffixVisualTransformation(
    private val unit: String,
) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val originalText = text.text
        // Empty input stays empty, so the unit appears only once something is typed.
        val formattedText = if (originalText.isEmpty()) {
            AnnotatedString("")
        } else {
            AnnotatedString("$originalText $unit")
        }
        // The suffix is only appended, so offsets past the original text clamp to its end.
        val offsetMapping = object : OffsetMapping {
            // The identity mapping works because nothing is inserted before or inside the original
            // text; for "12", offset 2 stays 2.
            override fun originalToTransformed(offset: Int): Int = offset

            override fun transformedToOriginal(offset: Int): Int {
                val originalTextLength = originalText.length
                // With "12" shown as "12 pcs", offset 5 maps to 2, and for empty text every offset
                // maps to 0.
                return if (offset > originalTextLength) {
                    originalTextLength
                } else {
                    offset
                }
            }
        }
        return TransformedText(formattedText, offsetMapping)
    }
}
