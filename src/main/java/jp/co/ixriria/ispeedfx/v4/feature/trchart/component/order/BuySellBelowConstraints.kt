/*
 * Places an element verticalPadding below buySellBody and stretches it horizontally. It starts
 * barrierMargin after the vertical endBarrier and ends horizontalPadding before the parent's end,
 * so its width moves with the barrier's position.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

internal class BuySellBelowConstraints(
    private val buySellBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // fillToConstraints makes the width equal to the gap between the start and end links.
            // For example, a barrier at 100dp, barrierMargin 8dp, a 360dp parent and
            // horizontalPadding 16dp give 360 − 16 − 108 = 236dp.
            width = Dimension.fillToConstraints

            top.linkTo(buySellBody.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
