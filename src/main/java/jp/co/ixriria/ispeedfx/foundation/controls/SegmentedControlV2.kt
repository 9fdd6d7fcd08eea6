/*
 * Draws a row of equal-width segments inside a rounded outline and lets a tap choose one. Each
 * item can be an icon, a count of horizontal bars or text, depending on its runtime type. onDraw
 * first strokes the outline and dividers, then draws every unselected item in the outline color.
 * After that it fills the selected segment and draws its item on top in the foreground color.
 * onTouchEvent maps a finger lift to an index, writes selectedIndex and then notifies the
 * listener.
 */
package jp.co.ixriria.ispeedfx.foundation.controls

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.pxToDpFloat
import jp.co.ixriria.ispeedfx.foundation.skinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.moveY

/**
 * The property setters below only invalidate when the property is reassigned, so adding to or
 * removing from disabledIndexes in place does not trigger a redraw by itself.
 */
@Suppress("unused")
class SegmentedControlV2 : View {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    companion object {
        // These are Long so that, placed in items, they take the bar-drawing branch of onDraw
        // (three or five bars) rather than the Int icon branch.
        val THREE_LINES: Long = 3
        val FIVE_LINES: Long = 5
    }

    var listener: Listener? = null
    /**
     * Out-of-range values are kept but draw no highlight, and null means nothing is selected.
     * Setting this from code redraws the view but does not call the listener.
     */
    var selectedIndex: Int? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Supported element types are Int (drawable resource id), Long (bar count) and String. Any
     * other type leaves its segment empty.
     */
    var items: List<Any> = listOf()
        set(value) {
            field = value
            invalidate()
        }

    var disabledIndexes: MutableSet<Int> = mutableSetOf()
        set(value) {
            field = value
            invalidate()
        }

    var widthMatchImage = false

    var canAllOff = false

    var enabledColor: Int = ContextCompat.getColor(context, R.color.segmentedControlColor)
    private val MARGIN: Float = 20.pxToDpFloat
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val thisHeightDp: Float = 32F
    val DISABLED_COLOR = Color.rgb(150, 150, 150)

    private val textColor: Int = "SegmentedForegroundColor".skinColor

