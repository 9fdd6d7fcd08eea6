/*
 * Draws a fixed 2dp-wide strip along the parent's start edge, with no margin. It runs vertically
 * from the top of settlementOrderLabel to the bottom of settlementExpirationDateLabel.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class SettlementLabelSpanConstraints(
    private val settlementOrderLabel: ConstrainedLayoutReference,
    private val settlementExpirationDateLabel: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            width = Dimension.value(2.dp)
            // fillToConstraints lets the height grow with the distance between the two labels.
            // That distance shrinks to nothing if the second label's bottom sits above the first
            // label's top.
            height = Dimension.fillToConstraints

            top.linkTo(settlementOrderLabel.top)
            bottom.linkTo(settlementExpirationDateLabel.bottom)
            start.linkTo(parent.start)
        }
    }
}
