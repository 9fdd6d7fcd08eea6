/*
 * A Button that draws extra content on top of its normal rendering in onDraw: an optional resource
 * bitmap, a numeric badge circle and a back arrow. It also darkens its background while pressed.
 * Every constructor applies the same 14 dp text size and small padding. Bitmaps are decoded once
 * per resource ID into a cache shared by all instances. isBack affects both drawing and left
 * compound padding, so changing it requests a new layout.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.Button
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class NGButton : Button {

    constructor(context: Context):super(context) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        setPadding(2.dpToPx(), 1.dpToPx(), 2.dpToPx(), 1.dpToPx())
    }

    constructor(context: Context, attrs: AttributeSet?):super(context, attrs) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        setPadding(2.dpToPx(), 1.dpToPx(), 2.dpToPx(), 1.dpToPx())
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr:Int):super(context, attrs, defStyleAttr) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        setPadding(2.dpToPx(), 1.dpToPx(), 2.dpToPx(), 1.dpToPx())
    }

    /**
     * Touch-down shows the strong background and up or cancel sets it fully transparent, not back
     * to any earlier background. Returning super keeps normal click handling.
     */
    override fun onTouchEvent(event: MotionEvent) : Boolean {
        when (event.action) {
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
            setBackgroundColor(Color.argb(0, 0, 0, 0))
        MotionEvent.ACTION_DOWN ->
            setBackgroundColor(ContextCompat.getColor(context, R.color.StrongBackgroundColor))
        }
        return super.onTouchEvent(event)
    }

    /**
     * Resource ID of the image drawn in onDraw; 0 or below draws none.
     */
    var imageID = 0
    /**
     * Mode 1 draws a square image half the view height and mode 2 one four fifths of it, with
     * integer division. Height 100 gives 50 and 80, and height 99 gives 49 and 76 (99/5 = 19,
     * times 4). Other values behave like 1.
     */
    var imageSizeMode = 1
    /**
     * Only false centers the image. True or null draws it in a fixed box from 5 to 75 dp across
     * and 15 to 35 dp down, whatever the view size.
     */
    var customImage:Boolean? = false
    var colorFilterEnable = true
    /**
     * Null, zero or negative hides the badge. 1 to 9 shows the digit, and 10 or more shows "N".
     */
    var badge:Int? = null

    var baseTextColor = 0
        set(value) {
            field = value
            setTextColor(value)
        }

    var isBack = false
        set(value) {
            // A layout pass is requested only on an actual change, because the left padding
            // depends on this flag.
            if (field != value) requestLayout()
            field = value
        }

    /**
     * A back button's text starts after the arrow that onDraw puts in its left 20 dp (the 5 dp gap
     * and, on a 44 dp bar, the 11 dp arrow), so the two do not overlap.
     */
    override fun getCompoundPaddingLeft(): Int = super.getCompoundPaddingLeft() + if (isBack) 20.dpToPx() else 0

    /**
     * One Paint is reused for image, badge and arrow, so each section resets the fields it relies
     * on.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas:Canvas) {
        super.onDraw(canvas)

        val width = width
        val height = height

        if (imageID > 0) {
            // On a cache miss the resource is decoded and stored, so later buttons with the same
            // ID skip decoding.
            val bmp = cache[imageID] ?: BitmapFactory.decodeResource(context.resources, imageID).apply { cache[imageID] = this }

            val (imageWidth, imageHeight) = when (imageSizeMode) {
                1 -> height/2 to height/2
                2 -> height/5*4 to height/5*4
                else -> height/2 to height/2
            }

            // center
            val x = (width - imageWidth) / 2
            // Example with width 200, height 100 and mode 1: a 50 px image at x = 75, y = 25.
            val y = (height - imageHeight) / 2

            // SRC_IN keeps the image's alpha shape and fills it with the toolbar tint.
            if (colorFilterEnable) paint.colorFilter = PorterDuffColorFilter(Skin.toolbarTint, PorterDuff.Mode.SRC_IN)

            if (customImage == false) canvas.drawBitmpInRect(bmp, Rect(x, y, x + imageWidth, y + imageHeight), paint)
            else canvas.drawBitmpInRect(bmp, Rect(5.dpToPx(), 15.dpToPx(), 75.dpToPx(), 35.dpToPx()), paint)

            // The filter is cleared so the badge is not tinted.
            paint.colorFilter = null
        }

        if (badge != null && badge!! > 0) {
            val text = if (badge!! in 1..9) "${badge!!}"
                else if (badge!! >= 10) "N"
                else ""

            // For height 60 the badge has radius 10, centred two thirds across and 20 px down, and
            // its text size is 16.
            val r = height/6
            val centerX = width*2/3
            val centerY = height/3

            paint.color = ColorFactory.fromString("FF4545")
            paint.style = Paint.Style.FILL
            canvas.drawCircle(centerX.toFloat(), centerY.toFloat(), r.toFloat(), paint)

            paint.color = Color.WHITE
            paint.textSize = r * 1.6f

            canvas.drawTextInRect(text, Rect(
                    centerX - r,
                    centerY - r,
                    centerX + r,
                    centerY + r), paint)
        }

        if (isBack) {
            paint.colorFilter = null
            paint.color = Skin.toolbarTint
            paint.strokeWidth = 2.dpToPxFloat()
            paint.style = Paint.Style.STROKE

            // For height 54 px, w = 20 and height/2 - w = 7. The chevron runs from (gap+7, 20) to
            // the tip (gap, 27) to (gap+7, 34). The shaft then runs from the tip to gap+14.
            val w = height/2.7f
            val gap = 5.dpToPxFloat()

            val path = Path()

            path.moveTo((height/2f - w) + gap, w)
            path.lineTo(gap, height/2f)
            path.lineTo((height/2f - w) + gap, height - w)

            path.moveTo(gap, height/2f)
            path.lineTo(gap + (height/2f - w)*2, height/2f)

            canvas.drawPath(path, paint)
        }
    }

    companion object {
        /**
         * Keyed by resource ID. Shown code only adds entries, and the cache lives as long as the
         * class.
         */
        val cache = mutableMapOf<Int, Bitmap?>()
    }
}