    override fun onDraw(canvas: Canvas) {
        val radius = 5.dpToPxFloat

        val color = if (!isEnabled) Color.rgb(90, 90, 90) else enabledColor
        paint.strokeWidth = 1.5f.dpToPxFloat
        paint.color = color

        // Centers the fixed-height band vertically, for example a 48dp tall view gives heightOff
        // 8dp, so the band spans 8dp to 40dp.
        val heightOff = (height.pxToDpFloat - thisHeightDp) / 2

        val r = RectF(MARGIN, heightOff.dpToPxFloat, width - MARGIN, (heightOff + thisHeightDp).dpToPxFloat)
        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(r, radius, radius, paint)

        if (items.isEmpty()) return

        val itemWidth = (width - (MARGIN * 2)) / items.size

        // 罫線
        for (i in 1..(items.size - 1)) {
            val x = MARGIN + (i * itemWidth)
            canvas.drawLine(x, r.top, x, r.bottom, paint)
        }

        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.DEFAULT
        // Scales text with the view height, for example 112 px tall gives 32 px text.
        paint.textSize = height.toFloat() / 3.5f
        paint.color = color

        // Draws the bitmap as a square whose side is the band height less 4dp, inset 2dp from the
        // top and centered in the segment. widthMatchImage stretches it 15dp wider on each side.
        // The resource is decoded again on every draw.
        val icon = { resId: Int, x: Float, rect: RectF ->
            val bm = BitmapFactory.decodeResource(context.resources, resId)
            val bmWidth = bm.width
            val bmHeight = bm.height
            val width: Int
            val height: Int
            val maxHeight = rect.height().toInt() - 4.dpToPx
            width = maxHeight
            height = maxHeight
            val d = Rect()
            d.top = 2.dpToPx + rect.top.toInt()
            d.bottom = d.top + height
            d.left = (x + (itemWidth - width) / 2).toInt()
            d.right = d.left + width
            if (widthMatchImage) {
                d.left -= 15.dpToPx
                d.right += 15.dpToPx
            }
            val s = Rect(0, 0, bm.width, bm.height)
            canvas.drawBitmap(bm, s, d, paint)
        }

        // Draws cnt horizontal bars evenly spaced within the segment
        val lines = { cnt: Int, x: Float, rect: RectF ->
            val left = x + 0.2f * itemWidth
            val right = x + 0.8f * itemWidth
            val h = rect.height() / (cnt * 2 + 1)
            val strokeWidth = paint.strokeWidth
            paint.style = Paint.Style.FILL
            paint.strokeWidth = 0.8f * h
            for (i in 0..cnt - 1) {
                val y = rect.top + (h / 2) + (2 * i + 1) * h
                canvas.drawLine(left, y, right, y, paint)
            }
            paint.strokeWidth = strokeWidth
        }

        for (i in 0..(items.size - 1)) {
            // The selected segment is skipped here and drawn once, on top of its fill, after this
            // loop.
            if (selectedIndex == i) continue
            val x = MARGIN + (i * itemWidth)
            val emptyR = RectF(x, r.top, x + itemWidth, r.bottom)
            val item = items[i]
            when (item) {
                is Int -> {
                    // The SRC_IN filter tints the icon to the outline color. It is created only
                    // once, by the first icon, and stays on the paint for the rest of the loop.
                    if (paint.colorFilter == null) {
                        val filter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                        paint.colorFilter = filter
                    }
                    icon(item, x, r)
                }
                is Long -> {
                    lines(item.toInt(), x, r)
                }
                is String -> {
                    var colorSave: Int? = null
                    // Disabled text is grayed, and the paint color is restored afterwards so the
                    // next segments use the normal color again.
                    if (disabledIndexes.contains(i)) {
                        colorSave = paint.color
                        paint.color = DISABLED_COLOR
                    }
                    val s = item.split(*charArrayOf())
                    when (s.size) {
                        0, 1 -> {
                            // Narrowing r to this segment is harmless because later uses of r read
                            // only its top, bottom and height.
                            r.left = x
                            r.right = x + itemWidth
                            canvas.drawTextInRect(item, r, paint)
                        }
                        else -> {
                            // With more than one piece, only the first two are drawn, in the top
                            // and bottom halves of the segment.
                            val emptyR2 = RectF(x, r.top, x + itemWidth, r.top + r.height() / 2.0f)
                            canvas.drawTextInRect(s[0], emptyR2, paint)
                            emptyR2.moveY(emptyR2.height())
                            canvas.drawTextInRect(s[1], emptyR2, paint)
                        }
                    }
                    if (colorSave != null) {
                        paint.color = colorSave
                    }
                }
            }
        }

        // The filter is cleared so the selected fill is drawn in the plain color. A selected icon
        // is therefore drawn with its own bitmap colors.
        paint.colorFilter = null

        if (selectedIndex != null) {
            val selectedIndex = selectedIndex!!
            if (!(selectedIndex < 0 || items.size <= selectedIndex)) {

                val x = MARGIN + (selectedIndex * itemWidth)
                paint.color = color
                paint.style = Paint.Style.FILL_AND_STROKE
                val emptyR = RectF(x, r.top, x + itemWidth, r.bottom)
                // Rounds all four corners first. The squares below then cover the inner corners,
                // so only the control's outer ends stay rounded.
                canvas.drawRoundRect(emptyR, radius, radius, paint)

                if (selectedIndex != 0) {
                    val forSquare = RectF(x, emptyR.top, x + radius, emptyR.bottom)
                    canvas.drawRect(forSquare, paint)
                }

                if (selectedIndex != items.size - 1) {
                    val forSquare = RectF(emptyR.right - radius, emptyR.top, emptyR.right, emptyR.bottom)
                    canvas.drawRect(forSquare, paint)
                }

                paint.style = Paint.Style.FILL
                // Selected content uses the skin foreground color so it stays readable on the
                // filled background. Disabled indexes do not change this color.
                paint.color = if (isEnabled) textColor else DISABLED_COLOR

                val item = items[selectedIndex]
                when (item) {
                    is Int -> {
                        icon(item, x, r)
                    }
                    is Long -> {
                        lines(item.toInt(), x, r)
                    }
                    is String -> {
                        val s = item.split(*charArrayOf())
                        when (s.size) {
                            0, 1 -> {
                                r.left = x
                                r.right = x + itemWidth
                                canvas.drawTextInRect(item, r, paint)
                            }
                            else -> {
                                val emptyR2 = RectF(x, r.top, x + itemWidth, r.top + r.height() / 2.0f)
                                canvas.drawTextInRect(s[0], emptyR2, paint)
                                emptyR2.moveY(emptyR2.height())
                                canvas.drawTextInRect(s[1], emptyR2, paint)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // A disabled control still consumes touches, so they do not pass to views behind it.
        if (!isEnabled) return true

        if (event.action == MotionEvent.ACTION_UP) {
            // With no items this is float division by zero and gives Infinity. Then index is 0,
            // which is not below the size, so only canAllOff can clear the selection.
            val itemWidth = (width - (MARGIN * 2)) / items.size
            // The index comes from x divided by the segment width, for example itemWidth 100 and x
            // 250 give index 2.
            val index = (event.x / itemWidth).toInt()

            if (index < items.size) {
                if (disabledIndexes.contains(index)) {
                    return true
                }

                selectedIndex = index
                listener?.onChangeSegmented(this)
            } else if (canAllOff) {
                selectedIndex = null
                listener?.onChangeSegmented(this)
            }
        }

        return true
    }

    interface Listener {
        /**
         * Called after selectedIndex has been updated, so the implementation can read the new
         * value from the passed control.
         */
        fun onChangeSegmented(segmented: SegmentedControlV2)
    }
}
