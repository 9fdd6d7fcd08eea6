package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

/**
 * 折れ線チャート
 */
class Tick (core: Core, canvasView: CanvasView?): Bar(core, canvasView) {
    /**
     * A fixed 2dp line in LINE_COLOR.
     */
    private class Config: TechnicalConfig() {
        var strokeStyle = StrokeStyle(ChartCommon.LINE_COLOR, 2.dpToPxFloat(), StrokeType.NORMAL)
    }


    /**
     * Close-only range. Only missing bars are excluded; invalid ones are not.
     */
    override fun valueRange(index: Int): Range? {
        return core.ohlc(index)?.let {
            Range(it.c, it.c)
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    private var set: ElementSet? = null

    override fun onReceiveSnapshot() {
        super.onReceiveSnapshot()
        set = newSet()
        val config = ( this.config as Config )
        // Each segment joins index to index+1 and is keyed by its left index. For example, from=5
        // and to=7 give 5-6 and 6-7. A null or invalid end skips that segment.
        for (index in core.from until core.to) {
            val ohlc1 = core.ohlc(index)
            val ohlc2 = core.ohlc(index + 1)
            if (ohlc1 != null && !ohlc1.isInvalid() &&
                    ohlc2 != null && !ohlc2.isInvalid()) {
                val line = LineElement(centerX(index), ohlc1.c, centerX(index + 1), ohlc2.c)
                line.strokeStyle = config.strokeStyle
                line.setIndexes(index, index + 1)
                set?.put(index, line)
            }
        }
    }

    /**
     * Rebuilds the segment from index-1 to index and stores it under index-1. Nothing happens before
     * a snapshot, or if either bar is missing or invalid.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = ( this.config as? Config ) ?: return
        val ohlc = core.ohlc(index)
        val ohlcLast = core.ohlc(index - 1)

        if(ohlc != null && !ohlc.isInvalid() &&
                ohlcLast != null && !ohlcLast.isInvalid()) {
            val line = LineElement(centerX(index - 1), ohlcLast.c, centerX(index), ohlc.c)
            line.index0 = index - 1
            line.index1 = index
            line.strokeStyle = config.strokeStyle
            set?.putOrReplaceElement(index - 1, line)
        }
    }

}
