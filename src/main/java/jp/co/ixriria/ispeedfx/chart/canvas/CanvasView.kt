/*
 * Android View that keeps chart elements in three maps indexed by zIndex and redraws them on each
 * frame. add gives each element a running ID and files it by element.zIndex.rawValue, while remove
 * and removeAllElements clear IDs from all three maps and then invalidate. onMeasure widens the
 * view so that the whole timeLimit fits at the scale of the visible timeRange. onDraw returns
 * early until xCoord and yCoord are set, then snapshots them into an InnerViewPort and draws the
 * visible elements one map at a time.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Transform

class CanvasView: View {

    var timeLimit: Range? = null
    var timeRange: Range? = null

    var xCoord: Coordinate.X? = null
    var yCoord: Coordinate.Y? = null

    private var paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG)

    /**
     * IDs start at 1 and only go up, so they stay unique for this view even after
     * removeAllElements.
     */
    private var elementIndex = 1

    var tables: List<MutableMap<Int, Element>> =
           listOf(
            mutableMapOf(),
            mutableMapOf(),
            mutableMapOf())

    var name: String = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val w0 = View.MeasureSpec.getSize(widthMeasureSpec)
        val h0 = View.MeasureSpec.getSize(heightMeasureSpec)

        val tl = timeLimit
        val tr = timeRange

        // Example: w0=400, timeLimit 0..1000, timeRange 0..200 gives a width of 400*1000/200 =
        // 2000.
        val w1 =
            if (tr != null && tl != null) {
                (w0 * (tl.max - tl.min) / (tr.max - tr.min)).let { it.toInt() }
            } else w0

        setMeasuredDimension(w1, h0)
    }

    /**
     * Snapshots both transforms when it is built, so a draw pass uses one fixed mapping, and
     * shifts results by this view's top/left. Building it throws if xCoord or yCoord is null.
     */
    inner class InnerViewPort(): ViewPort {

        val viewTop = top
        val viewLeft = left

        val xTrans: Transform = xCoord!!.snapshot()
        val yTrans: Transform = yCoord!!.snapshot()

        override fun logicalToViewCoordX(logicalX: Double): Float {
            return xTrans.logicalToView(logicalX) - viewLeft
        }

        override fun viewToLogicalCoordX(viewX: Float): Double {
            return xTrans.viewToLogical(viewX + viewLeft)
        }

        override fun logicalToViewCoordY(logicalY: Double): Float {
            return yTrans.logicalToView(logicalY) - viewTop
        }

        override fun viewToLogicalCoordY(viewY: Float): Double {
            return yTrans.viewToLogical(viewY + viewTop)
        }
    }

    override fun onDraw(canvas: Canvas) {
        // A chart with no candles yet (a pair the server has no data for) has no coordinates to draw in.
        if (xCoord == null || yCoord == null) return
        val viewPort = InnerViewPort()
        // Tables are drawn in list order, so elements in table 0 end up beneath those in tables 1
        // and 2.
        for (table in tables) {
            for ((elementID, element) in table) {
                // draw only elements that overlap the visible time range
                if (element.index1 + 1 >= timeRange!!.min &&
                    timeRange!!.max >= element.index0 - 1)
                {
                    element.draw(canvas, paint, viewPort)
                }
            }
        }
    }

    /**
     * Does not invalidate, so the caller must trigger a redraw after adding.
     */
    fun add(element: Element): Int {
        val idx = elementIndex++
        tables[element.zIndex.rawValue][idx] = element
        element.ID = idx
        return idx
    }

    /**
     * An ID missing from a table is simply not found there, so removing it changes nothing.
     */
    fun remove(elementID: Int) {
        tables[0].let{ it.remove(elementID) }
        tables[1].let{ it.remove(elementID) }
        tables[2].let{ it.remove(elementID) }
        invalidate()
    }

    fun remove(elementIDs: IntArray) {
        for (elementID in elementIDs) {
            tables[0].let{ it.remove(elementID) }
            tables[1].let{ it.remove(elementID) }
            tables[2].let{ it.remove(elementID) }
        }
        invalidate()
    }

    fun remove(elementIDs: Array<Int>) {
        for (elementID in elementIDs) {
            tables[0].let{ it.remove(elementID) }
            tables[1].let{ it.remove(elementID) }
            tables[2].let{ it.remove(elementID) }
        }
        invalidate()
    }

    fun removeAllElements() {
        tables[0].let{ it.clear() }
        tables[1].let{ it.clear() }
        tables[2].let{ it.clear() }
        invalidate()
    }
}
