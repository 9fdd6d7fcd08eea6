package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsScreenState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * All state changes go through MutableStateFlow.update, which may rerun its lambda if another
 * update lands first. Keep these lambdas free of side effects, which is why tracking and rollback
 * happen outside them.
 */
class TrChartViewModel : ViewModel() {

    private val _uiState = MutableStateFlow(TrChartUiState())

    // handle chart settings
    private fun selectChartSettingsTab(index: Int) {
        // isTick is read from the same snapshot being replaced, so the tab contents match the tick
        // mode at the moment of the change.
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.fetchOnSelectedTabChange(
                    index = index,
                    isTick = it.isTick
                )
            )
        }
    }

    /**
     * This replaces the whole settings info object. Visibility and navigation fields in the
     * surrounding settings state are kept.
     */
    private fun setChartSettingsInfo(chartSettingsInfo: ChartSettingsInfo) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    chartSettingsInfo = chartSettingsInfo
                )
            )
        }
    }

    private fun onChartSettingsItemCheckedChange(checked: Boolean, chartSettingsType: ChartSettingsType) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.fetchOnCheckedChange(
                    checked = checked,
                    chartSettingsType = chartSettingsType,
                    isTick = it.isTick
                )
            )
        }
        // This reads the state after the update above, so the check sees the new settings.
        // Tracking fires only once the state is initialized and only for chart type, trend or
        // oscillator items, so other checkbox toggles are not reported.
        if (_uiState.value.isInitialized()) {
            if (chartSettingsType.isChartType() || chartSettingsType.isTrend() || chartSettingsType.isOscillator())
                trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    private fun onChartSettingsNavigate(state: ChartSettingsScreenState, rollback: Boolean = false) {
        // The colour rollback runs as its own update before navigation. The navigation update
        // below then starts from the rolled-back settings, so the two updates are emitted
        // separately.
        if (rollback) onRollbackChartSettingsRowItemColor()

        _uiState.update {
            it.copy(
                chartSettingsUiInfo = when (state) {
                    is ChartSettingsScreenState.ColorPalette -> it.chartSettingsUiInfo.navigateToColorPalette(
                        state
                    )

                    ChartSettingsScreenState.Top -> it.chartSettingsUiInfo.navigateToTop()
                    is ChartSettingsScreenState.CheckBoxSettings -> it.chartSettingsUiInfo.navigateToSettings(
                        if (rollback) {
                            // On rollback, no item is carried into the settings screen. A
                            // rolled-back edit does not reopen with the item that was being
                            // changed.
                            null
                        } else {
                            state.item
                        }
                    )
                },
            )
        }
    }

    /**
     * Focus Handler
     * */
    private fun onQuantityTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnQuantityTextFocusLost()
            )
        }
    }

    private fun onNewRateTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewRateTextFocusLost()
            )
        }
    }

    private fun onSettlementLimitTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementLimitTextFocusLost()
            )
        }
    }

    private fun onSettlementStopLossTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopLossTextFocusLost()
            )
        }
    }

    private fun onTrailTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailTextFocusLost()
            )
        }
    }

    private fun onTrailButtonClick(trailButtonType: TrailButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailButtonTypeClick(trailButtonType)
            )
        }
    }

    private fun onSettlementStopButtonClick(rateButtonType: RateButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopButtonTypeClick(rateButtonType)
            )
        }
    }

    private fun onSettlementLimitButtonClick(rateButtonType: RateButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementLimitButtonTypeClick(rateButtonType)
            )
        }
    }

    /** Text change handler */

    private fun onTrailTextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailTextChange(text)
            )
        }
    }

    private fun onNewOco1TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewOco1TextChange(text)
            )
        }
    }

    private fun onNewOco2TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewOco2TextChange(text)
            )
        }
    }

    private fun onSettlementOco1TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementOco1TextChange(text)
            )
        }
    }

    private fun onSettlementOco2TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementOco2TextChange(text)
            )
        }
    }

    private fun onSettlementStopLossTextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopLossTextChange(text)
            )
        }
    }

    private fun onSettlementLimitTextChange(text: String) {
        _uiState.update {
           it.copy(
               orderUiState = it.orderUiState.replaceOnSettlementLimitTextChange(text)
           )
        }
    }

    private fun onNewRateTextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewRateTextChange(text)
            )
        }
    }

    /**
     * shouldCoerceIn is passed through unchanged. Whether the value is clamped is decided by the
     * order state, not here.
     */
    private fun onTrailChange(trail: Double, shouldCoerceIn: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailChange(
                    trail = trail,
                    shouldCoerceIn = shouldCoerceIn
                )
            )
        }
    }

    private fun onSettlementExpirationChange(expiration: ExpirationCode) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceSettlementExpirationChange(expiration)
            )
        }
    }

    private fun onSettlementStopLossExecutionConditionChange(executionCondition: ExecutionConditionCode) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceSettlementStopLossExecutionConditionChange(executionCondition)
            )
        }
    }

    private fun onStopLossCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceStopLossChecked(checked)
            )
        }
    }

    private fun onLimitCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceLimitChecked(checked)
            )
        }
    }

    private fun onSkipConfirmationCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSkipConfirmationCheckedChange(checked)
            )
        }
    }

    fun toggleTrChartSettingsVisible(isVisible: Boolean) {
        _uiState.update {
            // The panel opens only when asked to open while it is currently hidden. isVisible=true
            // while it is already open closes it, and isVisible=false always closes it.
            val uiActualTrChartSettingsVisible = isVisible && !it.chartSettingsUiInfo.isVisible
            // The order state is reset with positional copy arguments, so they follow the
            // declaration order of the order state's fields. Reordering those fields silently
            // changes what gets reset.
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    isVisible = uiActualTrChartSettingsVisible
                ),
                // resets the first two order state fields
                orderUiState = it.orderUiState.copy(false, null)
            )
        }
    }
}
