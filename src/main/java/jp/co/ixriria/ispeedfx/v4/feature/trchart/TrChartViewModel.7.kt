package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds TrChartUiState for the chart screen. Hilt supplies the SavedStateHandle, which is read for
 * the "currencyPairCode" and "period" keys.
 */
@HiltViewModel
class TrChartViewModel @Inject constructor(private val savedStateHandle: SavedStateHandle) : ViewModel() {
    /**
     * The initial state is built once, from saved state. A missing "currencyPairCode" falls back
     * to 0, and the label lookup below repeats that fallback so both fields name the same pair.
     * currencyPairTextByAskCode is keyed by the strings "0" and "1", one entry per code passed to
     * getDisplayName. An entry is null when getAllInfo() returns null or has no entry for the
     * pair. Both loading flags start true, and the trend and tab lists start empty.
     */
    private val _uiState = MutableStateFlow(
        TrChartUiState(
            currencyPairCode = savedStateHandle["currencyPairCode"] ?: 0,
            period = ChartPeriod.of(savedStateHandle["period"]),
            chartBidAskType = ChartBidAskType.BUY,
            currencyPairTextByAskCode = listOf(0, 1).associate { buySellCode ->
                buySellCode.toString() to CurrencyPairInfoManager.getAllInfo()?.get(savedStateHandle["currencyPairCode"] ?: 0)?.getDisplayName(buySellCode)
            },
            isOrderScreenMode = false,
            isOcoOrderLinesEnabled = true,
            isFreezeYAxis = false,
            trendData = emptyList(),
            isLoading = true,
            isLoadingTrend = true,
            orderScreenErrorText = null,
            isShowBottomSheet = false,
            isSkipConfirmation = false,
            sellPairTabIndex = 0,
            currencyPairTabLabel = emptyList(),
            currencyPairTabPairCode = emptyList(),
            accountType = null,
            hyperSbl = null,
            quoteData = null,
            boardAskMaxQuantity = "0",
            boardBidMaxQuantity = "0",
            requestHorizontalBias = null,
            chartSettingsUiState = TrChartSettingsUiState.invoke()
        )
    )
    /**
     * Only the visibility flag is cleared. All other fields of the UI state keep their values.
     */
    private fun dismissBottomSheet() {
        _uiState.update { it.copy(isShowBottomSheet = false) }
    }

    /**
     * This is the single entry point for UI events. Each event goes to one handler. Chart
     * settings, bottom sheet and order events are unwrapped and dispatched again by their own
     * handlers.
     */
    fun handleTrChartEvent(event: TrChartEvent) {
        when (event) {
            is TrChartEvent.OnClickCurrencyPairCode -> showCurrencyPairCodeSelectionDialog()
            is TrChartEvent.OnClickPeriod -> showPeriodSelectionDialog()
            is TrChartEvent.OnClickBidAsk -> toggleBidAsk()
            is TrChartEvent.OnClickSelectionItem -> setSelectionItem(event.item)
            is TrChartEvent.OnDismissSelectionDialog -> dismissSelectionDialog()
            is TrChartEvent.OnClickFreezeYAxis -> toggleFreezeYAxis()
            is TrChartEvent.OnClickTrendLineMenu -> toggleTrendLineMenu()
            is TrChartEvent.OnSetTrendLineMenu -> setTrendLineMenu(event.visible)
            is TrChartEvent.OnClickChartSettings -> toggleTrChartSettingsVisible(event.visible)
            is TrChartEvent.OnChartSettingsEvent -> handleChartSettingsEvent(event.event)
            is TrChartEvent.OnBottomSheetEvent -> handleBottomSheetEvent(event.event)
            is TrChartEvent.OnOrderEvent -> handleOrderEvent(event.event)
        }
    }

