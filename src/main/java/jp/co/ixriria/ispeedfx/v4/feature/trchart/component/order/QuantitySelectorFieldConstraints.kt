/*
 * Supplies a constrain block placing an element below the plusMinusButton reference, stretched
 * horizontally between a vertical barrier and the parent's end.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

private class QuantitySelectorFieldConstraints(
    private val plusMinusButton: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        constrain.apply {
            // fillToConstraints makes the width span exactly from the barrier plus barrierMargin
            // to the end padding, so the field narrows as the barrier moves right.
            width = Dimension.fillToConstraints

            top.linkTo(plusMinusButton.bottom, verticalPadding)
            start.linkTo(endBarrier, barrierMargin)
            end.linkTo(parent.end, horizontalPadding)
        }
    }
}
