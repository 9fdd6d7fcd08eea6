/*
 * Sets the shared flag on a double tap whose action is ACTION_DOWN, and returns false so the
 * detector does not claim the event.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.jvm.internal.Ref

internal class ChartViewAxisGestureListener(private val isDoubleTapping: Ref.BooleanRef)
    : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            isDoubleTapping.element = true
        }
        return false
    }
}
