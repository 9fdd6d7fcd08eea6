package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Places a composable under a referenced label with a vertical gap and insets it from the parent's
 * start. The element keeps its own size because no end or bottom link is set.
 */
internal class SettlementOrderLabelBelowConstraints(
    private val settlementOrderLabel: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // The gap is measured from the label's bottom edge.
        constrainAs.top.linkTo(anchor = settlementOrderLabel.bottom, margin = verticalPadding)
        constrainAs.start.linkTo(anchor = constrainAs.parent.start, margin = horizontalPadding)
    }
}
