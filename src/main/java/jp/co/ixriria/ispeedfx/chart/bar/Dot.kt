/*
 * Draws one circle per valid bar at its close price and lets the settings layer read and change
 * the circle color. A snapshot builds a new element set over core.rangeOfOHLC. Each real-time
 * update then adds or replaces the circle for one index in that set, so a snapshot has to come
 * first.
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
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.CircleElement
import jp.co.ixriria.ispeedfx.chart.canvas.CircleStyle
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType

/**
 * ドット(点)チャート
 */
class Dot(core: Core, canvasView: CanvasView?): Bar(core, canvasView) {
    /**
     * Holds the circle style. restore changes it only when the stored entry is a map, so missing
     * or mistyped data leaves the defaults in place.
     */
    private class Config: TechnicalConfig() {
        var circleStyle = CircleStyle(ChartCommon.DOT_COLOR, 2f, StrokeType.NORMAL, ChartCommon.DOT_COLOR, 6f)

        override fun save(): Map<String, Any> {
            return mapOf(
                    ChartKeys.DOT_CHART_COLOR to circleStyle.persistenceData()
            )
        }

        override fun restore(data: Map<String, Any?>) {
            (data[ChartKeys.DOT_CHART_COLOR] as? Map<String, Any>)?.let { circleData ->
                circleStyle.restore(circleData)
            }
        }
    }


    /**
     * The range has zero width at the close, so a bar with c = 1.25 gives Range(1.25, 1.25). A
     * missing or invalid bar gives null.
     */
    override fun valueRange(index: Int): Range? {
        return core.ohlc(index)?.let {
            if(!it.isInvalid()) {
                Range(it.c, it.c)
            } else null
        }
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    /**
     * Reads from a new Config, so the result is the default inner color and not the current
     * setting. The positive and negative types have no color here and give 0.
     */
    override fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int {
        return when(barElementType) {
            POSITIVE, NEGATIVE -> 0
            SINGLE -> ( defaultConfig() as Config).circleStyle.innerColor
        }
    }

    /**
     * Turns the circle style into a StrokeStyle built from its inner color, stroke width and
     * stroke type. Any other key, or a config that is not this Config, gives null.
     */
    override fun configValue(configKey: String): Any? {
        val config = ( this.config as? Config ) ?: return null
        return when(configKey) {
            ChartKeys.DOT_CHART_COLOR -> {
                StrokeStyle(
                        config.circleStyle.innerColor,
                        config.circleStyle.strokeWidth,
                        config.circleStyle.strokeType)
            }
            else -> null
        }
    }

    /**
     * Only SINGLE changes anything, and only the inner color. The cast runs before the config
     * check, so a value that is not a StrokeStyle throws even when nothing would change.
     */
    override fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) {
        val strokeStyle = value as StrokeStyle
        val color = ChartCommon.strokeToColor(strokeStyle)
        val config = ( this.config as? Config ) ?: return
        when(barElementType) {
            POSITIVE, NEGATIVE -> {} //何もしない(つまり変更しない)
            SINGLE -> {
                config.circleStyle.innerColor = color
            }
        }
    }

    var set: ElementSet? = null

    /**
     * The set is filled as a local and assigned at the end, so the field switches to the new set
     * only once every circle is in it.
     */
    override fun onReceiveSnapshot() {
        val config = ( this.config as Config )
        val range = core.rangeOfOHLC

        val set = newSet()
        range.forEach { index ->
            val ohlc = core.ohlc(index)
            if (ohlc != null && !ohlc.isInvalid()) {
                val circle = CircleElement(centerX(index), ohlc.c)
                circle.circleStyle = config.circleStyle
                circle.setIndex(index)
                set.put(index, circle)
            }
        }

        this.set = set
    }

    /**
     * Nothing is stored before the first snapshot, because set is null then. A missing or invalid
     * bar leaves the element for that index as it was.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = ( this.config as? Config ) ?: return
        val ohlc = core.ohlc(index)
        if(ohlc != null && !ohlc.isInvalid()) {
            val circle = CircleElement(centerX(index), ohlc.c)
            circle.circleStyle = config.circleStyle
            circle.setIndex(index)
            set?.putOrReplaceElement(index, circle)
        }
    }


}
