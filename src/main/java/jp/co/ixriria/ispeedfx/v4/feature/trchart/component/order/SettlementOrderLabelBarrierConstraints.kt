package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope

/**
 * Places a composable just past a vertical barrier, on the same row as a referenced label. It
 * links no end, so its own width is kept, and it stays clear of every element the barrier tracks.
 */
internal class SettlementOrderLabelBarrierConstraints(
    private val settlementOrderLabel: ConstrainedLayoutReference,
    private val endBarrier: ConstraintLayoutBaseScope.VerticalAnchor,
    private val barrierMargin: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // The two links together centre this element vertically on the label, even when the two
        // heights differ.
        constrainAs.top.linkTo(anchor = settlementOrderLabel.top)
        constrainAs.bottom.linkTo(anchor = settlementOrderLabel.bottom)
        constrainAs.start.linkTo(anchor = endBarrier, margin = barrierMargin)
    }
}
