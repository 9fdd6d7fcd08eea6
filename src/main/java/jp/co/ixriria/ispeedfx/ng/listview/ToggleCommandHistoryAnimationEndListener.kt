/*
 * Removes every NGListCommandView from innerLayout except the view given at construction when the
 * animation ends. It then clears isSelectRowOpenRunning2, the flag that ToggleCommandHkRowListener
 * sets before a history toggle.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.FrameLayout

class ToggleCommandHistoryAnimationEndListener(private val innerLayout: FrameLayout, private val commandView: View, private val fragment: NGListFragment) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Iterate backwards so removals don't shift the remaining indices
        for (i in innerLayout.childCount - 1 downTo 0) {
            val child = innerLayout.getChildAt(i)
            // The view to keep is fixed when the listener is built, unlike the shared reference
            // used by the other end listeners.
            if (child != commandView && child is NGListCommandView) {
                innerLayout.removeView(child)
            }
        }
        fragment.isSelectRowOpenRunning2 = false
    }
}
