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
internal class LimitPriceBodyBarrierConstraints(
    private val limitPriceBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // A 120dp barrier, 8dp margin, 400dp parent and 16dp padding give 400 - 16 - 128 = 256dp
        // of width.
        constrainAs.width = Dimension.fillToConstraints
        constrainAs.top.linkTo(anchor = limitPriceBody.bottom, margin = verticalPadding)
        constrainAs.start.linkTo(anchor = endBarrier, margin = barrierMargin)
        constrainAs.end.linkTo(anchor = constrainAs.parent.end, margin = horizontalPadding)
    }
}
