/*
 * Draws a currency pair as two flag bitmaps followed by the pair name, laid out left to right
 * within the view's height. onDraw resolves the pair from currencyPairCode, picks the name from
 * the display-mode preference, and draws flags when the flag preference or isCallFromCircleMeter
 * is set. Flag bitmaps come from a companion-level cache shared by every instance and filled on
 * demand from drawable resources. Setting currencyPairCode invalidates the view, while preference
 * changes show only on the next redraw.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class HorizontalCurrencyPairView : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /** 国名を表示するか */
    var isDisplayCountryName = true

    /** CircleMeterViewから参照されているか */
    var isCallFromCircleMeter = false

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 通貨ペアコード */
    @set:JvmName("setCurrencyPairCodeValue")
    var currencyPairCode: Int? = null
        set(value) {
            field = value
            invalidate()
        }
    fun setCurrencyPairCode(code: Int?) { currencyPairCode = code }

    /** 国旗表示するか */
    private val isDisplayCountryFlags  get() =  App.preferences.isDisplayCountryFlags

    /** 通貨ペア表示モード */
    private val displayMode get() = App.preferences.currencyPairDisplayMode

    override fun onDraw(canvas: Canvas) {
        // A null code draws nothing.
        val symbol = currencyPairCode?.let { symbol(it) } ?: return
        var offset = dpToPx(2)
        val pairName = when (displayMode) {
            CurrencyPairDisplayMode.NORMAL -> symbol.name
            CurrencyPairDisplayMode.EN -> symbol.nameEn
        }
        if (isDisplayCountryFlags || isCallFromCircleMeter) {
            val widthFor1st = width / 2
            // Each flag is a square as tall as the view, with a 2px gap. For height 40 and
            // starting offset o, rect1 spans o..o+40, rect2 spans o+42..o+82, and offset then
            // moves to o+84.
            val rect1 = Rect(offset, 0, offset + height, height)

            val rect2 = Rect(offset + height + 2, 0, offset + height + 2 + height, height)

            getCurrencyBitmap(symbol.name1)?.let {
                canvas.drawBitmpInRect(it, rect1, paint)
            }
            getCurrencyBitmap(symbol.name2)?.let {
                canvas.drawBitmpInRect(it, rect2, paint)
            }

            offset += (height + 2) * 2
        }
        if (isDisplayCountryName) {
            val rect3 = Rect(offset + dpToPx(4), 0, width, height)
            paint.color = Skin.basic
            // Text size is 0.8 of the text rect's height, e.g. 32px for a 40px-tall view. The
            // paint is only updated when that value changes.
            val textSize = rect3.height() * 2.4f / 3
            if (paint.textSize != textSize) {
                paint.textSize = textSize
            }
            canvas.drawTextInRect(
                text = pairName,
                rect = rect3,
                textAlignment = CanvasTextAlignment.LEFT_MIDDLE,
                paint = paint
            )
        }
    }

    companion object {
        /** 国旗画像のキャッシュ */
        var currencyBitmaps: MutableMap<String, Bitmap> = mutableMapOf()

        fun getCurrencyBitmap(currency: String): Bitmap? {

            val context = App.context

            // Only flags that are found are cached. A currency with no matching drawable repeats
            // the getIdentifier lookup on every call.
            currencyBitmaps[currency]?.let {
                return it
            }
            val resId =
                context.resources.getIdentifier("flag_${currency.lowercase()}", "drawable", context.packageName)
            if( resId == 0 ) return null
            val bitmap =
                BitmapFactory.decodeResource(context.resources, resId)
            currencyBitmaps[currency] = bitmap
            return bitmap
        }
    }
}
