/*
 * Reusable constraint block. Each invocation on a ConstrainScope hangs the element below the given
 * reference and spans it horizontally from the barrier to the parent's end, using the margins
 * fixed at construction.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

// Places the element below the order rate body, stretched between the end barrier and the parent's end.
internal class NewOrderScreenOrderRateField(
    private val orderRateBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        // With fillToConstraints, the width comes from the start and end links below. Without it,
        // the element keeps its own width and sits between the two anchors instead of spanning
        // them.
        p1.width = Dimension.fillToConstraints
        p1.top.linkTo(orderRateBody.bottom, verticalPadding)
        p1.start.linkTo(endBarrier, barrierMargin)
        p1.end.linkTo(p1.parent.end, horizontalPadding)
    }
}
