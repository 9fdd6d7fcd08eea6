/*
 * View that draws nothing itself: each onDraw passes its full bounds, the canvas and a preset
 * paint to the listener, which does the actual drawing.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R

class ColumnHeaderView : View {

    interface Listener {
        fun onDrawHeader(header: ColumnHeaderView, rect: Rect, canvas: Canvas, paint: Paint)
    }

    var listener : Listener? = null

    /**
     * Created on first draw with the section header text color from resources, and the same
     * instance is reused with its text size reset on each draw.
     */
    private val paint: Paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context,R.color.sectionHeaderTextColor)
        }
    }

    private val rect = Rect()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        rect.left = 0
        rect.top = 0
        rect.right = width
        rect.bottom = height

        // Text size tracks the view, so a 40 px tall header gets 20 px text.
        paint.textSize = rect.height() * 0.5f
        listener?.onDrawHeader(this, rect, canvas, paint)
    }
}
