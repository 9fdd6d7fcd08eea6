/*
 * Holds one chart line's stroke style and visibility, turns them into a map for saving and reads
 * them back, and builds preset items from a line index. persistenceData and restore use the same
 * two ChartKeys entries, so a map written by one can be read back by the other.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeType
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

open class StrokeConfigItem(
        var strokeStyle: StrokeStyle = StrokeStyle.DEFAULT,
        var visible: Boolean = true,
) {
    /**
     * The stroke is stored as whatever StrokeStyle.persistenceData returns, and restore expects to
     * read it back as a list.
     */
    open fun persistenceData(): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        result[ChartKeys.STROKE] = strokeStyle.persistenceData()
        result[ChartKeys.VISIBLE] = visible
        return result
    }

    /**
     * Both entries must be present with the right types; if either is missing or of another type
     * nothing changes, so style and visibility are never restored one without the other.
     */
    open fun restore(data: Map<String, Any?>) {
        val strokeStyleData = data[ChartKeys.STROKE] as? List<*>
        val strokeVisible = data[ChartKeys.VISIBLE] as? Boolean
        if (strokeStyleData != null && strokeVisible != null) {
            val restored = StrokeStyle()
            @Suppress("UNCHECKED_CAST")
            restored.restore(strokeStyleData as List<Int>)
            strokeStyle = restored
            visible = strokeVisible
        }
    }

    companion object {
        /**
         * Indices 0 to 11 map to fixed presets; for example, index 7 builds a stroke from the
         * positive color and index 11 a 2 dp normal line in the line color.
         */
        fun line(index: Int): StrokeConfigItem {
            return when (index) {
                0 -> StrokeConfigItem(strokeStyle = ChartCommon.LINE1_STROKE)
                1 -> StrokeConfigItem(strokeStyle = ChartCommon.LINE2_STROKE)
                2 -> StrokeConfigItem(strokeStyle = ChartCommon.LINE3_STROKE)
                3 -> StrokeConfigItem(strokeStyle = ChartCommon.LINE4_STROKE)
                4 -> StrokeConfigItem(strokeStyle = ChartCommon.LINE5_STROKE)
                5 -> StrokeConfigItem(strokeStyle = ChartCommon.PALETTE_LINE1_STROKE)
                6 -> StrokeConfigItem(strokeStyle = ChartCommon.PALETTE_LINE2_STROKE)
                7 -> StrokeConfigItem(strokeStyle = ChartCommon.colorToStroke(ChartCommon.POSITIVE_COLOR))
                8 -> StrokeConfigItem(strokeStyle = ChartCommon.colorToStroke(ChartCommon.NEGATIVE_COLOR))
                9 -> StrokeConfigItem(strokeStyle = ChartCommon.colorToStroke(ChartCommon.POSITIVE2_COLOR))
                10 -> StrokeConfigItem(strokeStyle = ChartCommon.colorToStroke(ChartCommon.NEGATIVE2_COLOR))
                11 -> StrokeConfigItem(strokeStyle = StrokeStyle(
                        ChartCommon.LINE_COLOR, dpToPxFloat(2), StrokeType.NORMAL
                ))
                else -> {
                    // Any other index is logged and the process exits with status 1.
                    App.trace("unsupported line index: $index")
                    System.exit(1)
                    StrokeConfigItem()
                }
            }
        }
    }
}