    /**
     * Chart settings events are routed here. OnNavigate and OnNavigateWithRollback call the same
     * function and differ only in the rollback flag. A settings item checked change forwards only
     * the item's chartSettingsType, while the row events forward the whole item.
     */
    private fun handleChartSettingsEvent(event: ChartSettingsEvent) {
        when (event) {
            is ChartSettingsEvent.OnNavigate -> onChartSettingsNavigate(event.state, rollback = false)
            is ChartSettingsEvent.OnNavigateWithRollback -> onChartSettingsNavigate(event.state, rollback = true)
            is ChartSettingsEvent.OnClickTab -> selectChartSettingsTab(event.index)
            is ChartSettingsEvent.OnChartSettingsItemCheckedChange -> onChartSettingsItemCheckedChange(
                event.checked,
                event.item.chartSettingsType
            )
            is ChartSettingsEvent.OnClickInitialize -> resetDefaultValue(event.item)
            is ChartSettingsEvent.OnClickLineItemMinus -> onClickChartSettingsRowItemMinus(event.item)
            is ChartSettingsEvent.OnClickLineItemPlus -> onClickChartSettingsRowItemPlus(event.item)
            is ChartSettingsEvent.OnRowItemCheckedChange -> onChartSettingsRowItemCheckedChange(
                event.checked,
                event.item
            )
            is ChartSettingsEvent.OnRowItemValueChange -> onChartSettingsRowItemValueChange(event.value, event.item)
            is ChartSettingsEvent.OnClickRowItemColor -> onClickChartSettingsRowItemColor(event.colorIndex, event.item)
            is ChartSettingsEvent.OnClickRowItemColorSettings -> onClickChartSettingsRowItemColorSettings()
        }
    }

    /**
     * Bottom sheet events are routed here. OnOrder and OnOrderConfirmationClick reach the same
     * functions as the order screen events. The settle events pass their site catalyst parameter
     * along with the selection.
     */
    private fun handleBottomSheetEvent(event: TrChartBottomSheetEvent) {
        when (event) {
            is TrChartBottomSheetEvent.OnDismiss -> dismissBottomSheet()
            is TrChartBottomSheetEvent.OnOrder -> startOrderAPI(event.orderWithMessage)
            is TrChartBottomSheetEvent.OnSettleOrderPosition -> requestSettleOrderPosition(
                event.selectNumbers,
                event.completeSiteCatalystParameter
            )
            is TrChartBottomSheetEvent.OnSettleOrderSummary -> requestSettleOrderSummary(
                event.selectPairCode,
                event.selectBuySell,
                event.completeSiteCatalystParameter
            )
            is TrChartBottomSheetEvent.OnOrderConfirmationClick -> navigateOrderConfirmation(
                event.orderWithMessage,
                event.isCorrect,
                event.confirmSiteCatalystParameter,
            )
            is TrChartBottomSheetEvent.Track -> track(event.pageName, event.channel)
            is TrChartBottomSheetEvent.TrackTickerSymbolChartTrendOscillator ->
                trackTickerSymbolChartTrendOscillator(event.pageName, event.channel)
        }
    }

