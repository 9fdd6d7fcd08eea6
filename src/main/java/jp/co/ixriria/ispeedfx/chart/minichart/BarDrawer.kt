/*
 * Base class for the mini chart bar drawers: drawData does nothing, drawStroke is empty and
 * rangeOfOHLC returns Range.NONE, so each subclass overrides what it needs.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC

open class BarDrawer {
    open fun drawData(data: List<OHLC>, from: Int, to: Int, viewPort: MiniChartViewPort, canvas: Canvas) {

    }

    protected fun drawStroke(
        data: Map<Int, Double>,
        from: Int,
        to: Int,
        color: Int,
        viewPort: ViewPort,
        canvas: Canvas
    ) {}

    open fun rangeOfOHLC(ohlc: OHLC): Range {
        return Range.NONE
    }

}
