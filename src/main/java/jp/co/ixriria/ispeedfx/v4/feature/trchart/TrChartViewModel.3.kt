package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.parts.chart.ChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import kotlinx.coroutines.flow.update

class TrChartViewModel : ViewModel() {
    //? BottomSheetの画面遷移の処理 BEGIN
    private fun navigateToSelectSettlementOCOConfirmation(
        currencyPairCode: Int,
        buySellType: BuySellCode,
        oco2ExecutionCondition: ExecutionConditionCode,
        oco1Rate: Double,
        oco2Rate: Double,
        confirmationSiteCatalystParameter: SiteCatalystParameter?,
        completionSiteCatalystParameter: SiteCatalystParameter?
    ) {
        _uiState.update { currentValue ->
            val filteredPositions = currentValue.positionListRows.filter { it.currencyPairCode == currencyPairCode }
                .filter { it.buySellType == buySellType }
            val settlementOCOOrder = SettlementOCOOrder().apply {
                this.currencyPairCode = currencyPairCode
                this.buySellValue = buySellType
                this.oco2ExecutionCondition = oco2ExecutionCondition
                this.oco1Rate = oco1Rate
                // TRAIL takes oco2Rate as the trail width and forces GTC expiration. Other
                // conditions use it as the OCO2 rate and leave ocoExpiration as it is.
                when (oco2ExecutionCondition) {
                    ExecutionConditionCode.TRAIL -> {
                        this.oco2Trail = oco2Rate
                        this.ocoExpiration = ExpirationCode.GTC
                    }
                    else -> {
                        this.oco2Rate = oco2Rate
                    }
                }
                // Each position is settled for its full positionAmount.
                this.positions = filteredPositions.map { SettlementPosition(it, it.positionAmount) }
                this.settlementType = Order.SettlementType.SELECT_SUMMARY
                confirmationSiteCatalystParameter?.let { track(it) }
            }
            val settlementOCOOrderWithMessage =
                TrChartOrderWithMessage(
                    settlementOCOOrder,
                    OrderReceptionMessage.createOrderReceptionMessage(
                        orderKind = settlementOCOOrder.orderKind
                    ),
                    false,
                    SourceScreen.FROM_ORDER_CONFIRMATION,
                    completionSiteCatalystParameter
                )
            // Summary row for the same pair and side. It is null when no summary matches.
            val nextSelectedPosSumRow = currentValue.positionSummaryRows.find {
                it.currencyPairCode == currencyPairCode && it.buySellType == buySellType
            }
            currentValue.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    settlementOCOOrderWithMessage,
                    false,
                    nextSelectedPosSumRow
                )
            )
        }
    }

    private fun navigateToPositionSingleDetail(selectedRow: APIGetPositionList.Row) {
        _uiState.update { currentValue ->
            currentValue.copy(bottomSheetUiState = TrChartBottomSheetUiState.PositionSingle(selectedRow))
        }
    }

    private fun navigateToPositionSummaryDetail(selectedRow: APIGetPositionSummary.Row) {
        _uiState.update { currentValue ->
            currentValue.copy(bottomSheetUiState = TrChartBottomSheetUiState.PositionSummary(selectedRow))
        }
    }

    // ? BottomSheetの画面遷移の処理 END
    fun setStreamingAPIResult(result: APIResult) {
        _uiState.update { currentValue ->
            currentValue.copy(streamingAPIResult = result)
        }
    }

    fun setStreamingAPI(api: StreamingAPI) {
        _uiState.update { currentValue ->
            currentValue.copy(streamingAPI = api)
        }
    }

    fun setChartDataResult(result: APIResult) {
        // Takes the last chart row for the current currency pair. Its close prices become the
        // current bid/ask rate. If no row matches, the whole state is left unchanged, including
        // chartDataResult.
        _uiState.update { currentState ->
            result.rows.filterIsInstance<NGAPIGetChartData.Row>()
                .findLast { it.currencyPairCode == currentState.currencyPairCode }
                ?.let {
                    currentState.copy(
                        chartDataResult = result,
                        orderUiState = currentState.orderUiState
                            .replaceCurrentRate(
                                CurrentRate(
                                    bid = it.bidClose,
                                    ask = it.askClose,
                                    bidAsk = currentState.bidAsk
                                )
                            )
                            .copy(
                                ask = it.askClose,
                                bid = it.bidClose
                            )
                    )
                }
                ?: currentState
        }
    }

    fun setMultiBandInfo(rows: List<BaseRow>) {
        _uiState.update { currentState ->
            currentState.copy(rows = rows)
        }
    }

    fun setPositionSummaryRows(rows: List<APIGetPositionSummary.Row>) {
        _uiState.update { currentState ->
            var newState = currentState.copy(positionSummaryRows = rows)
            // Branches on the sheet shown before this update. newState already holds the new rows,
            // so only the open sheet's copy of the data needs refreshing.
            currentState.bottomSheetUiState.let { state ->
                when (state) {
                    // 一括決済画面は一覧を更新
                    is TrChartBottomSheetUiState.AllSettlement -> {
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(
                                rows = rows
                            )
                        )
                    }
                    // サマリの約定リストにいる場合、データを更新
                    is TrChartBottomSheetUiState.PositionSummary -> {
                        // If the pair and side no longer appear in the new summary, the sheet's
                        // row becomes null.
                        val nextSelectedPosSumRow = rows.find {
                            state.row.currencyPairCode == it.currencyPairCode &&
                                state.row.buySellType === it.buySellType
                        }
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(
                                row = nextSelectedPosSumRow
                            )
                        )
                    }
                    else -> {}
                }
            }
            newState
        }
    }

    fun setPositionListRows(
        rows: List<APIGetPositionList.Row>
    ) {
        _uiState.update { currentState ->
            var newState = currentState.copy(positionListRows = rows)
            currentState.bottomSheetUiState.let { state ->
                when (state) {
                    // 個別決済画面は、一覧を更新
                    is TrChartBottomSheetUiState.SettlementStreaming -> {
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(positions = rows)
                        )
                    }
                    // 詳細の約定を選択した場合、新しい行をセットして表示する
                    is TrChartBottomSheetUiState.PositionSingle -> {
                        // Matches the selected position by execNumber. If it is gone from the new
                        // list, the sheet's row becomes null.
                        val nextSelectedPosRow = rows.find {
                            state.row.execNumber == it.execNumber
                        }
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(row = nextSelectedPosRow)
                        )
                    }
                    else -> {}
                }
            }
            newState
        }
    }

    fun setOrderHistoryRows(rows: List<APIGetOrderHistory.Row>) {
        _uiState.update { currentValue ->
            currentValue.copy(orderHistoryRows = rows)
        }
    }

    fun setOrderStop(stop: Boolean) {
        _uiState.update { currentValue ->
            currentValue.copy(isOrderStop = stop)
        }
    }

    // ? チャートUIの処理 BEGIN
    fun setChartModel(model: ChartModel) {
        // Initialization is turned off while the pair, period and bid/ask are applied with
        // didFetch false. That way the three setters do not each subscribe and track, and
        // subscribe runs once at the end.
        setIsInitialized(false)
        setCurrencyPairCode(model.currencyPairCode, false)
        setPeriod(model.period, false)
        setBidAsk(model.bidAsk, false)
        setIsInitialized(true)
        subscribe()
    }

    private fun setCurrencyPairCode(currencyPairCode: Int, didFetch: Boolean = true) {
        _uiState.update { currentState ->
            currentState.copy(
                currencyPairCode = currencyPairCode,
                // 別の通貨ペアに切り替えた場合は注文UIの状態をリセットする
                orderUiState = if (
                    currentState.orderUiState.visible &&
                    currentState.orderUiState.currencyPairCode != currencyPairCode
                ) {
                    // Resets the order UI only when it is visible for a different currency pair. A
                    // hidden panel, or a panel for the same pair, is kept.
                    currentState.orderUiState.copy(false, null)
                } else {
                    currentState.orderUiState
                }
            )
        }
        // The Y axis is frozen on every pair change, including during setChartModel when no fetch
        // follows.
        setFreezeYAxis(true)
        // Direct callers use the default true and resubscribe at once. setChartModel passes false
        // and subscribes after all fields are set.
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    private fun setPeriod(period: Period, didFetch: Boolean = true) {
        // Goes through fetch rather than copy, unlike the other setters.
        _uiState.update { currentState ->
            currentState.fetch(
                period = period
            )
        }
        setFreezeYAxis(true)
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    private fun setBidAsk(bidAsk: BidAsk, didFetch: Boolean = true) {
        // Unlike the pair and period setters, changing bid/ask does not freeze the Y axis.
        _uiState.update { currentState ->
            currentState.copy(
                bidAsk = bidAsk
            )
        }
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }
}
