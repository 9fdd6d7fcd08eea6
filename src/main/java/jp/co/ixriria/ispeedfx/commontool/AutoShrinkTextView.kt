/*
 * Text view that, after each measure pass with a nonzero width, lowers its text size in whole
 * pixels until the text fits, then fixes its height to one line of the font at that size.
 * shrinkTextSize runs the search and asks getTextWidth for the width at each candidate size.
 */
package jp.co.ixriria.ispeedfx.commontool

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

class AutoShrinkTextView : AppCompatTextView {
    /**
     * Separate paint used only for width estimates; getTextWidth sets only its size and takes
     * nothing else from the view's own paint.
     */
    private val mPaint = Paint()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (measuredWidth > 0) {
            shrinkTextSize()
        }
    }

    private fun shrinkTextSize() {
        var newTextSize = this.textSize
        // Steps down one pixel at a time until the text, plus the 10 px slack from getTextWidth,
        // fits the measured width, or the minimum text size is reached.
        while (newTextSize > MIN_TEXT_SIZE && measuredWidth < getTextWidth(newTextSize)){
            newTextSize = (newTextSize - 1).coerceAtLeast(MIN_TEXT_SIZE)
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize)

        val fontMetrics = textMetricsParamsCompat.textPaint.fontMetrics
        val lineHeight = fontMetrics.bottom - fontMetrics.top
        // Height is the full font extent from top to bottom, so the view is exactly one line tall.
        this.setHeight(lineHeight.toInt())

    }
    fun getTextWidth(newTextSize: Float): Float{
        mPaint.textSize = newTextSize
        return  mPaint.measureText(this.text.toString()) + 10
    }

    companion object {
        private const val MIN_TEXT_SIZE = 1.0f
    }
}
