/*
 * A custom Android view where the user drags a finger across a square grid of dots to enter a
 * pattern, which is reported as a list of dot indices. Each touch goes through touchMoved, which
 * uses xyFrom to find an untracked dot under the finger and appends it to tracks, filling in dots
 * skipped by straight or diagonal jumps. onDraw renders the grid, then the lines and filled dots
 * built from tracks and touchingPoint. On lift, touchEnded discards a path that is too short, or
 * passes the row-major indices to listener. While isWarning is true, the view shows the warn color
 * and ignores new down and move input.
 */
package jp.co.ixriria.ispeedfx.applock

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import kotlin.math.abs
import kotlin.math.sign

class PatternInputView: View {

    //interface  ----------------------------------------------------

    interface Listener {
        /**
         * value holds row-major indices (y * patternSize + x), in the order the dots were visited;
         * in a 3x3 grid, dot x=2, y=1 is 5.
         */
        fun onInputPattern(patternInput: PatternInputView, value: Array<Int>)
    }
    var listener: Listener? = null

    //property  ----------------------------------------------------
    var isInputEnabled = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Visited dots in order, with no repeats: xyFrom returns null for an already tracked dot, and
     * the fill-in step checks isTracked.
     */
    private val tracks = mutableListOf<Point>()

    var patternSize = 3
    /**
     * touchEnded discards a path with fewer dots than this and does not call the listener.
     */
    var minimumNumberOfTracks = 4
    private val strokeColor = getSkinColor("PatternInputTintColor")
    private val dotColor = getSkinColor("PatternInputDotColor")
    private val warnColor = getSkinColor("PatternInputWarnColor")
    /**
     * The dots, lines and filled circles all share one paint, so this setter recolors the whole
     * pattern.
     */
    var isWarning = false
        set(value) {
            field = value
            paint.color = if (value) warnColor else strokeColor
            App.debug("color=${paint.color}")
            invalidate()
        }

    //constructor ----------------------------------------------------
    constructor(context: Context?) : super(context) {
        setBackgroundColor(getSkinColor("PatternInputBackgroundColor"))
        // Assigning through the setter gives the paint strokeColor before the first draw.
        isWarning = false
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setBackgroundColor(getSkinColor("PatternInputBackgroundColor"))
        isWarning = false
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setBackgroundColor(getSkinColor("PatternInputBackgroundColor"))
        isWarning = false
    }
    constructor(context:Context?, attrs: AttributeSet?, defStyle: Int, defStyleResId: Int): super(context, attrs, defStyle, defStyleResId) {
        setBackgroundColor(getSkinColor("PatternInputBackgroundColor"))
        isWarning = false
    }

    //private ----------------------------------------------------
    fun clear() {
        tracks.clear()
        touchingPoint = null
        currentTrackOnDot = false
        invalidate()
    }

    /**
     * All geometry scales with width only; at width 700, the interval is 200, the margins are 140
     * and 87.5, and the radius is 35, so dot (2,2) sits at (540, 487.5).
     */
    val dotInterval: Float
        get() {
            return width / 3.5.toFloat()
        }
    val innerMarginX: Float
        get() {
            return width / 5.toFloat()
        }
    val innerMarginY: Float
        get() {
            return width / 8.toFloat()
        }
    val radius: Float
        get() {
            return width / 20.toFloat()
        }

    private fun indexFor(point: Point) : Int {
        return point.y * patternSize + point.x
    }

    private fun coordFrom(x: Int, y: Int) : PointF {
        val dotInterval = this.dotInterval
        return PointF(innerMarginX + x * dotInterval, innerMarginY + y * dotInterval)
    }

    /**
     * Hit-tests a square box of radius plus 10px around each dot; the first box that contains the
     * point decides the result, which is null if that dot is already tracked.
     */
    private fun xyFrom(coord: PointF) : Point? {
        for (y in 0 until patternSize) {
            for (x in 0 until patternSize) {
                val p = coordFrom(x, y)
                val margin:Float = 10f
                if ((p.x - radius - margin <= coord.x && coord.x <= p.x + radius + margin) &&
                        (p.y - radius - margin <= coord.y && coord.y <= p.y + radius + margin)) {
                    if (!isTracked(x, y)) {
                        return Point(x, y)
                    }
                    return null
                }
            }
        }
        return null
    }
    /**
     * Current finger position, used as the loose end of the line while the finger is between dots.
     */
    private var touchingPoint: PointF? = null
    /**
     * Set once a dot is joined to an existing path, which hides that loose end; the first dot of a
     * path does not set it.
     */
    private var currentTrackOnDot = false

    private fun isTracked(x: Int, y: Int): Boolean {
        tracks.forEach {
            if (it.x == x && it.y == y) {
                return true
            }
        }
        return false
    }

