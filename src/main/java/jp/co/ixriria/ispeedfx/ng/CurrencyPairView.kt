/*
 * Draws a currency pair's display name with an optional suffix, plus two flag images when a flag
 * layout is active. Assigning currencyPairCode or optionText redraws the view. onDraw resolves the
 * code through symbol(), picks the name by the display-mode preference, then uses the first
 * matching layout: one-line, service, country-flag preference, or text-only. Flag bitmaps are
 * decoded from drawable resources named after each currency and kept in a companion-object cache
 * shared by every instance.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class CurrencyPairView: View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var textColor = ContextCompat.getColor(context, R.color.BasicForegroundColor)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var optionText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Renames the JVM setter generated for this property, because it would otherwise clash with
     * the explicit setCurrencyPairCode(Int?) below; both compile to the same signature.
     */
    @set:JvmName("setCurrencyPairCodeValue")
    var currencyPairCode: Int? = null
        set(value) {
            field = value
            invalidate()
        }
    fun setCurrencyPairCode(code: Int?) { currencyPairCode = code }

    /**
     * Unlike currencyPairCode and optionText, assigning either mode does not call invalidate, so
     * the change only shows on the next draw.
     */
    var isOneLineMode = false
    var isServiceMode = false
    /**
     * The property already generates a JVM setter named setServiceMode(boolean), so this function
     * takes a different JVM name; Kotlin callers still call it as setServiceMode.
     */
    @JvmName("setServiceModeValue") fun setServiceMode(mode: Boolean) { isServiceMode = mode }

    companion object {
        /**
         * Keyed by the currency string exactly as passed, so differently cased codes get separate
         * entries for the same drawable. Entries are never removed, and currencies with no
         * drawable are not stored, so they are looked up again on each call.
         */
        var currencyBitmaps = mutableMapOf<String, Bitmap>()

        fun getCurrencyBitmap(currency: String): Bitmap? {
            return getCurrencyBitmap(App.context, currency)
        }

        fun getCurrencyBitmap(context: Context, currency: String): Bitmap? {
            currencyBitmaps[currency]?.let {
                return it
            }
            val resources = context.resources
            val filename = "flag_" + currency.lowercase()
            val resource = resources.getIdentifier(filename, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name.
            if (resource == 0) {
                return null
            }
            val bitmap = BitmapFactory.decodeResource(context.resources, resource)
            currencyBitmaps[currency] = bitmap
            return bitmap
        }
    }

    override fun onDraw(canvas: Canvas) {
        // Nothing is drawn until a code is set and symbol() resolves it.
        val currencyPairCode = currencyPairCode ?: return
        val symbol = symbol(currencyPairCode) ?: return

        val paint = paint
        val width = width
        val height = height

        val displayMode = displayMode
        val currencyPairName = when(displayMode) {
            CurrencyPairDisplayMode.NORMAL -> symbol.name
            CurrencyPairDisplayMode.EN -> symbol.nameEn
        }

        // These stay empty in the text-only layout, and their zero width is what skips flag
        // drawing at the end.
        var leftRoundFlagRect = Rect()
        var rightRoundFlagRect = Rect()
        val padding = 2

        paint.color = textColor

        if (isOneLineMode) {
            // E.g. height 60 gives flagWidth 45, left flag (0,2,45,45), right flag (47,2,92,45),
            // and text from x=94 at size 40.5.
            val flagWidth = (height * 2.25f / 3f).toInt()
            leftRoundFlagRect = Rect(0, padding, flagWidth, flagWidth)
            rightRoundFlagRect = Rect(leftRoundFlagRect.right + padding, padding, leftRoundFlagRect.right + flagWidth + padding, flagWidth)

            val textRect = Rect(rightRoundFlagRect.right + padding, 0, width, flagWidth)
            val tx = flagWidth * 0.9f
            // Only assigns when the size differs, leaving the shared paint untouched otherwise.
            if (paint.textSize != tx) {
                paint.textSize = tx
            }

            canvas.drawTextInRect(currencyPairName + optionText, textRect, CanvasTextAlignment.LEFT_MIDDLE, paint)
        } else if (isServiceMode) {
            // Service mode overrides textColor with black.
            paint.color = Color.BLACK
            val flagWidth = (height * 2.25f / 3.0f).toInt()
            leftRoundFlagRect = Rect(0, padding, flagWidth, flagWidth)
            rightRoundFlagRect = Rect(leftRoundFlagRect.right + padding, padding, leftRoundFlagRect.right + flagWidth + padding, flagWidth)

            val textRect = Rect(rightRoundFlagRect.right + padding, 0, width, flagWidth)
            val tx = flagWidth * 0.9f
            if (paint.textSize != tx) {
                paint.textSize = tx
            }

            canvas.drawTextInRect(currencyPairName + optionText, textRect, CanvasTextAlignment.LEFT_MIDDLE, paint)
        } else if (isDisplayCountryFlags) {
            // E.g. width 200, height 90: textHeight 60 and flagWidth 40, flags side by side at x
            // 60–100 and 100–140, y 10–50, and the name in the bottom band y 60–90 at size 34.
            var textRect = Rect(0, 0, width, height)
            val textHeight = (height * 2.0f / 3.0f).toInt()
            val flagWidth = (textHeight * 2.0f / 3.0f).toInt()
            val hMiddle = width / 2
            val top = (textHeight - flagWidth) / 2
            val bottom = top + flagWidth
            leftRoundFlagRect = Rect(hMiddle - flagWidth, top, hMiddle, bottom)
            rightRoundFlagRect = Rect(hMiddle, top, hMiddle + flagWidth, bottom)
            textRect.top = textHeight

            val tx = flagWidth * 0.85f
            if (paint.textSize != tx) {
                paint.textSize = tx
            }

            canvas.drawTextInRect(currencyPairName + optionText, textRect, paint)
        } else {
            val textRect = Rect(0, 0, width, height)
            // Text size scales with width here, e.g. 50 for a view 200 pixels wide.
            val tx = width * 0.25f
            if (paint.textSize != tx) {
                paint.textSize = tx
            }

            canvas.drawTextInRect(currencyPairName + optionText, textRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
        }

        if (leftRoundFlagRect.width() > 0) {
            getCurrencyBitmap(context, symbol.name1)?.let {
                canvas.drawBitmpInRect(it , leftRoundFlagRect, paint)
            }

            getCurrencyBitmap(context, symbol.name2)?.let {
                canvas.drawBitmpInRect(it , rightRoundFlagRect, paint)
            }
        }
    }

    /**
     * Read from preferences on every draw; changing the preference does not invalidate this view.
     */
    private val isDisplayCountryFlags: Boolean
        get() {
            return App.preferences.isDisplayCountryFlags
        }

    private val displayMode: CurrencyPairDisplayMode
        get() {
            return App.preferences.currencyPairDisplayMode
        }
}
