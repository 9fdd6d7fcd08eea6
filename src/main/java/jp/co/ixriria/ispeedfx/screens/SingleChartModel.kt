/*
 * Holds the single chart's target and display options as a ViewModel implementing ChartModel. The
 * pair, period and side start from ViewState and are written back only by saveTarget. Each display
 * flag starts from App.globalStore, and its setter stores the new value and saves the root store
 * at once.
 */
package jp.co.ixriria.ispeedfx.screens

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartState
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.parts.chart.ChartModel

// シングルチャート用のモデル
class SingleChartModel: ViewModel(), ChartModel {

    /**
     * Read once at construction; later changes stay in memory until saveTarget.
     */
    override var currencyPairCode: Int = ViewState.singleChartCurrencyPairCode

    override var period: Period = ViewState.singleChartPeriod

    override var bidAsk: BidAsk = ViewState.singleChartBidAsk

    /**
     * Defaults to false when the store has no entry; every assignment is persisted immediately.
     */
    override var isPlusTick: Boolean = App.globalStore.boolean(StoreKeys.CHART_1TICK, false)
        set(value) {
            field = value
            App.globalStore[StoreKeys.CHART_1TICK] = value
            App.saveRootStore()
        }

    /**
     * Created with the model, so loaded bars last as long as the ViewModel does.
     */
    override val chartData = ChartDataManager()

    override var isLegendView = App.globalStore.boolean(StoreKeys.CHART_LEGEND_VIEW, true)
        set(value) {
            field = value
            App.globalStore[StoreKeys.CHART_LEGEND_VIEW] = value
            App.saveRootStore()
        }

    /**
     * Mirrors App.singleChartPriceAxisAutoAdjust without saving the root store.
     */
    override var isPriceAxisAutoAdjust = App.singleChartPriceAxisAutoAdjust
        set(value) {
            field = value
            App.singleChartPriceAxisAutoAdjust = value
        }

    override var isOrderLineView = App.globalStore.boolean(StoreKeys.CHART_ORDER_LINE_VIEW, false)
        set(value) {
            field = value
            App.globalStore[StoreKeys.CHART_ORDER_LINE_VIEW] = value
            App.saveRootStore()
        }

    override var isPositionSummaryLineView = App.globalStore.boolean(StoreKeys.CHART_SUMMARY_LINE_VIEW, true)
        set(value) {
            field = value
            App.globalStore[StoreKeys.CHART_SUMMARY_LINE_VIEW] = value
            App.saveRootStore()
        }

    override var isPositionListLineView = App.globalStore.boolean(StoreKeys.CHART_LIST_LINE_VIEW, false)
        set(value) {
            field = value
            App.globalStore[StoreKeys.CHART_LIST_LINE_VIEW] = value
            App.saveRootStore()
        }

    /**
     * Null until assigned; nothing in this class sets it.
     */
    override var chartState: ChartState? = null

    override fun onCleared() {
        // memo: リソース解放はここで行う想定
    }

    // 対象の通貨ペア、足、Bid/Ask状態をViewStateに保存する
    override fun saveTarget() {
        ViewState.singleChartCurrencyPairCode = currencyPairCode
        ViewState.singleChartPeriod = period
        ViewState.singleChartBidAsk = bidAsk
        ViewState.save()
    }

    /**
     * True when chartData already holds bars for the current pair and period.
     */
    fun hasData(): Boolean = chartData.contains(currencyPairCode, period)
}
