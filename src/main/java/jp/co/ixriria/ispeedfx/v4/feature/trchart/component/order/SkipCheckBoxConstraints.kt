/*
 * Places a full-width element verticalPadding below skipCheckBox, inset by horizontalPadding on
 * both sides. It also ties the element to the parent's bottom, so the layout keeps extra space
 * beneath it.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class SkipCheckBoxConstraints(
    private val skipCheckBox: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The width equals the parent's width minus twice horizontalPadding. For example, a
            // 360dp parent with 16dp padding gives 328dp.
            width = Dimension.fillToConstraints

            top.linkTo(skipCheckBox.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
            end.linkTo(parent.end, margin = horizontalPadding)
            // The bottom margin is verticalPadding plus a fixed 50dp, so 8dp padding reserves
            // 58dp. The height is not set, so the element sits between the top and bottom links
            // instead of stretching.
            bottom.linkTo(parent.bottom, margin = verticalPadding + 50.dp)
        }
    }
}
