/*
 * Positions an element at the parent's start, inset by horizontalPadding. It links its top and
 * bottom to quantityBody's top and bottom, so it is vertically centred on that reference.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class QuantityAlignConstraints(
    private val horizontalPadding: Dp,
    private val quantityBody: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    /**
     * Only one start link is set, so the element keeps its content width.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            start.linkTo(parent.start, margin = horizontalPadding)
            top.linkTo(quantityBody.top)
            bottom.linkTo(quantityBody.bottom)
        }
    }
}
