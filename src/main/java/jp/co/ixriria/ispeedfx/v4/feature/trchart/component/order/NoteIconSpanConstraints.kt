/*
 * Lays an element beside noteIcon on the same row. It is centred vertically on the icon through
 * top and bottom links, and stretched from barrierMargin past the icon's end to horizontalPadding
 * before the parent's end.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class NoteIconSpanConstraints(
    private val noteIcon: ConstrainedLayoutReference,
    private val barrierMargin: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            // The width is measured from the icon's end rather than from a barrier. A wider
            // noteIcon therefore directly shrinks this element: with a 24dp icon at 16dp, an 8dp
            // margin and a 360dp parent, the width is 360 − 16 − 48 = 296dp.
            width = Dimension.fillToConstraints

            top.linkTo(noteIcon.top)
            bottom.linkTo(noteIcon.bottom)
            start.linkTo(noteIcon.end, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
        }
    }
}
