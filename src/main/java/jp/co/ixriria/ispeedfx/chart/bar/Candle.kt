/*
 * Draws each period as a candlestick through CandleElement, with separate stroke, fill-color and
 * fill-on settings for bullish and bearish candles. onReceiveSnapshot builds a fresh ElementSet
 * over core.from..core.to and then calls the base snapshot handling. onReceiveReal rebuilds one
 * candle and has no effect until a snapshot has created the set. Colors come from the private
 * Config; its save writes only the two stroke items, so the fill flags keep their in-code values.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CandleElement
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle

class Candle(core: Core, canvasView: CanvasView?) : Bar(core, canvasView) {
    /**
     * Candles keyed by index; null until onReceiveSnapshot runs, and visible outside the class.
     */
    var set: ElementSet? = null

    /**
     * Low to high of the period, or null only when core has no OHLC at index.
     */
    override fun valueRange(index: Int): Range? {
        val ohlc = core.ohlc(index)
        return if (ohlc != null) Range(ohlc.l, ohlc.h) else null
    }

    override fun defaultConfig(): TechnicalConfig {
        return Config()
    }

    /**
     * Built from a new Config, so it gives the default candle colors, not the user's; SINGLE
     * yields 0.
     */
    override fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int {
        return when (barElementType) {
            ChartBarUpdate.BarElementType.POSITIVE -> Config().bullish.strokeStyle.strokeColor
            ChartBarUpdate.BarElementType.NEGATIVE -> Config().bearish.strokeStyle.strokeColor
            ChartBarUpdate.BarElementType.SINGLE -> 0
        }
    }

    /**
     * Hands out the live StrokeStyle held by the config, so changing the returned object changes
     * the config.
     */
    override fun configValue(configKey: String): Any? {
        val config = config as? Config ?: return null
        return when (configKey) {
            ChartKeys.CANDLE_BULLISH_COLOR -> config.bullish.strokeStyle
            ChartKeys.CANDLE_BEARISH_COLOR -> config.bearish.strokeStyle
            else -> null
        }
    }

    /**
     * The cast fails with ClassCastException for null or any non-StrokeStyle value. Only the color
     * derived by strokeToColor is carried into the new style. Existing candles keep their old
     * style reference until they are rebuilt.
     */
    override fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) {
        val strokeStyle = value as StrokeStyle
        val color = ChartCommon.strokeToColor(strokeStyle)
        val config = config as? Config ?: return
        when (barElementType) {
            ChartBarUpdate.BarElementType.POSITIVE -> {
                config.bullish.strokeStyle = StrokeStyle(color)
                config.bullish.strokeStyle.strokeColor = color
            }
            ChartBarUpdate.BarElementType.NEGATIVE -> {
                config.bearish.strokeStyle = StrokeStyle(color)
                config.bearish.strokeStyle.strokeColor = color
            }
            ChartBarUpdate.BarElementType.SINGLE -> {
            }
        }
    }

    /**
     * Copies the fill flags and stroke styles, and uses each stroke color as the fill color, so
     * body and outline match; the snapshot loop sets the same fields inline.
     */
    private fun assign(element: CandleElement, config: Config) {
        element.bullishFill = config.isBullishFill
        element.bullishStrokeStyle = config.bullish.strokeStyle
        element.bullishFillColor = config.bullish.strokeStyle.strokeColor
        element.bearishFill = config.isBearishFill
        element.bearishStrokeStyle = config.bearish.strokeStyle
        element.bearishFillColor = config.bearish.strokeStyle.strokeColor
    }

    override fun onReceiveSnapshot() {
        set = newSet()
        val config = config as Config
        // Starts at core.from, so index 0 is drawn when from is 0.
        var i = core.from
        val endIndex = core.to
        while (i <= endIndex) {
            val ohlc = core.ohlc(i)
            if (ohlc == null || ohlc.isInvalid()) {
                // Stopping at endIndex before i++ avoids overflow when endIndex is Int.MAX_VALUE.
                if (i == endIndex) {
                    break
                }
                i++
                continue
            }
            val element = CandleElement(leftX(i), ohlc)
            element.setIndex(i)
            element.bullishFillColor = config.bullish.strokeStyle.strokeColor
            element.bullishFill = config.isBullishFill
            element.bullishStrokeStyle = config.bullish.strokeStyle
            element.bearishFillColor = config.bearish.strokeStyle.strokeColor
            element.bearishFill = config.isBearishFill
            element.bearishStrokeStyle = config.bearish.strokeStyle
            set?.put(i, element)
            if (i == endIndex) {
                break
            }
            i++
        }

        // Runs only after the loop has filled the new set.
        super.onReceiveSnapshot()
    }

    override fun onReceiveReal(index: Int, newTime: Boolean) {
        // An unsafe cast: a config of another type throws here.
        val config = config as Config
        val set = set ?: return
        val ohlc = core.ohlc(index)
        if (ohlc == null || ohlc.isInvalid()) return
        // The left edge is computed as index times BAR_WIDTH; for index 3, that is 3 * BAR_WIDTH.
        val element = CandleElement(index * ChartCommon.BAR_WIDTH, ohlc)
        element.index0 = index
        element.index1 = index
        assign(element, config)
        set.putOrReplaceElement(index, element)
    }

    /**
     * The fill flags default to true; save and restore never touch them.
     */
    private class Config : TechnicalConfig() {
        var bullish = StrokeConfigItem.line(7)
        var isBullishFill = true
        var bearish = StrokeConfigItem.line(8)
        var isBearishFill = true

        override fun save(): Map<String, Any> {
            val data = mutableMapOf<String, Any>()
            data[ChartKeys.CANDLE_BULLISH_COLOR] = bullish.persistenceData()
            data[ChartKeys.CANDLE_BEARISH_COLOR] = bearish.persistenceData()
            return data
        }

        /**
         * Both color entries must be maps, or neither item is restored.
         */
        override fun restore(data: Map<String, Any?>) {
            val b1 = data.get(ChartKeys.CANDLE_BULLISH_COLOR) as? Map<String, Any?>
            val b2 = data.get(ChartKeys.CANDLE_BEARISH_COLOR) as? Map<String, Any?>
            if(b1 != null && b2 != null) {
                bullish.restore(b1)
                bearish.restore(b2)
            }
        }
    }
}