    private fun drawPoints(canvas: Canvas) {
        paint.strokeWidth = 5.dpToPxFloat()
        paint.style = Paint.Style.STROKE
        for (y in 0..(patternSize - 1)) {
            for (x in 0..(patternSize - 1)) {
                val p = coordFrom(x, y)
                val r = radius / 2
                canvas.drawArc(RectF(p.x - r, p.y - r, p.x + r, p.y + r), 0f, 360f, true, paint)
            }
        }
    }

    private fun drawTracks(canvas: Canvas) {
        val t = touchingPoint
        // drawLines reads pairs of points as segments, so every dot after the first is added
        // twice. For example, dots A and B give A,B,B, which draws A-B and leaves B unpaired until
        // the touch point closes B-touch.
        val path = mutableListOf<Float>()
        tracks.forEachIndexed { index, point ->
            val pt = coordFrom(point.x, point.y)
            if (path.isNotEmpty()) {
                path.add(pt.x); path.add(pt.y)
            }
            path.add(pt.x); path.add(pt.y)
        }
        if (!currentTrackOnDot && t != null) {
            path.add(t.x)
            path.add(t.y)
        }
        paint.strokeWidth = 8.dpToPxFloat()
        canvas.drawLines(path.toFloatArray(), paint)
        tracks.forEach { point ->
            val p = coordFrom(point.x, point.y)
            // Visited dots are filled at radius/1.5, larger than the radius/2 outline circles.
            var circle = RectF(p.x - radius / 1.5f, p.y - radius / 1.5f, p.x + radius / 1.5f, p.y + radius / 1.5f)
            // This style stays on the paint; drawPoints sets STROKE again at the start of each
            // draw.
            paint.style = Paint.Style.FILL_AND_STROKE
            canvas.drawArc(circle, 0f, 360f, true, paint)
        }

    }

    //touch ----------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPoints(canvas)
        drawTracks(canvas)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null){
            return false
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> touchBegan(event)
            MotionEvent.ACTION_MOVE -> touchMoved(event)
            MotionEvent.ACTION_UP -> touchEnded(event)
            else -> {
            }
        }
        // Returning true for every non-null event keeps move and up events coming after the down.
        return true
    }

    private fun touchBegan(event: MotionEvent) {
        if (!isWarning && isInputEnabled) {
            // A down is handled as a move, so pressing directly on a dot starts the path.
            touchMoved(event)
        }
    }

    private fun touchMoved(event : MotionEvent) {
        if (!isWarning && isInputEnabled) {
            touchingPoint = PointF(event.x, event.y)
            val touching = xyFrom(touchingPoint!!)
            // Between dots or over a tracked dot, only the loose line to the finger is redrawn.
            if (touching == null) {
                currentTrackOnDot = false
                invalidate()
                return
            }
            val lastPoint = tracks.lastOrNull()
            if (lastPoint != null) {
                val dx = touching.x - lastPoint.x
                val dy = touching.y - lastPoint.y
                val minX = abs(dx)
                val minY = abs(dy)
                val incX = dx.sign
                val incY = dy.sign
                // A jump of two or more cells. From (0,0) to (2,2), dx=dy=2, so (1,1) is added if
                // untracked, then (2,2); from (0,0) to (2,1), the jump is neither straight nor
                // diagonal, so only (2,1) is added.
                if (2 <= minX || 2 <= minY) {
                    // straight or diagonal jumps fill in the skipped dots
                    if (minX == minY || minX == 0 || minY == 0) {
                        val min = maxOf(minX, minY)
                        for (i in 1 until min) {
                            val x = lastPoint.x + incX * i
                            val y = lastPoint.y + incY * i
                            if (!isTracked(x, y)) {
                                tracks.add(Point(x, y))
                            }
                        }
                        tracks.add(touching)
                    } else {
                        tracks.add(touching)
                    }
                } else {
                    tracks.add(touching)
                }
                currentTrackOnDot = true
            } else {
                tracks.add(touching)
            }
            invalidate()
        }
    }

    /**
     * This runs even while warning or disabled. After a successful pattern, tracks are kept, so
     * the drawing stays until clear() is called.
     */
    private fun touchEnded(event : MotionEvent) {
        touchingPoint = null
        currentTrackOnDot = false
        var tracked = true
        if (tracks.size < minimumNumberOfTracks) {
            tracks.clear()
            tracked = false
        }
        invalidate()

        if (tracked) {
            val numbers = mutableListOf<Int>()
            tracks.forEach {
                numbers.add(indexFor(it))
            }
            listener?.onInputPattern(this@PatternInputView, numbers.toTypedArray())
        }
    }

}
