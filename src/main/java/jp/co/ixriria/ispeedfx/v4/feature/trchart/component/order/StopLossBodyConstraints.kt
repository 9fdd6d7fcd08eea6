package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

/**
 * Places a composable below a referenced element and stretches it from a vertical barrier to the
 * parent's end. The start sits barrierMargin past the barrier and the end sits horizontalPadding
 * inside the parent.
 */
internal class StopLossBodyConstraints(
    private val stopLossBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // Width is whatever lies between the two links, so a barrier that moves right narrows the
        // element.
        constrainAs.width = Dimension.fillToConstraints
        constrainAs.top.linkTo(anchor = stopLossBody.bottom, margin = verticalPadding)
        // Anchoring to the barrier lines this start up with the other barrier-linked blocks that
        // use the same barrier and margin.
        constrainAs.start.linkTo(anchor = endBarrier, margin = barrierMargin)
        constrainAs.end.linkTo(anchor = constrainAs.parent.end, margin = horizontalPadding)
    }
}
