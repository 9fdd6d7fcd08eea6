/*
 * Places a ConstraintLayout child 4dp below the quantity description and stretches it from a
 * vertical end barrier to the parent's end. An instance can be passed wherever a (ConstrainScope)
 * -> Unit block is expected, such as constrainAs.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

internal class QuantityDescriptionConstraints(
    private val quantityDescription: ConstrainedLayoutReference,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            // Width is the span between the start and end links minus their margins, so both
            // horizontal links must stay set.
            width = Dimension.fillToConstraints
            top.linkTo(quantityDescription.bottom, margin = 4.dp)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
