package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

// A 2dp wide bar at the parent's start, spanning from the buy/sell label to the expiration date label.
internal class NewOrderScreenSideBar(
    private val buySellLabel: ConstrainedLayoutReference,
    private val expirationDateLabel: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(p1: ConstrainScope) {
        // Width is fixed at 2dp whatever the content.
        p1.width = Dimension.value(2.dp)
        // Height is stretched from buySellLabel's top to expirationDateLabel's bottom, so the bar
        // grows with every row between them.
        p1.height = Dimension.fillToConstraints
        p1.top.linkTo(buySellLabel.top)
        p1.bottom.linkTo(expirationDateLabel.bottom)
        p1.start.linkTo(p1.parent.start)
    }
}
