/*
 * Draws a buy or sell quote button as a custom slanted shape showing a live price, a direction
 * arrow and a round order mark. Setting rate compares the new value with the previous one to pick
 * an up or down arrow, splits the price into parts and redraws. Arrow and flash states are cleared
 * by delayed runnables posted on the view's handler, and end after 1 s and 0.5 s. Whether the
 * button is buy or sell comes only from its tag, which picks the colours and mirrors the layout.
 * Touches are throttled across every instance through one shared timestamp.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.Button

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.PriceParts
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

class StreamingButton : Button {
    /**
     * Set this before rate: the digits found here reach priceParts only inside the rate setter, so
     * a rate that doesn't change keeps the old digits. When symbol returns null, the previous
     * decimalDigits is kept.
     */
    var currencyPairCode: Int = 0
        set(value) {
            field = value
            symbol(value)?.let { decimalDigits = it.decimalDigits }
        }

    /**
     * Posted one second after a non-neutral tick to clear the arrow. It calls invalidate itself
     * because indicator has no setter that redraws.
     */
    private val run = Runnable {
        indicator = TickIndicator.NEUTRAL
        invalidate()
    }

    /**
     * Posted by flash; the isFlashing setter redraws.
     */
    private val runFlash = Runnable {
        isFlashing = false
    }

    private var indicator: TickIndicator = TickIndicator.NEUTRAL
    private var priceParts: PriceParts = PriceParts()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var decimalDigits: Int = 0

    /**
     * NaN marks "no price yet": the button is then drawn in the disabled colour with no text.
     */
    var rate: Double = Double.NaN
        set(value) {
            // NaN never equals itself, so assigning NaN over NaN still runs the body and redraws.
            if (field == value) {
                return
            }
            // 値動き矢印の設定
            if (! field.isNaN() && ! value.isNaN()) {
                // Direction is set only when both old and new values are real numbers; on the
                // first price after NaN, the previous indicator is kept. Example: 1.2345 then
                // 1.2350 gives UP.
                if (field < value) {
                    indicator = TickIndicator.UP
                } else if (value < field) {
                    indicator = TickIndicator.DOWN
                }
            }

            // The old value must be read above before it is overwritten here.
            field = value

            // priceParts の設定
            priceParts.decimalDigits = decimalDigits
            priceParts.price = value
            invalidate()

            // 値動き矢印の消去タイマーの設定
            if (indicator != TickIndicator.NEUTRAL) {
                // Without a handler (view not attached) the method returns after redrawing, and
                // the arrow stays until a later tick schedules the reset.
                val handler = this.handler ?: return
                // Removing first means each new tick restarts the full one-second window, so the
                // arrow clears only after a second with no change in direction.
                handler.removeCallbacks(run)
                handler.postDelayed(run, 1000L)
            }
        }
    private var isFlashing: Boolean = false
        set(value) {
            field = value
            invalidate()
        }
    /**
     * Both this function and the property setter below write the same field; the JvmName renames
     * the property setter so its JVM signature doesn't clash with this one.
     */
    fun setOrderLocked(locked: Boolean) { isOrderLocked = locked }
    @set:JvmName("setOrderLockedValue")
    var isOrderLocked: Boolean = false
        set(value) {
            field = value
            invalidate()
        }

    // カラーリソースはスキン適用範囲外
    private var demoTextColor: Int = Color.WHITE
    /**
     * These fields are read once, when the view is built; a later skin change is not seen by an
     * existing button.
     */
    private var demoBackgroundColor: Int = Color.CYAN
    private var buyTextColor: Int = getSkinColor("StreamingBuyButtonForegroundColor")
    private var sellTextColor: Int = getSkinColor("StreamingSellButtonForegroundColor")
    private var buyBackgroundColor: Int = ContextCompat.getColor(context, R.color.StreamingBuyButtonBackgroundColor)
    private var sellBackgroundColor: Int = ContextCompat.getColor(context, R.color.StreamingSellButtonBackgroundColor)
    private var borderColor: Int = getSkinColor("ButtonBorderColor")
    private var buyFlashColor: Int = getSkinColor("StreamingBuyFlashButtonBackgroundColor")
    private var disableBackgroundColor: Int = getSkinColor("StreamingDisableButtonBackgroundColor")
    private var disableFlashColor: Int = getSkinColor("StreamingDisableFlashButtonBackgroundColor")
    private var buyMarkBackgroundColor: Int = ContextCompat.getColor(context, R.color.StreamingBuyButtonMarkBackgroundColor)
    private var buyMarkTextColor: Int = getSkinColor("StreamingBuyButtonMarkForegroundColor")
    private var sellMarkBackgroundColor: Int = ContextCompat.getColor(context, R.color.StreamingSellButtonMarkBackgroundColor)
    private var sellMarkTextColor: Int = getSkinColor("StreamingSellButtonMarkForegroundColor")

    // デモモード関連
    private var demoFGColor: Int = getSkinColor("DemoForegroundColor")
    private var demoBGColor: Int = getSkinColor("DemoBackgroundColor")

    // 値動き矢印
    private var upImage: Bitmap? = null
    /**
     * Decoded in each constructor; a failed decode leaves null, and onDraw then skips the arrow.
     */
    private var upImageDisabled: Bitmap? = null
    private var downImage: Bitmap? = null
    private var downImageDisabled: Bitmap? = null

    // 狭い画面向けレイアウト
    private var isNarrow = false

    /**
     * The view's own background is made transparent, so only the path drawn in onDraw shows. All
     * three constructors do the same setup.
     */
    constructor(context: Context) : super(context) {
        setBackgroundColor(Color.TRANSPARENT)

        upImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up)
        upImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up_desable)
        downImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down)
        downImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down_desable)
        isNarrow = Device.isNarrowDisplay(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(Color.TRANSPARENT)

        upImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up)
        upImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up_desable)
        downImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down)
        downImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down_desable)
        isNarrow = Device.isNarrowDisplay(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setBackgroundColor(Color.TRANSPARENT)

        upImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up)
        upImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_up_desable)
        downImage = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down)
        downImageDisabled = BitmapFactory.decodeResource(context.resources, R.drawable.arrow_rate_down_desable)
        isNarrow = Device.isNarrowDisplay(context)
    }

    /**
     * Every call rebuilds the path and layout from the current size, so a resize needs no extra
     * handling. Paint state carries over between calls, so typeface and size are reset near the
     * top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val textColor = if (isBuy) buyTextColor else sellTextColor

        // ボタンカラー
        var color: Int = if (isOrderLocked || rate.isNaN() || rate == 0.0) {
            disableBackgroundColor
        } else if (isBuy) {
            buyBackgroundColor
        } else {
            sellBackgroundColor
        }
        if (isFlashing) {
            /* 色空間をHSVに変換 */
            val hsv = FloatArray(3)
            // colorToHSV drops alpha and the one-argument HSVToColor returns an opaque colour.
            // Raising brightness by 15% turns V 0.6 into 0.69.
            Color.colorToHSV(color, hsv)
            /* 明度を変更 */
            hsv[2] = hsv[2] * 1.15f
            /* HSVを色に戻す */
            color = Color.HSVToColor(hsv)
        }

        // 注文ボタンカラー
        val orderButtonBackgroundColor: Int = if (isBuy) {
            buyMarkBackgroundColor
        } else {
            sellMarkBackgroundColor
        }
        val orderButtonTextColor: Int = if (isBuy) {
            buyMarkTextColor
        } else {
            sellMarkTextColor
        }

        // The previous draw leaves the typeface bold after the centre price part, so it is reset
        // here.
        paint.typeface = Typeface.DEFAULT
        paint.textSize = 20.dpToPxFloat()


        val width = this.width.toFloat()
        val height = this.height.toFloat()
        val cornerRadius = 10.dpToPxFloat()
        val offset = 20.dpToPxFloat()
        val path = Path()

        // ボタン外形（片側が斜めに落ちる角丸形状）
        val x1 = width - offset
        val z = 5.dpToPxFloat()
        val x2 = width - cornerRadius
        // Angle of the slanted right edge, which falls offset pixels across the full height.
        // Example: height 20 dp and offset 20 dp gives PI/4.
        val r = atan2(height, offset).toFloat()
        // Converts radians to degrees for Path.arcTo: PI/4 becomes 45.
        val radianToDegree: (Float)->(Float) = { i -> i / (PI.toFloat() / 2) * 90F }

        path.moveTo(x2, height)
        path.lineTo(cornerRadius, height)
        path.quadTo(0f - 0.0F, height, 0f, height - cornerRadius)
        path.lineTo(0F, cornerRadius + z)
        path.quadTo(0F - 0.0F, z, cornerRadius + 0.0F, z)
        path.lineTo(x1 - cornerRadius, z)
        // Rounds the top-right corner starting at 270 degrees (straight up) and sweeping r.
        path.arcTo(RectF(x1 - cornerRadius * 2, z, x1, cornerRadius + z), radianToDegree(PI.toFloat() * 3 / 2), radianToDegree(r))
        // The multiplication by zero makes this half the corner radius. The same value sets where
        // the slanted edge ends and the size of the bottom-right rounding.
        val space: Float = (cornerRadius * 0 + cornerRadius) / 2
        val l = x2 + cos(r.toDouble()).toFloat() * space
        val m = height - sin(r.toDouble()).toFloat() * space
        val space2 = tan(r / 2.0) * space
        path.lineTo(l, m)
        path.arcTo(RectF(l - space * 2, height - space * 2, l, height),
            radianToDegree(r / 2), radianToDegree(r))
        path.close()

        paint.color = color
        paint.style = Paint.Style.FILL
        // The horizontal flip plus a shift by width puts the slanted edge on the left for buy, so
        // the pair of buttons mirror each other.
        if (isBuy) {
            val matrix = Matrix()
            matrix.preScale(-1f, 1f)
            matrix.postTranslate(width, 0f)
            path.transform(matrix)
        }
        canvas.drawPath(path, paint)

        // デモアイコン描画
        if (App.isDemoLogin()) {
            val demoIconWidth = 40.dpToPxFloat()
            val demoIconHeight = 12.dpToPxFloat()
            // The 12 dp high badge is centred, then moved right by its own height for buy and left
            // for sell.
            val demoShift = if (isBuy) demoIconHeight else -demoIconHeight
            val demoX1 = (width - demoIconWidth) / 2 + demoShift
            val demoX2 = (demoIconWidth + width) / 2 + demoShift
            val demoRect = RectF(demoX1, 0F, demoX2, demoIconHeight)
            paint.textSize = demoIconHeight * 0.6F
            paint.color = demoBGColor
            paint.style = Paint.Style.FILL
            canvas.drawRect(demoRect, paint)
            paint.color = demoFGColor
            canvas.drawTextInRect("DEMO", demoRect, paint)
        }

        val orderButtonMarginTop = 4.dpToPxFloat()
        // Used as the circle's radius, so the bounding rectangle is twice this wide. Example:
        // height 80 px gives radius 10 and a 20 px square.
        val orderDiameter = height / 8
        // 左右ボタン（丸）
        val leftRoundRect: RectF
        // Sell puts the mark at top-left and buy at top-right, on the side away from the slant.
        if (isSell) {
            leftRoundRect = RectF(0F + orderButtonMarginTop, 0F + orderButtonMarginTop + z,
                    (orderDiameter * 2) + orderButtonMarginTop, (orderDiameter * 2) + orderButtonMarginTop + z)
        } else {
            leftRoundRect = RectF(width - ((orderDiameter * 2) + orderButtonMarginTop), 0F + orderButtonMarginTop + z,
                    width - orderButtonMarginTop, (orderDiameter * 2) + orderButtonMarginTop + z)
        }
        paint.color = orderButtonBackgroundColor


        canvas.drawCircle(leftRoundRect.centerX(), leftRoundRect.centerY(), orderDiameter, paint)

        // 注文ボタン（丸）文字
        val orderButtonLabel = getLocalized(if (isBuy) "OrderBuy" else "OrderSell")
        paint.color = orderButtonTextColor
        paint.textSize = orderDiameter * 1.1F
        canvas.drawTextInRect(orderButtonLabel, leftRoundRect, CanvasTextAlignment.CENTER_MIDDLE, paint)

        // 価格表示領域
        val roundRect: RectF = if (isSell) {
            // The price area leaves height/7 on the mark side and offset on the slanted side.
            RectF(height / 7, orderButtonMarginTop, width - offset - orderButtonMarginTop, height - orderButtonMarginTop)
        } else {
            RectF(offset + orderButtonMarginTop, orderButtonMarginTop, width - height / 7, height - orderButtonMarginTop)
        }

        // Caps the width at 1.3 times the height and keeps it centred. Example: a 150 px wide, 72
        // px high area narrows to 93.6 px.
        if ((roundRect.height() * 1.3) < roundRect.width()) {
            val h = roundRect.height() * 1.3F
            val centerX = roundRect.centerX()
            roundRect.left = centerX - h / 2
            roundRect.right = centerX + h / 2
        }

        // 値が有る場合のみ描画（初期表示を正常表示させるため、priceParts に依存）
        if (! rate.isNaN() && priceParts.price != 0.0) {
            // The upper two fifths of the area hold the left part, and the lower band is split
            // into a left four fifths for the bold centre part and the rest for the right part.
            val heightUnit = roundRect.height() * 2 / 5
            val widthUnit = roundRect.width() * 4 / 5

            // テキスト描画
            paint.color = textColor

            // PP
            paint.textSize = heightUnit * 0.6F
            // The band's bottom is heightUnit+z measured from the view's top, not from
            // roundRect.top.
            canvas.drawTextInRect(priceParts.leftPart, RectF(roundRect.left, roundRect.top+z, roundRect.right, heightUnit+z),
                CanvasTextAlignment.CENTER_MIDDLE, paint)

            // SS
            paint.textSize = widthUnit * 0.5F
            canvas.drawTextInRect(priceParts.rightPart, RectF(roundRect.left + widthUnit + 2.dpToPxFloat(),
                10.dpToPxFloat() + heightUnit, roundRect.right + 5.dpToPxFloat(), roundRect.bottom),
                CanvasTextAlignment.CENTER_MIDDLE, paint)

            // P
            paint.typeface = Typeface.DEFAULT_BOLD
            // Size is the smaller of the centre box's width and its height measured from the
            // view's top, cut by 10% on narrow displays.
            paint.textSize = min(widthUnit, roundRect.bottom - heightUnit) * ( if (isNarrow) 0.9F else 1.0F )
            canvas.drawTextInRect(priceParts.centerPart, RectF(roundRect.left, heightUnit+z, roundRect.left + widthUnit, roundRect.bottom),
                CanvasTextAlignment.CENTER_MIDDLE, paint)


            // 矢印描画
            if (indicator != TickIndicator.NEUTRAL) {
                val arrowHeight = 16.dpToPxFloat()
                val arrowTopMargin = 3.dpToPxFloat()
                val topY = arrowTopMargin + z
                // The arrow sits just inside the slanted edge: left of it for sell and right of it
                // for buy, after the mirroring.
                val arrowRect = if (isSell) {
                    RectF(
                        width-offset-arrowHeight, topY,
                        width-offset, topY + arrowHeight
                    )
                } else {
                    RectF(
                        offset, topY,
                        offset + arrowHeight, topY + arrowHeight
                    )
                }
                // A locked button shows the greyed versions of the same up or down image.
                val arrow = if (isOrderLocked && indicator == TickIndicator.UP) {
                    upImageDisabled
                } else if (indicator == TickIndicator.UP) {
                    upImage
                } else if (isOrderLocked && indicator == TickIndicator.DOWN) {
                    downImageDisabled
                } else if (indicator == TickIndicator.DOWN) {
                    downImage
                } else {
                    null
                }
                if (arrow != null) {
                    canvas.drawBitmap(arrow, null, arrowRect, paint)
                }
            }
        }
    }

    /**
     * Like the arrow reset, without a handler the flash is never turned off; a repeat call within
     * 500 ms extends the flash.
     */
    fun flash() {
        isFlashing = true
        val handler = this.handler ?: return
        handler.removeCallbacks(runFlash)
        handler.postDelayed(runFlash, 500L)
    }

    /**
     * Only the exact tag "buy" counts as buy; a null or any other tag makes the button sell.
     */
    val isBuy: Boolean
        get() = tag == "buy"

    val isSell: Boolean
        get() = !isBuy

    // 全ボタン共通で、直前のタップから500ms以内のタッチを無視する
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The time is shared by every StreamingButton, so a touch within 500 ms of the last
        // ACTION_UP on any of them is consumed without reaching super and never clicks. If the
        // wall clock moves backwards, the difference is negative and the touch is not consumed.
        if (System.currentTimeMillis() - globalButtonTime in 0L..500L) {
            return true
        }
        // The time is stamped only on an UP that got past the window check, so the gesture that
        // completes a click starts the blocking window.
        if (event.action == MotionEvent.ACTION_UP) {
            globalButtonTime = System.currentTimeMillis()
        }
        return super.onTouchEvent(event)
    }

    companion object {
        /**
         * Wall-clock millis of the last accepted ACTION_UP on any instance. Starting at 0 puts the
         * first touch far outside the window.
         */
        var globalButtonTime = 0L
    }
}
