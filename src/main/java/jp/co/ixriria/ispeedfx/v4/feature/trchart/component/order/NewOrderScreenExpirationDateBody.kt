package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

// Aligns the element with the parent's start and vertically with the expiration date body.
internal class NewOrderScreenExpirationDateBody(
    private val horizontalPadding: Dp,
    private val expirationDateBody: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    /**
     * The element shares its start padding with the other label rows.
     */
    override fun invoke(p1: ConstrainScope) {
        p1.start.linkTo(p1.parent.start, horizontalPadding)
        // With both top and bottom linked, the element is centred vertically on
        // expirationDateBody.
        p1.top.linkTo(expirationDateBody.top)
        p1.bottom.linkTo(expirationDateBody.bottom)
    }
}
