package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.constraintlayout.compose.ConstrainScope

// Pins the element to the start, end and top of its parent.
internal object NewOrderScreenFillParent : (ConstrainScope) -> Unit {
    /**
     * Bottom stays unlinked, so only the top is fixed vertically.
     */
    override fun invoke(p1: ConstrainScope) {
        p1.start.linkTo(p1.parent.start)
        p1.end.linkTo(p1.parent.end)
        p1.top.linkTo(p1.parent.top)
    }
}
