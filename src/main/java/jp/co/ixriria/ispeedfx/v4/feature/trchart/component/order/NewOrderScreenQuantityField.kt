/*
 * Reusable constraint block. It stacks the element under the given reference and stretches it from
 * the barrier, plus its margin, to the parent's end, with the paddings given at construction.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

// Places the element below the quantity body, stretched between the end barrier and the parent's end.
internal class NewOrderScreenQuantityField(
    private val quantityBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        // The width is derived from the start and end links. The field's right edge stays at the
        // parent's end minus horizontalPadding, and its left edge moves with the barrier.
        p1.width = Dimension.fillToConstraints
        p1.top.linkTo(quantityBody.bottom, verticalPadding)
        p1.start.linkTo(endBarrier, barrierMargin)
        p1.end.linkTo(p1.parent.end, horizontalPadding)
    }
}
