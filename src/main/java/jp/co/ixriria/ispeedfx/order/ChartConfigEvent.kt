/*
 * Describes one chart setting change as an event of type CHART_ITEM_CONFIG: an integer action code
 * from the companion values, an optional key and an optional integer parameter, which default to
 * empty and zero.
 */
package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType

class ChartConfigEvent(val type: Int, val key: String = "", val param: Int = 0) : BaseEvent(NGEventType.CHART_ITEM_CONFIG) {

    /**
     * Codes mostly come in pairs that differ by one, such as 20 and 21 for adding and removing a
     * trend, or 100 and 101 for showing and hiding the legend.
     */
    companion object {
        val CHART_NORMAL = 1
        val CHART_1TICK = 2
        val BAR_SET = 10
        val TREND_ADD = 20
        val TREND_REMOVE = 21
        val OSCILLATOR_ADD = 30
        val OSCILLATOR_REMOVE = 31
        val TECH_PARAM = 90
        val LEGEND_VISIBLE = 100
        val LEGEND_INVISIBLE = 101
        val PRICE_AXIS_AUTO_ADJUST_ON = 200
        val PRICE_AXIS_AUTO_ADJUST_OFF = 201
        val ORDER_LINE_VISIBLE = 300
        val ORDER_LINE_INVISIBLE = 301
        val SUMMARY_LINE_VISIBLE = 310
        val SUMMARY_LINE_INVISIBLE = 311
        val LIST_LINE_VISIBLE = 320
        val LIST_LINE_INVISIBLE = 321
    }
}
