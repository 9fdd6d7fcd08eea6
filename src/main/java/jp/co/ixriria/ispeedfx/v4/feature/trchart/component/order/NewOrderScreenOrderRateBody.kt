package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

// Aligns the element with the parent's start and the top of the order rate body.
internal class NewOrderScreenOrderRateBody(
    private val horizontalPadding: Dp,
    private val orderRateBody: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        // The start padding keeps the element in line with the other start-aligned rows.
        p1.start.linkTo(p1.parent.start, horizontalPadding)
        // Tops are flush, with no margin, and the bottom is left free.
        p1.top.linkTo(orderRateBody.top)
    }
}
