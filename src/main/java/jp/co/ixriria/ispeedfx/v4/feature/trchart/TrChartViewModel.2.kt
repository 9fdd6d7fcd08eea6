package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * TrChart画面のViewModel。
 */
class TrChartViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(TrChartUiState())
    /**
     * With no replay or buffer, emit suspends until every current collector takes the event, and
     * an event sent while nothing collects is dropped, not kept for later.
     */
    private val _eventFlow = MutableSharedFlow<TrChartUiEvent>()
    /**
     * 注文履歴APIの開始イベントを発火する
     */
    fun startOrderHistoryAPI() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.startOrderHistoryAPI)
        }
    }

    fun stopOrderHistoryAPI() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.stopOrderHistoryAPI)
        }
    }


    /**
     * 注文API呼び出し
     * @param orderWithMessage 実行する注文とメッセージ情報
     */

    private fun startOrderAPI(orderWithMessage: TrChartOrderWithMessage) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartOrderAPI(orderWithMessage))
        }
    }

    /**
     * 選択建玉決済発注確認画面表示処理
     * @param selectNumbers 選択された建玉番号リスト
     */
    private fun requestSettleOrderPosition(selectNumbers: List<String>, completeSiteCatalystParameter: SiteCatalystParameter?) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.RequestSettleOrderPosition(selectNumbers, completeSiteCatalystParameter))
        }
    }

    /**
     * サマリ決済発注確認画面表示処理
     * @param selectPairCode 選択された通貨ペアコードリスト
     * @param selectBuySell 選択された売買区分リスト
     */
    private fun requestSettleOrderSummary(selectPairCode: List<Int>, selectBuySell: List<BuySellCode>, completeSiteCatalystParameter: SiteCatalystParameter?) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.RequestSettleOrderSummary(selectPairCode, selectBuySell, completeSiteCatalystParameter))
        }
    }

    /**
     * 注文完了時の処理
     * @param orderWithMessage 完了した注文とメッセージ情報
     */
    fun onCompletedOrderAPI(
        orderWithMessage: TrChartOrderWithMessage
    ) {
        // Completion is tracked only when a parameter was supplied.
        orderWithMessage.completeSiteCatalystParameter?.let { track(it) }

        dismissBottomSheet()
        dismissOrderScreen()
    }

    /**
     * 表示中のボトムシートの種類に応じて建玉系APIの開始・停止を切り替える
     */
    private fun observeBottomSheetUiState() {
        // Mapping to the sheet's class plus distinctUntilChanged means the APIs start or stop only
        // when the kind of sheet changes, not on every state update inside the same sheet, such as
        // an isRequesting flip.
        _uiState
            .map { state -> state.bottomSheetUiState?.let { it::class } }
            .distinctUntilChanged()
            .onEach { bottomSheetKClass ->
                when (bottomSheetKClass) {
                    TrChartBottomSheetUiState.PositionSummary::class,
                    TrChartBottomSheetUiState.AllSettlement::class -> {
                        startPositionSummaryAPI(true)
                    }

                    TrChartBottomSheetUiState.PositionSingle::class,
                    TrChartBottomSheetUiState.SettlementStreaming::class -> {
                        startPositionListAPI(true)
                    }

                    // With no sheet or a non-position sheet, both position APIs are stopped
                    // because either one may still be running from the previous sheet.
                    TrChartBottomSheetUiState.OrderConfirmation::class,
                    TrChartBottomSheetUiState.OrderDetail::class,
                    null -> {
                        stopPositionListAPI(true)
                        stopPositionSummaryAPI(true)
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * 選択建玉決済（サマリ）の確認画面へ遷移
     */
    private fun navigateToSelectSettlementLeaveOrderConfirmation(
        currencyPairCode: Int,
        buySellCode: BuySellCode,
        executionCondition: ExecutionConditionCode,
        rateOrTrail: Double,
        confirmSiteCatalystParameter: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update { state ->
            val filteredPositions = state.positionListRows
                .filter { it.currencyPairCode == currencyPairCode }
                .filter { it.buySellType == buySellCode }
            val updatedOrder = SettlementLeaveOrder().apply {
                this.currencyPairCode = currencyPairCode
                this.buySellValue = buySellCode
                this.executionCondition = executionCondition
                // For TRAIL, rateOrTrail is the trail width and expiration is forced to GTC; for
                // every other condition it is the rate, and expiration is left as the order's
                // default.
                when (executionCondition) {
                    ExecutionConditionCode.TRAIL -> {
                        this.trail = rateOrTrail
                        this.expiration = ExpirationCode.GTC
                    }

                    else -> {
                        this.rate = rateOrTrail
                    }
                }
                // Each matching position is settled for its whole positionAmount, never partially.
                positions = filteredPositions.map {
                    SettlementPosition(it, it.positionAmount)
                }
                settlementType = Order.SettlementType.SELECT_SUMMARY
            }
            confirmSiteCatalystParameter?.let { track(it) }
            val orderWithMessage = TrChartOrderWithMessage(
                order = updatedOrder,
                orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
                    order = updatedOrder.orderKind,
                ),
                isSlideOrder = false,
                from = SourceScreen.FROM_ORDER_CONFIRMATION,
                completeSiteCatalystParameter = completeSiteCatalystParameter,
            )
            state.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = orderWithMessage,
                    isRequesting = false,
                    targetPositionSummary = state.positionSummaryRows.firstOrNull {
                        it.currencyPairCode == currencyPairCode && it.buySellType == buySellCode
                    },
                ),
            )
        }
    }

}
