/*
 * Hides the remove button when its animation ends; INVISIBLE keeps the button's layout space.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.Button

internal class ChartViewRemoveButtonAnimatorListener(private val removeButton: Button)
    : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        removeButton.visibility = View.INVISIBLE
    }
}
