/*
 * Positions a ConstraintLayout child under the stop-loss button, offset by the given vertical
 * padding, and stretches it from a vertical end barrier to the parent's end. As a (ConstrainScope)
 * -> Unit, it can be handed straight to constrainAs.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

internal class StopLossConstraints(
    private val stopLossButton: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.apply {
            // The width comes from the start and end links and their margins, so it depends on
            // both links below.
            width = Dimension.fillToConstraints
            top.linkTo(stopLossButton.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
