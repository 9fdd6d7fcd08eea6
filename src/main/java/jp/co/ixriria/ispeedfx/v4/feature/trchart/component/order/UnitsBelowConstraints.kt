/*
 * Anchors an element verticalPadding below unitsBody and horizontalPadding in from the parent's
 * end, so it is right-aligned under that reference. With no start or bottom link, its size comes
 * from its own content.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class UnitsBelowConstraints(
    private val unitsBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(unitsBody.bottom, margin = verticalPadding)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
