/*
 * Holds the chart settings for the ASSpeed screen as a ViewModel that implements ChartModel.
 * Currency pair, period and bid/ask start from ViewState and are written back only when saveTarget
 * runs. Each display toggle writes through to App.globalStore and calls App.saveRootStore as soon
 * as it is set. The price-axis flag is mirrored into App.asSpeedPriceAxisAutoAdjust instead. Chart
 * data lives in a ChartDataManager that this model owns, and chartState starts as null.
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

class ASSpeedModel: ViewModel(), ChartModel {
    override var currencyPairCode: Int = ViewState.asSpeedCurrencyPairCode
    override var period: Period = ViewState.asSpeedPeriod
    override var bidAsk: BidAsk = ViewState.asSpeedBidAsk

    /**
     * When no ASSpeed-specific value is stored, this falls back to the shared CHART_1TICK setting
     * and then to false. The first assignment stores an ASSpeed-specific value, which takes
     * precedence from then on.
     */
    override var isPlusTick: Boolean = App.globalStore.boolean(StoreKeys.ASSPEED_CHART_1TICK, App.globalStore.boolean(StoreKeys.CHART_1TICK, false))
        set(newValue) {
            field = newValue
            App.globalStore[StoreKeys.ASSPEED_CHART_1TICK] = newValue
            App.saveRootStore()
        }
    override var isLegendView: Boolean = App.globalStore.boolean(StoreKeys.ASSPEED_LEGEND_VIEW, true)
        set(newValue) {
            field = newValue
            App.globalStore[StoreKeys.ASSPEED_LEGEND_VIEW] = newValue
            App.saveRootStore()
        }

    override val chartData: ChartDataManager = ChartDataManager()

    override var chartState: ChartState? = null

    /**
     * This setter only updates App.asSpeedPriceAxisAutoAdjust; unlike the other toggles, it
     * neither writes globalStore nor calls App.saveRootStore itself.
     */
    override var isPriceAxisAutoAdjust: Boolean = App.asSpeedPriceAxisAutoAdjust
        set(newValue) {
            field = newValue
            App.asSpeedPriceAxisAutoAdjust = newValue
        }

    override var isOrderLineView: Boolean = App.globalStore.boolean(
        StoreKeys.ASSPEED_ORDER_LINE_VIEW,
        false
    )
        set(newValue) {
            field = newValue
            App.globalStore[StoreKeys.ASSPEED_ORDER_LINE_VIEW] = newValue
            App.saveRootStore()
        }

    override var isPositionSummaryLineView: Boolean = App.globalStore.boolean(
        StoreKeys.ASSPEED_SUMMARY_LINE_VIEW,
        true
    )
        set(newValue) {
            field = newValue
            App.globalStore[StoreKeys.ASSPEED_SUMMARY_LINE_VIEW] = newValue
            App.saveRootStore()
        }

    override var isPositionListLineView: Boolean = App.globalStore.boolean(
        StoreKeys.ASSPEED_LIST_LINE_VIEW,
        false
    )
        set(newValue) {
            field = newValue
            App.globalStore[StoreKeys.ASSPEED_LIST_LINE_VIEW] = newValue
            App.saveRootStore()
        }

    override fun onCleared() {
    }

    /**
     * Copies the selected pair, period and bid/ask back into ViewState and saves them. Until this
     * runs, changes to those three fields are not persisted.
     */
    override fun saveTarget() {
        ViewState.asSpeedCurrencyPairCode = currencyPairCode
        ViewState.asSpeedPeriod = period
        ViewState.asSpeedBidAsk = bidAsk
        ViewState.save()
    }
}
