/*
 * Draws a horizontal segmented button as one custom View and turns taps into a selected index.
 * onDraw strokes one rounded outline and splits it into items.size equal segments using
 * itemWidth(). It draws every unselected item first, then fills the selected segment and draws its
 * item again on top in the foreground color. Each item's runtime type picks how it looks: an Int
 * is a drawable resource shown as an image, a Long is a count of horizontal bars, and a String is
 * text. onTouchEvent maps the x position of an ACTION_UP to a segment, updates selectedIndex and
 * calls the listener, and the selectedIndex, items and disabledIndexes setters call invalidate()
 * so each change repaints.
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
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.pxToDpFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.moveY

/**
 * segment control
 */
class SegmentedControl : View {

    /** listener */
    @set:JvmName("setListenerValue")
    var listener: Listener? = null
    /**
     * This Java-style setter sits beside the property, so the property setter is renamed with
     * JvmName to keep the two from sharing one JVM signature.
     */
    fun setListener(listener: Listener?) { this.listener = listener }

    /** selected index  */
    @get:JvmName("getSelectedIndexValue")
    var selectedIndex: Int? = null
        set(value) {
            // Null means no segment is selected. An out-of-range value is kept, but onDraw then
            // draws every item unselected and fills nothing.
            field = value
            invalidate()
        }

    /** 全て非選択状態でも可能とする */
    var canAllOff = false

    /** items */
    @set:JvmName("setItemsValue")
    var items: List<Any> = emptyList()
        set(value) {
            field = value
            invalidate()
        }
    /**
     * These mirror the properties for Java callers, which is why the matching property accessors
     * carry JvmName.
     */
    fun setItems(items: List<Any>) { this.items = items }
    fun getSelectedIndex(): Int? = selectedIndex

    /** 横幅は画像通りとする */
    var widthMatchImage = false

    /** 有効時の色 */
    var enabledColor = ContextCompat.getColor(context, R.color.segmentedControlColor)

    /** セグメントボタンの高さ */
    val thisHeightDp = 32f

    /** セグメントボタンの左右マージン */
    private val MARGIN = pxToDpFloat(20)

    /**
     * Every draw step shares this one paint. onDraw changes its style, color, stroke width and
     * color filter as it goes, so each step sets what it needs before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Only the selected segment's content uses this color.
     */
    private val textColor = getSkinColor("SegmentedForegroundColor")

    //無効なボタンのの色
    val DISABLED_COLOR = Color.rgb(150, 150, 150)

    /** 有効化されていないボタン */
    var disabledIndexes: MutableSet<Int> = mutableSetOf()
        set(value) {
            // Indexes in this set draw String items in DISABLED_COLOR and ignore taps. Assigning a
            // new set repaints, but changing the set in place does not call invalidate().
            field = value
            invalidate()
        }

