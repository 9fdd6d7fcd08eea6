package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

// Places the element at the parent's start, just below the order rate label.
internal class NewOrderScreenOrderRateLabel(
    private val horizontalPadding: Dp,
    private val orderRateLabel: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        p1.start.linkTo(p1.parent.start, horizontalPadding)
        // The top sits directly on the label's bottom with no gap, and the bottom is left free.
        p1.top.linkTo(orderRateLabel.bottom)
    }
}
