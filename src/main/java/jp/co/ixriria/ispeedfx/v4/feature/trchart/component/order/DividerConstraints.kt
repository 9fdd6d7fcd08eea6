/*
 * Pins a composable under a referenced element and against the parent's start, each with its own
 * padding. There is no end or bottom link, so the element keeps its own width and height.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class DividerConstraints(
    private val divider: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // The vertical gap is measured from the referenced element's bottom edge, not from the
        // parent.
        constrainAs.top.linkTo(anchor = divider.bottom, margin = verticalPadding)
        constrainAs.start.linkTo(anchor = constrainAs.parent.start, margin = horizontalPadding)
    }
}
