/*
 * A ScrollView whose scrolling can be turned off. While isEnableScroll is false, it neither
 * intercepts nor handles touches, so the events are left to its children. isPanelEditing only
 * stores the flag that the page fragment sets on it.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class MyPageScrollView : ScrollView {

    var isPanelEditing = false

    var isEnableScroll: Boolean = true
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScroll) {
            super.onTouchEvent(ev)
        } else {
            false
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (isEnableScroll) {
            super.onInterceptTouchEvent(ev)
        } else {
            false
        }

    }
}
