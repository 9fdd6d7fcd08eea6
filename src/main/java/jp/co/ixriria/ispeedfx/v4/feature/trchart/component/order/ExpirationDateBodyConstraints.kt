package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Sits a composable below a referenced element and spans the parent's full width, less the same
 * padding on each side.
 */
internal class ExpirationDateBodyConstraints(
    private val expirationDateBody: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp
) : Function1<ConstrainScope, Unit> {

    override fun invoke(
        constrainAs: ConstrainScope,
    ) {
        // With both sides using horizontalPadding, a 360dp parent and 16dp padding leave 360 - 2 ×
        // 16 = 328dp of width.
        constrainAs.width = Dimension.fillToConstraints
        constrainAs.top.linkTo(anchor = expirationDateBody.bottom, margin = verticalPadding)
        // Start and end must both be linked for fillToConstraints to have a span to fill.
        constrainAs.start.linkTo(anchor = constrainAs.parent.start, margin = horizontalPadding)
        constrainAs.end.linkTo(anchor = constrainAs.parent.end, margin = horizontalPadding)
    }
}
