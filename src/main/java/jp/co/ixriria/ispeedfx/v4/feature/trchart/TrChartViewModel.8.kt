package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.OrderLinesState
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Keeps the chart screen state and sends view events to settings updates, order-line edits,
 * navigation and tracking. The color scheme is persisted through UserPreferencesRepository.
 */
class TrChartViewModel(
    private val userPreferencesRepository: UserPreferencesRepository,
) : ViewModel() {

    /**
     * Starts with the TrChartUiState defaults until the repository flow first emits.
     */
    private val _uiState = MutableStateFlow(TrChartUiState())

    /**
     * Repository flow that the collector in fetchColorScheme copies into the UI state.
     */
    private val _colorScheme: Flow<ColorScheme> = userPreferencesRepository.colorScheme

    fun toggleColorScheme() {
        viewModelScope.launch {
            // Any failure from the write is caught and dropped, so the scheme stays as it was and
            // nothing is rethrown into viewModelScope.
            runCatching {
                // The next scheme comes from the current UI state, not from the repository. The UI
                // state changes only when the repository flow emits the saved value.
                userPreferencesRepository.setColorScheme(
                    when (uiState.value.colorScheme) {
                        // This when has to cover every ColorScheme value, so adding a new scheme
                        // means adding a branch here.
                        ColorScheme.LIGHT_SCHEME -> ColorScheme.DARK_SCHEME
                        ColorScheme.DARK_SCHEME -> ColorScheme.LIGHT_SCHEME
                    },
                )
            }
        }
    }

    private fun fetchColorScheme() {
        viewModelScope.launch {
            // Each stored scheme is copied into the UI state. Collection runs in viewModelScope,
            // so it ends when the ViewModel is cleared.
            _colorScheme.collectLatest { colorScheme ->
                _uiState.update { it.copy(colorScheme = colorScheme) }
            }
        }
    }

    /**
     * Single entry point for chart view events. The four-price and bid/ask toggles map to the OHLC
     * and RATE settings types. The settlement-streaming branch uses only the first position of the
     * order.
     */
    fun onChartViewEvent(event: TrChartViewEvent) {
        when (event) {
            is TrChartViewEvent.YAxisFreezeChanged -> {
                // update retries its lambda if the state changes at the same time, so this copy
                // never overwrites a concurrent change such as a color scheme update.
                _uiState.update {
                    it.copy(
                        isPriceAxisAutoAdjust = event.isPriceAxisAutoAdjust,
                    )
                }
            }
            is TrChartViewEvent.FourPriceChanged -> onChartSettingsItemCheckedChange(
                checked = event.isShowFourPrice,
                chartSettingsType = ChartSettingsType.OHLC
            )
            is TrChartViewEvent.BidAskRateChanged -> onChartSettingsItemCheckedChange(
                checked = event.isShowBidAskRate,
                chartSettingsType = ChartSettingsType.RATE
            )
            is TrChartViewEvent.NewOrderScreenRequest -> showNewLimitStop(_uiState.value.currencyPairCode, event.rate)
            is TrChartViewEvent.UpdateNewOrderRate -> handleOrderEvent(TrChartOrderEvent.OnNewRateChange(event.rate))
            is TrChartViewEvent.PositionSummaryDetailScreenRequest -> navigateToPositionSummaryDetail(event.summaryRow)
            is TrChartViewEvent.PositionDetailScreenRequest -> navigateToPositionSingleDetail(event.positionRow)
            is TrChartViewEvent.OrderDetailScreenRequest -> navigateOrderDetail(event.tempOrder)
            is TrChartViewEvent.OrderConfirmScreenRequest -> navigateOrderConfirmation(
                orderWithMessage = event.orderWithMessage,
                isCorrect = event.isCorrect,
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter
            )
            is TrChartViewEvent.SettlementStreamingOrderConfirmScreenRequest -> navigateSettlementStreaming(
                position = event.order.positions!!.first(),
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter
            )
            is TrChartViewEvent.AllSettlementOrderConfirmScreenRequest -> navigateAllSettlement(
                currencyPairList = listOf(event.currencyPairCode),
                buySellList = listOf(event.buySell),
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter
            )
            is TrChartViewEvent.PositionSummarySettlementLeaveOrderConfirmScreenRequest -> navigateToSelectSettlementLeaveOrderConfirmation(
                currencyPairCode = event.currencyPairCode,
                buySell = event.buySell,
                exe = event.exe,
                rateOrTrail = event.rateOrTrail,
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter,
            )
            is TrChartViewEvent.PositionSummarySettlementOCOOrderConfirmScreenRequest -> navigateToSelectSettlementOCOConfirmation(
                currencyPairCode = event.currencyPairCode,
                buySell = event.buySell,
                exe = event.exe,
                limitRate = event.limitRate,
                rateOrTrail = event.rateOrTrail,
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter,
            )
            is TrChartViewEvent.SettlementLimitRate -> handleOrderEvent(TrChartOrderEvent.OnSettlementLimitRateChange(event.rate))
            is TrChartViewEvent.SettlementStopLossRate -> handleOrderEvent(TrChartOrderEvent.OnSettlementStopRateChange(event.rate))
            is TrChartViewEvent.SettlementTrail -> handleOrderEvent(TrChartOrderEvent.OnTrailChange(event.trail, event.shouldCoerceIn))
            is TrChartViewEvent.ReplaceNewRateExecutionCondition -> OrderLinesState().replaceNewRateExecutionCondition(
                exe = event.exe
            )
            is TrChartViewEvent.ReplaceNewOco1RateValue -> onNewOco1Change(rate = event.rate)
            is TrChartViewEvent.ReplaceNewOco1RateExecutionCondition -> OrderLinesState().replaceNewOco1RateExecutionCondition(event.exe)
            is TrChartViewEvent.ReplaceNewOco2RateValue -> onNewOco2Change(rate = event.rate)
            is TrChartViewEvent.ReplaceNewOco2RateExecutionCondition -> OrderLinesState().replaceNewOco2RateExecutionCondition(event.exe)
            is TrChartViewEvent.ReplaceSettlementLimitRateValue -> OrderLinesState().replaceSettlementLimitRateValue(event.rate)
            is TrChartViewEvent.ReplaceSettlementStopLossRateValue -> OrderLinesState().replaceSettlementStopLossRateValue(event.rate)
            is TrChartViewEvent.ReplaceTrailValue -> handleOrderEvent(TrChartOrderEvent.OnTrailTextChange(event.trail))
            is TrChartViewEvent.ReplaceSettlementOco2RateExecutionCondition -> OrderLinesState().replaceSettlementOco2RateExecutionCondition(
                exe = event.exe
            )
            is TrChartViewEvent.OnLimitCheckedChange -> handleOrderEvent(TrChartOrderEvent.OnLimitCheckedChange(event.checked))
            is TrChartViewEvent.OnStopLossCheckedChange -> handleOrderEvent(TrChartOrderEvent.OnStopLossCheckedChange(event.checked))
            is TrChartViewEvent.Track -> track(event.pageName, event.channel)
            is TrChartViewEvent.TrackTickerSymbolChartTrendOscillator -> trackTickerSymbolChartTrendOscillator(
                pageName = event.pageName,
                channel = event.channel,
            )
        }
    }

}
