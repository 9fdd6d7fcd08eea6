/*
 * Measures a chart frame whose width scales with the allowed time span divided by the visible time
 * span. Height is taken from the spec unchanged.
 */
package jp.co.ixriria.ispeedfx.chart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * チャート表示用FrameLayout
 */
class ContentFrameLayout : FrameLayout {
    /** 画面上の許容される時間範囲  */
    var timeLimit: Range? = null
    /** 画面上の時間範囲  */
    var timeRange: Range? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        val tl = timeLimit
        val tr = timeRange
        // A width of 1000 with a limit span of 300 and a visible span of 100 gives 3000. If either
        // range is unset, the spec width is used.
        val w: Int = if (tr == null || tl == null) {
            width
        } else {
            (width * (tl.max - tl.min) / (tr.max - tr.min)).toInt()
        }

        setMeasuredDimension(w, height)
    }
}
