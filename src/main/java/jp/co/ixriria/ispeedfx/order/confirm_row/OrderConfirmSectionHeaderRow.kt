/*
 * Non-selectable section header row with a resource background color and an optional 12 dp wide
 * color mark along its left edge.
 */
package jp.co.ixriria.ispeedfx.order.confirm_row

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class OrderConfirmSectionHeaderRow : OrderConfirmBaseRow {
    /**
     * Stored without redrawing; onDraw reads markColor, not this.
     */
    var buySell: BuySellCode? = null

    /**
     * Null skips the mark entirely; the setter invalidates so a new color repaints at once.
     */
    var markColor: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        canSelectRow = false
    }

    override fun onUpdateSkin() {
        titleLabel?.setTextColor(Skin.basic)

        // The background is reapplied along with the title color each time the skin updates.
        setBackgroundColor(ContextCompat.getColor(context, R.color.OrderSectionHeaderBackgroundColor))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The mark is drawn after super.onDraw, covering the full row height from the left edge.
        val mc = markColor ?: return

        paint.color = mc
        paint.style = Paint.Style.FILL

        canvas.drawRect(Rect(0, 0, dpToPx(12), height), paint)
    }

    val titleLabel: TextView? get() = findViewById(androidx.media.R.id.title)
}
