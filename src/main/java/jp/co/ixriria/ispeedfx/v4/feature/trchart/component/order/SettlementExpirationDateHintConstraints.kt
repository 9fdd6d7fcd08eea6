/*
 * Anchors an element below settlementExpirationDateBody with a gap of verticalPadding, and
 * horizontalPadding in from the parent's start. No end or bottom link is set, so the element keeps
 * its content size.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class SettlementExpirationDateHintConstraints(
    private val settlementExpirationDateBody: ConstrainedLayoutReference,
    val verticalPadding: Dp,
    val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(settlementExpirationDateBody.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
        }
    }
}
