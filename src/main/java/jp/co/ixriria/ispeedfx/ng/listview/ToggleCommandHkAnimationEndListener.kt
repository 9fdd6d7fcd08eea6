/*
 * When the animation ends, this removes every NGListCommandView from innerLayout except the one
 * the shared reference holds at that moment. It then clears the fragment's isSelectRowOpenRunning
 * flag.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

class ToggleCommandHkAnimationEndListener(private val innerLayout: FrameLayout, private val commandView: Ref.ObjectRef<View?>, private val fragment: NGListFragment): AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Iterate backwards so removals don't shift the remaining indices
        for (i in innerLayout.childCount - 1 downTo 0) {
            val child = innerLayout.getChildAt(i)
            if (child != commandView.element && child is NGListCommandView) {
                innerLayout.removeView(child)
            }
        }
        // This clears the first flag, not isSelectRowOpenRunning2.
        fragment.isSelectRowOpenRunning = false
    }
}
