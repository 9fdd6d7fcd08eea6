/*
 * ScrollView that hosts the list rows on the skin's basic background. It draws a 1 dp border line
 * across the top of the visible area. Each scroll change is forwarded to onNGScrollChanged, and
 * isScrolling is recomputed from it.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ScrollView

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

public class NGListView : ScrollView {

    public var onNGScrollChanged: OnNGScrollChangeListener? = null
    public var isScrolling: Boolean = false

    constructor(context: Context) : super(context) {
        this.setBackgroundColor(Skin.basicBG)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setBackgroundColor(Skin.basicBG)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setupPullToRefresh() {
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val strokeWidth = 1.dpToPxFloat()
        // onDraw runs before dispatchDraw, so the line drawn there uses the current skin border
        // color.
        paint.apply {
            color = Skin.tableViewCellBorder
            setStrokeWidth(strokeWidth);
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // The canvas is in scrolled coordinates, so scrollY places the line at the visible top
        // edge, above the children.
        val top = scrollY.toFloat()
        canvas.drawLine(0f, top, width.toFloat(), top, paint)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        this.scrollChanged(l, t, oldl, oldt)
    }

    private fun scrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        this.onNGScrollChanged?.onScrollChanged(l, t, oldl, oldt)

        // For example, t = 100 and oldt = 98 gives true when measuredHeight is over 100. Any
        // change below 2 px, or t = 0, gives false.
        this.isScrolling = (Math.abs(t - oldt) >= 2) && (measuredHeight>t)  && (t != 0)
    }
}
