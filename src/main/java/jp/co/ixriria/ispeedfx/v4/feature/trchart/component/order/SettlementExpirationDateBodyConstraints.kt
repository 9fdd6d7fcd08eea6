package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

/**
 * Aligns a composable with the parent's start and centres it vertically on a referenced element by
 * linking to both of that element's edges. The constructor takes the padding before the reference,
 * unlike its sibling classes, so positional calls must keep that order.
 */
internal class SettlementExpirationDateBodyConstraints(
    private val horizontalPadding: Dp,
    private val settlementExpirationDateBody: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        constrainAs.start.linkTo(anchor = constrainAs.parent.start, margin = horizontalPadding)
        // Linking top to top and bottom to bottom centres the element on the reference under the
        // default bias.
        constrainAs.top.linkTo(anchor = settlementExpirationDateBody.top)
        constrainAs.bottom.linkTo(anchor = settlementExpirationDateBody.bottom)
    }
}
