package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Sets a composable against the parent's end and centres it vertically on a referenced label. Only
 * the end is linked horizontally, so the element keeps its own width.
 */
internal class SettlementOrderLabelEndConstraints(
    private val settlementOrderLabel: ConstrainedLayoutReference,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // Linking to both label edges centres this element on the label's row.
        constrainAs.top.linkTo(anchor = settlementOrderLabel.top)
        constrainAs.bottom.linkTo(anchor = settlementOrderLabel.bottom)
        constrainAs.end.linkTo(anchor = constrainAs.parent.end, margin = horizontalPadding)
    }
}
