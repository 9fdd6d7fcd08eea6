/*
 * Contract for a chart screen's state: target pair, period, bid/ask side, data manager and display
 * flags. ChartFragment reads these flags into the chart and into ChartConfigFragment.setup.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import jp.co.ixriria.ispeedfx.chart.ChartState
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.ChartDataManager

interface ChartModel {
    var currencyPairCode: Int

    val chartData : ChartDataManager
    var chartState: ChartState?
    var period: Period
    var bidAsk: BidAsk

    var isPlusTick: Boolean
    var isOrderLineView: Boolean
    var isPositionListLineView: Boolean
    var isPositionSummaryLineView: Boolean
    var isPriceAxisAutoAdjust: Boolean
    var isLegendView: Boolean

    fun saveTarget()
}
