/*
 * An animator listener that runs the given end callback when the animation ends, including after
 * it is cancelled.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class RemoveAllLineButtonsAnimatorListener(val end: () -> Unit) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        end()
    }
}
