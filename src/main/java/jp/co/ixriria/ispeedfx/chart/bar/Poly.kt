/*
 * Draws a line chart through the close prices, with one segment between each pair of neighboring
 * valid bars. A snapshot rebuilds every segment from core.from to core.to into a new element set.
 * Each real-time update replaces the segment that ends at the updated index, so updates have no
 * effect until a snapshot has made the set. Config holds one stroke setting saved under a single
 * key. Color reads return that stroke style, and color writes only change its color.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate.BarElementType.NEGATIVE
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate.BarElementType.POSITIVE
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate.BarElementType.SINGLE
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle

/**
 * 折れ線チャート
 */
class Poly(core: Core, canvasView: CanvasView?): Bar(core, canvasView) {
    /**
     * restore keeps the default stroke when the stored entry is missing or is not a map.
     */
    private class Config: TechnicalConfig() {
        var stroke = StrokeConfigItem.line(11)

        override fun save(): Map<String, Any> {
            return mapOf(
                    ChartKeys.POLY_CHART_COLOR to stroke.persistenceData()
            )
        }

        override fun restore(data: Map<String, Any?>) {
            (data[ChartKeys.POLY_CHART_COLOR] as? Map<String, Any>)?.let { strokeData ->
                stroke.restore(strokeData)
            }
        }
    }


    /**
     * Uses only the close, so a bar with c = 0.98 gives Range(0.98, 0.98). The result is null only
     * when core.ohlc returns null.
     */
    override fun valueRange(index: Int): Range? {
        return core.ohlc(index)?.let {
            Range(it.c, it.c)
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    /**
     * Reads from a new Config, so it reports the default stroke color and not the current one.
     * Positive and negative give 0.
     */
    override fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int {
        return when(barElementType) {
            POSITIVE, NEGATIVE -> 0
            SINGLE -> ( defaultConfig() as Config ).stroke.strokeStyle.strokeColor
        }
    }

    /**
     * Returns the stored StrokeStyle object itself, not a new one built from its parts.
     */
    override fun configValue(configKey: String): Any? {
        val config = ( this.config as? Config ) ?: return null
        return when(configKey) {
            ChartKeys.POLY_CHART_COLOR -> {
                config.stroke.strokeStyle
            }
            else -> null
        }
    }

    /**
     * Only SINGLE changes anything, and only the stroke color; the width and type of the given
     * style are ignored. A value that is not a StrokeStyle makes the cast throw before the config
     * is checked.
     */
    override fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) {
        val strokeStyle = ( value as StrokeStyle )
        val color = ChartCommon.strokeToColor(strokeStyle)
        val config = ( this.config as? Config ) ?: return
        when(barElementType) {
            POSITIVE, NEGATIVE -> {} //何もしない(つまり変更しない)
            SINGLE -> {
                config.stroke.strokeStyle.strokeColor = color
            }
        }
    }

    private var set: ElementSet? = null

    /**
     * super.onReceiveSnapshot runs first, then the set is replaced before any segment is added.
     */
    override fun onReceiveSnapshot() {
        super.onReceiveSnapshot()
        set = newSet()
        val config = ( this.config as Config )
        // Each segment joins index to index+1 and is keyed by its left index. For example, from=0
        // and to=3 give segments 0-1, 1-2 and 2-3. A segment is skipped if either end is null
        // or invalid.
        for (index in core.from until core.to) {
            val ohlc1 = core.ohlc(index)
            val ohlc2 = core.ohlc(index + 1)
            if (ohlc1 != null && !ohlc1.isInvalid() &&
                    ohlc2 != null && !ohlc2.isInvalid()) {
                val line = LineElement(centerX(index), ohlc1.c, centerX(index + 1), ohlc2.c)
                line.strokeStyle = config.stroke.strokeStyle
                line.setIndexes(index, index + 1)
                set?.put(index, line)
            }
        }
    }

    /**
     * For index = 10 the segment joins bars 9 and 10 and replaces whatever is stored under key 9.
     * If either bar is missing or invalid, the old segment stays.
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
            line.strokeStyle = config.stroke.strokeStyle
            set?.putOrReplaceElement(index - 1, line)
        }
    }

}
