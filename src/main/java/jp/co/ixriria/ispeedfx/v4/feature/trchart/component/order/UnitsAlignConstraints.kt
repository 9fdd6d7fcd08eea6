/*
 * Positions an element at the parent's start, inset by horizontalPadding. It links its top and
 * bottom to unitsBody's top and bottom, which centres it vertically against that reference.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class UnitsAlignConstraints(
    private val horizontalPadding: Dp,
    private val unitsBody: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    /**
     * Only a start link is set horizontally, so the element keeps its content width.
     */
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            start.linkTo(parent.start, margin = horizontalPadding)
            top.linkTo(unitsBody.top)
            bottom.linkTo(unitsBody.bottom)
        }
    }
}
