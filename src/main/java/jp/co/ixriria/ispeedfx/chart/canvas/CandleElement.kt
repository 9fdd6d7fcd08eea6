/*
 * Draws one OHLC candlestick on an Android Canvas as a single closed path made of a body rectangle
 * between open and close, plus wicks up to the high and down to the low where they stick out of
 * the body. Whether the candle is bullish (open below close) decides which stroke style, fill
 * colour and fill flag apply. draw maps logical coordinates through the ViewPort, strokes the path
 * and then fills it only if the chosen fill flag is set.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.foundation.OHLC

class CandleElement: Element {

    /**
     * Fill colours and flags start at 0 and false, so a candle is outline-only until a caller
     * turns filling on.
     */
    var bullishFillColor: Int = 0
    var bearishFillColor: Int = 0

    var bullishFill: Boolean = false
    var bearishFill: Boolean = false

    var bullishStrokeStyle = StrokeStyle(ChartCommon.POSITIVE_COLOR)
    var bearishStrokeStyle = StrokeStyle(ChartCommon.NEGATIVE_COLOR)

    var path = Path()

    var x: Double = 0.0
    var o: Double = 0.0
    var h: Double = 0.0
    var l: Double = 0.0
    var c: Double = 0.0

    constructor(x: Double, o: Double, h: Double, l: Double, c: Double) {
        this.x = x
        this.o = o
        this.h = h
        this.l = l
        this.c = c
    }

    constructor(x: Double, ohlc: OHLC) {
        this.x = x
        this.o = ohlc.o
        this.h = ohlc.h
        this.l = ohlc.l
        this.c = ohlc.c
    }



    /**
     * The path is traced clockwise: top-left, optional upper wick out and back at the centre,
     * top-right, bottom-right, optional lower wick, then bottom-left and close.
     */
    override fun draw(canvas: Canvas, paint: Paint, viewPort: ViewPort) {

        val y0 = upper.let { viewPort.logicalToViewCoordY(it) }
        val y1 = lower.let { viewPort.logicalToViewCoordY(it) }

        // The body spans the bar slot [x, x + BAR_WIDTH] inset by CANDLE_MARGIN_X on each side,
        // and xc is the slot centre where the wicks go.
        val x0 = viewPort.logicalToViewCoordX(x + ChartCommon.CANDLE_MARGIN_X)
        val x1 = viewPort.logicalToViewCoordX(x + ChartCommon.BAR_WIDTH - ChartCommon.CANDLE_MARGIN_X)
        val xc = viewPort.logicalToViewCoordX(x + ChartCommon.BAR_WIDTH / 2.0)

        val strokeStyle = targetStrokeStyle
        val fillColor = targetFillColor
        val isFill = isTargetFill

        path.apply {
            reset()
            moveTo(x0, y0)
            // Example: o=1.0, c=1.2, h=1.25 gives upper=1.2, which is below 1.25, so a wick is
            // drawn up to 1.25.
            if (upper < h) {
                lineTo(xc, y0)
                lineTo(xc, viewPort.logicalToViewCoordY(h))
                lineTo(xc, y0)
            }
            lineTo(x1, y0)
            lineTo(x1, y1)
            if (l < lower) {
                lineTo(xc, y1)
                lineTo(xc, viewPort.logicalToViewCoordY(l))
                lineTo(xc, y1)
            }
            lineTo(x0, y1)
            close()
        }

        paint.apply {
            strokeWidth = strokeStyle.strokeWidth
            color = strokeStyle.strokeColor
            style = Paint.Style.STROKE
            // The Paint is shared across elements, so any path effect left by an earlier element
            // is cleared here.
            pathEffect = null
        }

        canvas.drawPath(path, paint)

        if (isFill) {
            paint.apply {
                color = fillColor
                style = Paint.Style.FILL
            }
            canvas.drawPath(path, paint)

        }
    }

    /**
     * When open equals close the candle counts as bearish.
     */
    val isBullish: Boolean
        get() = o < c
    val isBearish: Boolean
        get() = !isBullish

    val upper: Double
        get() = if (isBullish) c else o
    val lower: Double
        get() = if (isBullish) o else c

    val targetStrokeStyle: StrokeStyle
        get() = if (isBullish) bullishStrokeStyle else bearishStrokeStyle

    val targetFillColor: Int
        get() = if (isBullish) bullishFillColor else bearishFillColor

    val isTargetFill: Boolean
        get() = if (isBullish) bullishFill else bearishFill

}
