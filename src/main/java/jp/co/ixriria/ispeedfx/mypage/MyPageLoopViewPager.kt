/*
 * A looping pager whose swiping can be switched off: when isEnableScroll is false, both touch
 * handling and interception return false, so the pager neither turns pages nor takes gestures from
 * its children.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import jp.co.ixriria.ispeedfx.core.LoopingViewPager

class MyPageLoopViewPager : LoopingViewPager {
    var isEnableScroll: Boolean = true

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnableScroll) super.onTouchEvent(ev) else false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnableScroll) super.onInterceptTouchEvent(ev) else false
    }
}
