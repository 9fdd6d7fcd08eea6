/*
 * Draws each price period as an OHLC bar: a left tick at the open, a right tick at the close, and
 * a vertical line from low to high, colored by whether the period is bullish or bearish.
 * onReceiveSnapshot rebuilds the whole ElementSet from core's OHLC data. onReceiveReal then
 * rebuilds the element at one updated index, and it has no effect until a snapshot has created the
 * set. Both read the two stroke styles in the private Config, which save and restore persist under
 * the bar color keys.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Core
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.chart.StrokeConfigItem
import jp.co.ixriria.ispeedfx.chart.TechnicalConfig
import jp.co.ixriria.ispeedfx.chart.canvas.CanvasView
import jp.co.ixriria.ispeedfx.chart.canvas.ElementSet
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.LineElementItem
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle

class BarBar(core: Core, canvasView: CanvasView?) : Bar(core, canvasView) {
    /**
     * Stroke settings for this chart: one item for bullish bars and one for bearish bars.
     */
    private class Config : TechnicalConfig() {
        var bullish = StrokeConfigItem.line(7)
        var bearish = StrokeConfigItem.line(8)

        override fun save(): Map<String, Any> {
            val d = mutableMapOf<String, Any>()
            d[ChartKeys.BAR_BULLISH_COLOR] = bullish.persistenceData()
            d[ChartKeys.BAR_BEARISH_COLOR] = bearish.persistenceData()
            return d
        }

        /**
         * Restores only when both entries are maps; if either is missing or of another type, both
         * items keep their current values.
         */
        override fun restore(data: Map<String, Any?>) {
            val bu = data.get(ChartKeys.BAR_BULLISH_COLOR) as? Map<String, Any?>
            val be = data.get(ChartKeys.BAR_BEARISH_COLOR) as? Map<String, Any?>
            if(bu != null && be != null) {
                bullish.restore(bu)
                bearish.restore(be)
            }
        }
    }

    /**
     * Elements keyed by bar index; null until the first snapshot.
     */
    private var set: ElementSet? = null

    /**
     * Low to high of the bar at index, or null when there is no valid OHLC there.
     */
    override fun valueRange(index: Int): Range? {
        val ohlc = core.ohlc(index)
        return if (ohlc != null && !ohlc.isInvalid()) Range(ohlc.l, ohlc.h) else null
    }

    override fun defaultConfig(): TechnicalConfig {
        return BarBar.Config()
    }

    /**
     * Reads a freshly built Config, so it yields the built-in defaults rather than the current
     * colors; SINGLE gives 0.
     */
    override fun defaultColor(barElementType: ChartBarUpdate.BarElementType): Int {
        return when (barElementType) {
            ChartBarUpdate.BarElementType.POSITIVE -> BarBar.Config().bullish.strokeStyle.strokeColor
            ChartBarUpdate.BarElementType.NEGATIVE -> BarBar.Config().bearish.strokeStyle.strokeColor
            ChartBarUpdate.BarElementType.SINGLE -> 0
        }
    }

    /**
     * Returns the config's own StrokeStyle object, not a copy; null when config is not this Config
     * or the key is unknown.
     */
    override fun configValue(configKey: String): Any? {
        val config = config as? BarBar.Config ?: return null
        return when (configKey) {
            ChartKeys.BAR_BULLISH_COLOR -> config.bullish.strokeStyle
            ChartKeys.BAR_BEARISH_COLOR -> config.bearish.strokeStyle
            else -> null
        }
    }

    /**
     * A null or non-StrokeStyle value throws ClassCastException here. The stored style is a new
     * StrokeStyle built from the converted color. Elements already in the set keep the old style
     * object until they are rebuilt. SINGLE changes nothing.
     */
    override fun setBarConfig(barElementType: ChartBarUpdate.BarElementType, value: Any?) {
        val strokeStyle = value as StrokeStyle
        val color = ChartCommon.strokeToColor(strokeStyle)
        val config = config as? BarBar.Config ?: return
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

    override fun onReceiveSnapshot() {
        val core = core
        val config = config as BarBar.Config
        val range = core.rangeOfOHLC
        val min = range.first
        val max = range.last
        set = newSet()
        // Index 0 is never drawn: for a range 0..10, the loop starts at 1.
        var i = Math.max(min, 1)
        while (i <= max) {
            val ohlc = core.ohlc(i)
            if (ohlc == null || ohlc.isInvalid()) {
                // Breaking at max before i++ keeps i from overflowing when max is Int.MAX_VALUE.
                if (i == max) {
                    break
                }
                i++
                continue
            }
            // open tick on the left, close tick on the right, high-low line in the center
            val fromX = i.toDouble() + 0.1
            val toX = i.toDouble() + 0.9
            // For i = 5: fromX is 5.1, toX is 5.9 and centerX is 5.5, so the bar fills the middle
            // 80% of its unit slot.
            val centerX = (fromX + toX) / 2
            val list = mutableListOf<LineElementItem>()
            list.add(LineElementItem(fromX, ohlc.o, centerX, ohlc.o))
            list.add(LineElementItem(centerX, ohlc.c, toX, ohlc.c))
            list.add(LineElementItem(centerX, ohlc.l, centerX, ohlc.h))
            val element = LineElement(list.toTypedArray())
            element.index0 = i
            element.index1 = i
            // The element shares the config's StrokeStyle object; any period that is not bullish
            // gets the bearish style.
            element.strokeStyle = (if(ohlc.isBullish()) config.bullish else config.bearish).strokeStyle
            set?.put(i, element)

            if (i == max) {
                break
            }
            i++
        }
    }

    /**
     * Repeats one snapshot iteration for a single index and passes the result to
     * putOrReplaceElement. Unlike the snapshot, index 0 is not skipped here.
     */
    override fun onReceiveReal(index: Int, newTime: Boolean) {
        val config = config as? BarBar.Config
        val core = core
        // Leaves when config is not this Config, before any OHLC is read.
        config ?: return
        val ohlc = core.ohlc(index)
        if (ohlc == null || ohlc.isInvalid()) return
        val fromX = index.toDouble() + 0.1
        val toX = index.toDouble() + 0.9
        val centerX = (fromX + toX) / 2
        val list = mutableListOf<LineElementItem>()
        list.add(LineElementItem(fromX, ohlc.o, centerX, ohlc.o))
        list.add(LineElementItem(centerX, ohlc.c, toX, ohlc.c))
        list.add(LineElementItem(centerX, ohlc.l, centerX, ohlc.h))
        val element = LineElement(list.toTypedArray())
        element.index0 = index
        element.index1 = index
        element.strokeStyle = (if(ohlc.isBullish()) config.bullish else config.bearish).strokeStyle
        set?.putOrReplaceElement(index, element)
    }
}
