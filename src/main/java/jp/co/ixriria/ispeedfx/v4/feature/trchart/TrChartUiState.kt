/*
 * Holds the immutable state of the chart screen: the selected pair, period and bid/ask side, the
 * mode flags, the chart data and streaming results, the position and order rows, and the settings,
 * order and bottom-sheet sub-states. Visibility flags are derived from the chart settings when an
 * instance is built, and every trend and oscillator indicator is forced off for the TICK period. A
 * period change goes through fetch, which returns a new copy and never mutates the state in place.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.chart.ChartState
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsUiInfo
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.defaultChartSettingsUiInfo

/**
 * The properties in the class body are evaluated during construction, and copy runs the
 * constructor again. So every copy recomputes the derived flags from its own period and
 * chartSettingsUiInfo.
 */
data class TrChartUiState(
    val isInitialized: Boolean = false,
    val colorScheme: ColorScheme = ColorScheme.default,
    val currencyPairCode: Int = 1,
    val period: Period = Period.DAY,
    val bidAsk: BidAsk = BidAsk.BID,
    val isTransactionCorrectionMode: Boolean = false,
    val isOrderMode: Boolean = false,
    val isLegendView: Boolean = true,
    val isPriceAxisAutoAdjust: Boolean = true,
    val isTrendLineMenuView: Boolean = false,
    val chartData: ChartDataManager = ChartDataManager(),
    val chartState: ChartState? = null,
    val streamingAPIResult: APIResult? = null,
    val streamingAPI: StreamingAPI? = null,
    val chartDataResult: APIResult? = null,
    val multiBandInfo: List<BaseRow> = listOf(),
    val positionSummaryRows: List<APIGetPositionSummary.Row> = listOf(),
    val positionListRows: List<APIGetPositionList.Row> = listOf(),
    val orderHistoryRows: List<APIGetOrderHistory.Row> = listOf(),
    val selectionItems: List<SelectionItem>? = null,
    val chartSettingsUiInfo: ChartSettingsUiInfo = defaultChartSettingsUiInfo,
    val orderUiState: TrChartOrderUiState = TrChartOrderUiState(),
    val bottomSheetUiState: TrChartBottomSheetUiState? = null,
    val orderList: List<TrChartOrderWithMessage> = listOf(),
    val orderStop: Boolean = false
) {

    /**
     * Compares against this instance's period, so it always matches the period field of the same
     * object.
     */
    val isTick: Boolean = period == Period.TICK

    // 各種設定値をUIInfoから取り出すプロパティ
    val isOnePlusTickVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.onePlusTick.checked

    val isLegendVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.legend.checked

    val isRateVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.rate.checked

    val isOhlcVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.ohlc.checked

    val isOrderLineVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.checked

    val isPositionLineAverageVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.checked

    /**
     * The trend indicators combine the settings check with the tick test. For example, SMA checked
     * with period TICK gives false, and the same setting with period DAY gives true.
     */
    val isSmaVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.SMA) && !isTick

    val isEmaVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.EMA) && !isTick

    val isPeakBottomVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.PEAK_BOTTOM) && !isTick

    val isBollingerBandsVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.BOLLINGER_BANDS) && !isTick

    val isIchimokuCloudVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.ICHIMOKU_CLOUD) && !isTick

    val isParabolicVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isTrendChecked(ChartSettingsType.PARABOLIC) && !isTick

    /**
     * The oscillator flags follow the same pattern but read isOscillatorChecked instead of
     * isTrendChecked, so the two groups come from separate settings lists.
     */
    val isMacdVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.MACD) && !isTick

    val isRsiVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.RSI) && !isTick

    val isStochasticsVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.STOCHASTICS) && !isTick

    val isSlowStochasticsVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.SLOW_STOCHASTICS) && !isTick

    val isDmiVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.DMI) && !isTick

    val isRciVisible: Boolean =
        chartSettingsUiInfo.chartSettingsInfo.isOscillatorChecked(ChartSettingsType.RCI) && !isTick

    /**
     * Returns a copy with the new period, settings possibly re-derived, and correction mode
     * possibly cleared. Every other field, such as isOrderMode and orderUiState, carries over
     * unchanged.
     */
    fun fetch(period: Period): TrChartUiState {

        // This is true when the requested period is TICK, whatever the current period is.
        val isTickChanged = period == Period.TICK
        // The settings are re-fetched only when tick status flips between the old and new period.
        // Going from DAY to TICK calls fetch(true), and TICK to DAY calls fetch(false). Going from
        // DAY to HOUR reuses the current settings object as it is.
        val chartSettings = if (isTick != isTickChanged) {
            chartSettingsUiInfo.fetch(isTickChanged)
        } else {
            chartSettingsUiInfo
        }

        // Period.TICK の場合は注文UI状態の一部を初期化する
        val isCorrectionMode = if (period == Period.TICK) {
            // Tick charts drop any correction in progress. Other periods keep the order state
            // unchanged.
            false
        } else {
            isTransactionCorrectionMode
        }

        // Because this goes through copy, isTick and all the visibility flags in the result
        // reflect the new period and settings together.
        return copy(
            period = period,
            chartSettingsUiInfo = chartSettings,
            isTransactionCorrectionMode = isCorrectionMode
        )
    }
}
