/*
 * Supplies a constrain block placing an element 16dp in from the parent's end.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

private class QuantitySelectorPlusMinusConstraints(
    private val plusMinusButton: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.apply {
            end.linkTo(parent.end, 16.dp)
            // Both vertical links target the same reference, so the element is centred on it, not
            // stretched.
            top.linkTo(plusMinusButton.top)
            bottom.linkTo(plusMinusButton.bottom)
        }
    }
}
