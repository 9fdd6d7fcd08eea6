/*
 * Anchors an element verticalPadding below noteIcon's bottom and horizontalPadding in from the
 * parent's start. No end or bottom link is set, so the element keeps its own content size and is
 * left-aligned under the icon.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class NoteIconBelowConstraints(
    private val noteIcon: ConstrainedLayoutReference,
    private val verticalPadding: Dp,
    private val horizontalPadding: Dp,
) : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(noteIcon.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
        }
    }
}
