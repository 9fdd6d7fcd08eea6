/*
 * Extends a stroke config item with an integer term, adding it to the saved map under
 * ChartKeys.TERM and reading it back on restore, alongside the base style and visibility.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle

class TermStrokeConfigItem(var term: Int, strokeStyle: StrokeStyle, visible: Boolean = true) :
        StrokeConfigItem(strokeStyle, visible) {

    override fun persistenceData(): Map<String, Any?> {
        val result = super.persistenceData().toMutableMap()
        result[ChartKeys.TERM] = term
        return result
    }

    override fun restore(data: Map<String, Any?>) {
        super.restore(data)
        // A Double is truncated toward zero, e.g. 20.0 becomes 20, so a term read back as a
        // floating-point number still restores; any other type leaves term as it was. Term is
        // restored even when the base stroke or visibility entries are missing.
        data[ChartKeys.TERM]?.let {
            if (it is Int) {
                term = it
            } else if (it is Double) {
                term = it.toInt()
            }
        }
    }

    companion object {
        /**
         * Indices 0 to 8 pick a preset stroke, with 7 and 8 as the transparent palette variants,
         * and each preset gets the given term. Any other index is logged and the process exits
         * with status 1.
         */
        fun line(index: Int, withTerm: Int): TermStrokeConfigItem {
            return when (index) {
                0 -> TermStrokeConfigItem(withTerm, ChartCommon.LINE1_STROKE)
                1 -> TermStrokeConfigItem(withTerm, ChartCommon.LINE2_STROKE)
                2 -> TermStrokeConfigItem(withTerm, ChartCommon.LINE3_STROKE)
                3 -> TermStrokeConfigItem(withTerm, ChartCommon.LINE4_STROKE)
                4 -> TermStrokeConfigItem(withTerm, ChartCommon.LINE5_STROKE)
                5 -> TermStrokeConfigItem(withTerm, ChartCommon.PALETTE_LINE1_STROKE)
                6 -> TermStrokeConfigItem(withTerm, ChartCommon.PALETTE_LINE2_STROKE)
                7 -> TermStrokeConfigItem(withTerm, ChartCommon.PALETTE_LINE1_STROKE_TRANSPARENT)
                8 -> TermStrokeConfigItem(withTerm, ChartCommon.PALETTE_LINE2_STROKE_TRANSPARENT)
                else -> {
                    App.trace("unsupported line index: $index")
                    System.exit(1)
                    TermStrokeConfigItem(withTerm, ChartCommon.LINE1_STROKE)
                }
            }
        }
    }
}
