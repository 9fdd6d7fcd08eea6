/*
 * At the end of an animation, runs the callback held in the shared Ref, then the optional
 * completion handler, then asks the fragment's chart to resize.
 */
package jp.co.ixriria.ispeedfx.order

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import kotlin.jvm.internal.Ref

internal class BottomAreaAnimatorListener(private val complete: Ref.ObjectRef<(() -> Unit)?>, private val completionHandler: (() -> Void)?,
                                          private val fragment: ASSpeedFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        complete.element?.invoke()
        completionHandler?.invoke()
        fragment.chart?.notifyResize()
    }
}
