/*
 * Places an element verticalPadding below header and fills the horizontal space between endBarrier
 * plus barrierMargin and the parent's end minus horizontalPadding. Only the top edge is tied
 * vertically, so the element's height comes from its content.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

internal class HeaderBelowConstraints(
    private val header: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The width is whatever remains between the two horizontal links. A barrier farther
            // right leaves a narrower element, and the element gets no room if the barrier comes
            // within barrierMargin + horizontalPadding of the parent's end.
            width = Dimension.fillToConstraints
            height = Dimension.wrapContent

            top.linkTo(header.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
