/*
 * Supplies a ConstraintLayout constrain block that pins an element's start to the parent's start,
 * offset by horizontalPadding.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class QuantitySelectorExpirationConstraints(
    private val horizontalPadding: Dp,
    private val expirationDateBody: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.apply {
            start.linkTo(parent.start, horizontalPadding)
            // Tying both top and bottom to the expirationDateBody edges centres this element
            // vertically on that row instead of stretching it.
            top.linkTo(expirationDateBody.top)
            bottom.linkTo(expirationDateBody.bottom)
        }
    }
}
