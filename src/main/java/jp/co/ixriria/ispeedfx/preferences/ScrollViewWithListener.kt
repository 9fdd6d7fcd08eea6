/*
 * A ScrollView that reports every scroll-position change to one optional listener, after the base
 * class has handled it. Setting a listener replaces any earlier one.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class ScrollViewWithListener @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): ScrollView(context, attrs, defStyle) {

    interface OnScrollChangedListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var mOnScrollChangedListener: OnScrollChangedListener? = null

    fun setOnScrollListener(listenerOn: OnScrollChangedListener) {
        this.mOnScrollChangedListener = listenerOn
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The safe call means that scrolling before any listener is set only runs the base
        // handling.
        mOnScrollChangedListener?.onScrollChanged(l, t, oldl, oldt)
    }
}
