/*
 * Frame that fills itself with one ImageButton and keeps every touch for itself. It intercepts all
 * events before the button sees them. While it handles them, it forbids its parents from
 * intercepting, so an enclosing scroller cannot take over the gesture. Each of the three
 * constructors repeats the same button setup.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageButton

import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParams

class MyPageButton : FrameLayout {

    lateinit var button: ImageButton

    constructor(context: Context) : super(context) {

        button = ImageButton(context)
        addView(button)
        // The button is stretched to the frame's size so its image covers the whole control.
        button.getFrameLayoutParams().let {
            it?.width  = LayoutParams.MATCH_PARENT
            it?.height = LayoutParams.MATCH_PARENT
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        button = ImageButton(context)
        addView(button)
        button.getFrameLayoutParams().let {
            it?.width  = LayoutParams.MATCH_PARENT
            it?.height = LayoutParams.MATCH_PARENT
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        button = ImageButton(context)
        addView(button)
        button.getFrameLayoutParams().let {
            it?.width  = LayoutParams.MATCH_PARENT
            it?.height = LayoutParams.MATCH_PARENT
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true sends every event to this frame's onTouchEvent instead of to the child
        // button.
        return true
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        parent?.requestDisallowInterceptTouchEvent(true)
        return super.onTouchEvent(ev)
    }
}