    /**
     * Buy and sell clicks share one handler and differ only in the BuySellCode passed.
     * OnHorizontalLineClick maps to Unit, so it changes no state here. Order placement and
     * confirmation navigation call the same functions as the bottom sheet events, so both entry
     * points behave alike.
     */
    private fun handleOrderEvent(event: TrChartOrderEvent) {
        when (event) {
            is TrChartOrderEvent.OnNavigateConfirmation ->
                navigateOrderConfirmation(event.orderWithMessage, event.isCorrect, event.confirmSiteCatalystParameter)
            is TrChartOrderEvent.OnDismiss -> dismissOrderScreen()
            is TrChartOrderEvent.OnHorizontalLineClick,
            -> Unit
            is TrChartOrderEvent.OnBuyClick -> navigateOrderConfirmationByNewLimitOrderStopLossOrder(
                BuySellCode.BUY,
                event.confirmSiteCatalystParameter,
                event.completeSiteCatalystParameter,
            )
            is TrChartOrderEvent.OnNewExpirationCodeClick -> setOrderNewExpirationCode(event.expirationCode)
            is TrChartOrderEvent.OnQuantityMinusClick -> decreaseOrderQuantity()
            is TrChartOrderEvent.OnNewClick -> navigateNewOrder()
            is TrChartOrderEvent.OnOrderUnitKbnClick -> setOrderOrderUnitKbn(event.orderUnitKbnCode)
            is TrChartOrderEvent.OnQuantityPlusClick -> increaseOrderQuantity()
            is TrChartOrderEvent.OnQuantityChange -> setOrderQuantity(event.quantity)
            is TrChartOrderEvent.OnQuantityTextChange -> setOrderQuantityText(event.quantityText)
            is TrChartOrderEvent.OnQuantityTextFocusLost -> onQuantityTextFocusLost()
            is TrChartOrderEvent.OnSellClick -> navigateOrderConfirmationByNewLimitOrderStopLossOrder(
                BuySellCode.SELL,
                event.confirmSiteCatalystParameter,
                event.completeSiteCatalystParameter,
            )
            is TrChartOrderEvent.OnBuySellClick -> setOrderBuySellCode(event.buySellCode)
            is TrChartOrderEvent.OnNewRateButtonClick -> onNewRateButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnNewRateChange -> onNewRateChange(event.rate)
            is TrChartOrderEvent.OnNewRateTextChange -> onNewRateTextChange(event.rateText)
            is TrChartOrderEvent.OnNewRateTextFocusLost -> onNewRateTextFocusLost()
            is TrChartOrderEvent.OnSettlementLimitButtonClick -> onSettlementLimitButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnSettlementLimitRateChange -> onSettlementLimitRateChange(event.rate)
            is TrChartOrderEvent.OnSettlementLimitTextChange -> onSettlementLimitTextChange(event.rateText)
            is TrChartOrderEvent.OnSettlementLimitTextFocusLost -> onSettlementLimitTextFocusLost()
            is TrChartOrderEvent.OnSettlementStopButtonClick -> onSettlementStopButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnSettlementStopRateChange -> onSettlementStopLossRateChange(event.rate)
            is TrChartOrderEvent.OnSettlementStopTextChange -> onSettlementStopLossTextChange(event.rateText)
            is TrChartOrderEvent.OnSettlementStopTextFocusLost -> onSettlementStopLossTextFocusLost()
            is TrChartOrderEvent.OnTrailButtonClick -> onTrailButtonClick(event.trailButtonType)
            is TrChartOrderEvent.OnTrailChange -> onTrailChange(event.trail, event.shouldCoerceIn)
            is TrChartOrderEvent.OnTrailTextChange -> onTrailTextChange(event.trailText)
            is TrChartOrderEvent.OnTrailTextFocusLost -> onTrailTextFocusLost()
            is TrChartOrderEvent.OnNewOco1TextChange -> onNewOco1TextChange(event.trailText)
            is TrChartOrderEvent.OnNewOco2TextChange -> onNewOco2TextChange(event.trailText)
            is TrChartOrderEvent.OnSettlementOco1TextChange -> onSettlementOco1TextChange(event.trailText)
            is TrChartOrderEvent.OnSettlementOco2TextChange -> onSettlementOco2TextChange(event.trailText)
            is TrChartOrderEvent.OnLimitCheckedChange -> onLimitCheckedChange(event.checked)
            is TrChartOrderEvent.OnStopLossCheckedChange -> onStopLossCheckedChange(event.checked)
            is TrChartOrderEvent.OnSettlementStopLossExecutionConditionChange -> onSettlementStopLossExecutionConditionChange(event.executionCondition)
            is TrChartOrderEvent.OnSettlementExpirationChange -> onSettlementExpirationChange(event.expiration)
            is TrChartOrderEvent.OnSkipConfirmationCheckedChange -> onSkipConfirmationCheckedChange(event.checked)
            is TrChartOrderEvent.OnOrder -> startOrderAPI(event.orderWithMessage)
            is TrChartOrderEvent.Track -> track(event.pageName, event.channel)
            is TrChartOrderEvent.TrackTickerSymbolChartTrendOscillator ->
                trackTickerSymbolChartTrendOscillator(event.pageName, event.channel)
        }
    }
}
