/*
 * Animator listener that waits 3000 ms on a Handler after the watched animation ends, then starts
 * the given dismiss animator.
 */
package jp.co.ixriria.ispeedfx

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.os.Handler

class ShowBannerDismissListener(val dismissAnimator: ValueAnimator) : AnimatorListenerAdapter() {
    //アニメーションの終了判定
    override fun onAnimationEnd(animation: Animator) {
        val handler = Handler()
        handler.postDelayed({
            dismissAnimator.start()
        }, 3000)
    }
}