    constructor(context: Context) :
            super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs) {

    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :
            super(context, attrs, defStyle) {

    }

    override fun onDraw(canvas: Canvas) {

        val radius = dpToPxFloat(5)

        // When the view is disabled, the outline, dividers and unselected content all turn gray;
        // otherwise they use enabledColor.
        val color = if (!isEnabled) Color.rgb(90, 90, 90) else enabledColor

        paint.strokeWidth = dpToPxFloat(1.5f)
        paint.color = color

        // This margin, in dp, centers the 32dp band vertically. A 48dp-high view gives (48 - 32) /
        // 2 = 8dp, so the band runs from 8dp to 40dp once converted back to pixels.
        val margin = (pxToDpFloat(height) - thisHeightDp) / 2

        val segmentRect = RectF(MARGIN,
                dpToPxFloat(margin),
                (width - MARGIN),
                dpToPxFloat(margin + thisHeightDp))

        paint.style = Paint.Style.STROKE
        canvas.drawRoundRect(segmentRect, radius, radius, paint)

        // With no items only the empty outline is drawn, which also keeps itemWidth() from
        // dividing by zero.
        if (items.isEmpty()) {
            return
        }

        val itemWidth = itemWidth()

        // 分割線
        for (i in 1 until items.size) {
            // A divider sits at each inner boundary. With width 320, a margin of 10 and 3 items,
            // itemWidth is 100, so lines fall at x = 110 and x = 210.
            val x = (i * itemWidth) + MARGIN
            canvas.drawLine(x, segmentRect.top, x, segmentRect.bottom, paint)
        }

        // 各セグメントの表示
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.DEFAULT
        // Text size follows the whole view height, not the band: a 70px view gives 20px text.
        paint.textSize = height / 3.5f
        paint.color = color
        for (i in 0 until items.size) {

            // The selected item is skipped here and drawn after the fill; drawing it now would let
            // the fill cover it.
            if (selectedIndex != null && i == selectedIndex) {
                // 選択状態は別途
                continue
            }

            val rect = RectF(i * itemWidth + MARGIN,
                    segmentRect.top,
                    i * itemWidth + MARGIN + itemWidth,
                    segmentRect.bottom)

            val item = items[i]
            if (item is Int) {
                // The tint filter is created at the first image and stays on the paint for the
                // rest of this loop, so every later unselected item is drawn with the same SRC_IN
                // tint in color.
                if (paint.colorFilter == null) {
                    paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
                }
                // The image is fitted into a square whose side is the band height minus 4dp,
                // placed 2dp below the band top and centered in the segment; a 32dp band gives a
                // 28dp square.
                val draw = { resId: Int, startX: Float, r: RectF ->
                    val bitmap = BitmapFactory.decodeResource(context.getResources(), resId)
                    val bitmapWidth = bitmap.width
                    val bitmapHeight = r.height()
                    val bitmapSrcHeight = bitmap.height
                    val bi_h = r.height().toInt() - dpToPx(4)

                    // 画像はセグメント内に正方形で配置
                    val bounds = Rect()
                    bounds.top = r.top.toInt() + dpToPx(2)
                    bounds.bottom = bounds.top + bi_h
                    bounds.left = (startX + (itemWidth - bi_h) / 2).toInt()
                    bounds.right = bounds.left + bi_h

                    if (widthMatchImage) {
                        // widthMatchImage widens the bounds by 15dp on each side, so the bitmap is
                        // stretched to 30dp wider than the square.
                        bounds.left -= dpToPx(15)
                        bounds.right += dpToPx(15)
                    }

                    canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), bounds, paint)
                }
                draw(item, i * itemWidth + MARGIN, segmentRect)
            } else if (item is Long) {
                // lineHeight splits the band into 2n + 1 equal slots, and each bar is centered in
                // an odd slot. For three bars in a 70px band, lineHeight is 10, the bars sit at
                // top + 15, 35 and 55 with stroke 8, and each spans 20% to 80% of the segment
                // width. The stroke width is restored afterwards.
                val draw = { lineCount: Int, startX: Float, r: RectF ->
                    val sx = (0.2f * itemWidth) + startX
                    val ex = (0.8f * itemWidth) + startX
                    val lineHeight = r.height() / (1 + (lineCount * 2))
                    val tmp = paint.strokeWidth
                    paint.style = Paint.Style.FILL
                    paint.strokeWidth = 0.8f * lineHeight
                    for (i in 0 until lineCount) {
                        val y = r.top + i * 2 * lineHeight + lineHeight / 2 + lineHeight
                        canvas.drawLine(sx, y, ex, y, paint)
                    }
                    paint.strokeWidth = tmp
                }
                draw(item.toInt(), i * itemWidth + MARGIN, segmentRect)
            } else if (item is String) {

                var tmpColor: Int? = null
                // A disabled segment's text is painted in DISABLED_COLOR for now, and the old
                // color is put back below so later segments keep their normal color.
                if (disabledIndexes.contains(i)) {
                    tmpColor = paint.color
                    paint.color = DISABLED_COLOR
                }

                // The piece count picks the layout. One piece is centered in the segment; two or
                // more put the first two pieces in the upper and lower halves, and any further
                // pieces are not drawn.
                val texts = item.split(*charArrayOf())
                val size = texts.size

                when (size) {
                    0, 1 -> {
                        // This narrows the shared segmentRect to this segment. Later steps read
                        // only its top, bottom and height, and the selected block sets left and
                        // right again.
                        segmentRect.left = i * itemWidth + MARGIN
                        segmentRect.right = i * itemWidth + MARGIN + itemWidth

                        drawTextInRect(canvas, item, segmentRect, paint)
                    }
                    else -> {

                        val r = RectF(rect.left,
                                rect.top,
                                rect.right,
                                rect.top + (rect.height() / 2))

                        drawTextInRect(canvas, texts[0], r, paint)  // 上
                        r.moveY(r.height())
                        drawTextInRect(canvas, texts[1], r, paint)  // 下
                    }
                }

                if (tmpColor != null) {//無効の文字色
                    paint.color = tmpColor
                }
            }
        }
        // Removing the filter means the selected image is drawn without the tint, and the next
        // frame starts with no filter.
        paint.colorFilter = null

        selectedIndex?.let {
            val index = it
            // A selection outside the item range is skipped entirely.
            if (0 <= index && index < items.size) {
                val x = index * itemWidth + MARGIN

                paint.color = color
                paint.style = Paint.Style.FILL_AND_STROKE

                // 選択中は背景内塗り
                val rect = RectF(x,
                        segmentRect.top,
                        x + itemWidth,
                        segmentRect.bottom)

                // The rounded fill rounds all four corners. The rectangles below square off each
                // side that touches a neighbor, so only the two ends of the control stay rounded
                // to match the outline. A middle segment gets both sides squared.
                canvas.drawRoundRect(rect, radius, radius, paint)
                if (index != 0) {
                    canvas.drawRect(RectF(x,
                            rect.top,
                            x + radius,
                            rect.bottom), paint)
                }
                if (index != items.size - 1) {
                    canvas.drawRect(RectF(rect.right - radius,
                            rect.top,
                            rect.right,
                            rect.bottom), paint)
                }

                paint.style = Paint.Style.FILL
                // Selected content uses textColor, or DISABLED_COLOR when the view is disabled.
                paint.color = if (isEnabled) textColor else DISABLED_COLOR

                val item = items[index]
                if (item is Int) {
                    val draw = { resId: Int, startX: Float, r: RectF ->
                        val bitmap = BitmapFactory.decodeResource(context.getResources(),
                                resId)
                        val bitmapWidth = bitmap.width
                        val bitmapHeight = r.height()
                        val bitmapSrcHeight = bitmap.height
                        val bi_h = r.height().toInt() - dpToPx(4)

                        val bounds = Rect()
                        bounds.top = r.top.toInt() + dpToPx(2)
                        bounds.bottom = bounds.top + bi_h
                        bounds.left = (startX + (itemWidth - bi_h) / 2).toInt()
                        bounds.right = bounds.left + bi_h

                        if (widthMatchImage) {
                            bounds.left -= dpToPx(15)
                            bounds.right += dpToPx(15)
                        }

                        canvas.drawBitmap(bitmap,
                                Rect(0, 0, bitmap.width, bitmap.height),
                                bounds,
                                paint)
                    }
                    draw(item, x, segmentRect)
                } else if (item is Long) {
                    val draw = { lineCount: Int, startX: Float, r: RectF ->
                        val sx = (0.2f * itemWidth) + startX
                        val ex = (0.8f * itemWidth) + startX
                        val lineHeight = r.height() / (1 + (lineCount * 2))
                        val tmp = paint.strokeWidth
                        paint.style = Paint.Style.FILL
                        paint.strokeWidth = 0.8f * lineHeight
                        for (i in 0 until lineCount) {
                            val y = r.top + i * 2 * lineHeight + lineHeight / 2 + lineHeight
                            canvas.drawLine(sx, y, ex, y, paint)
                        }
                        paint.strokeWidth = tmp
                    }
                    draw(item.toInt(), x, segmentRect)
                } else if (item is String) {
                    // This reuses the fill rect as the upper-half box for two-line text. The fill
                    // is already drawn, so changing the rect affects only the text layout.
                    val r = rect.apply {
                        top = segmentRect.top
                        bottom = segmentRect.top + (segmentRect.height() / 2)
                    }

                    val texts = item.split(*charArrayOf())
                    val size = texts.size
                    when (size) {

                        0, 1 -> {
                            // 一行のみの場合は、中央揃え

                            segmentRect.left = x
                            segmentRect.right = x + itemWidth
                            drawTextInRect(canvas, item, segmentRect, paint)
                        }

                        else -> {
                            drawTextInRect(canvas, texts[0], r, paint)   // 上
                            r.moveY(r.height())
                            drawTextInRect(canvas, texts[1], r, paint)   // 下
                        }
                    }
                }
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return false
        // A disabled view still returns true, which consumes touches without changing the
        // selection.
        if (!isEnabled) return true

        // Only the lift acts. Down and move events still return true, since a View must consume
        // ACTION_DOWN to receive the rest of the gesture.
        if (event.action == MotionEvent.ACTION_UP) {
            // Up時のみ
            val index = (event.x / itemWidth()).toInt()
            // A tap on a new, valid, enabled segment selects it. A tap on the selected segment or
            // past the last one clears the selection only when canAllOff is set, and otherwise
            // does nothing. The listener runs after selectedIndex is updated, so it can read the
            // new value.
            if (selectedIndex != index && index < items.size) {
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

    /**
     * onDraw and onTouchEvent both use this. items must be non-empty for the result to be finite.
     */
    private fun itemWidth(): Float {
        return (width - (2 * MARGIN)) / items.size
    }

    interface Listener {
        fun onChangeSegmented(segmented: SegmentedControl)
    }

    companion object {
        /**
         * A Long item with one of these values makes its segment draw three or five bars instead
         * of text or an image.
         */
        val THREE_LINES = (3).toLong()
        val FIVE_LINES = (5).toLong()
    }
}
