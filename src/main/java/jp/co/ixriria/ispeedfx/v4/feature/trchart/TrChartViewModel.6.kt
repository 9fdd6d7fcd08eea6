package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.toSettlementPositionList
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.data.model.getAccelerationFactor
import jp.co.ixriria.ispeedfx.v4.data.model.getPeriod
import jp.co.ixriria.ispeedfx.v4.data.model.replace
import jp.co.ixriria.ispeedfx.v4.data.model.replaceSliderPosition
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsUiInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TrChartViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(TrChartUiState())

    private fun resetDefaultValue(chartSettingsItem: ChartSettingsItem) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replaceDefaultWithoutCheckedAndColor(
                    chartSettingsItem
                )
            )
        }
    }

    private fun onChartSettingsRowItemCheckedChange(
        checked: Boolean,
        item: ChartSettingsRowItem
    ) {
        // isCheckedだけ更新
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    item.replace(
                        isChecked = checked
                    )
                )
            )
        }
    }

    private fun onClickChartSettingsRowItemMinus(item: ChartSettingsRowItem) {
        _uiState.update {
            // getPeriod gives null for rows without a period. Otherwise the step is clamped to the
            // row's range: 14 becomes 13, but at the minimum of 2 it stays 2.
            val newPeriodValue = it.chartSettingsUiInfo.chartSettingsInfo.getPeriod(item.chartSettingsRowType)
                ?.let { p ->
                    (p - 1).coerceIn(item.periodMinValue, item.periodMaxValue)
                }
            // Same clamping for the acceleration factor. With af 0.02, step 0.02 and min 0.02, the
            // result stays 0.02.
            val newAfPosition = it.chartSettingsUiInfo.chartSettingsInfo.getAccelerationFactor(
                item.chartSettingsRowType
            )?.let { af ->
                (af - item.afStepGranularity).coerceIn(item.afMinValue, item.afMaxValue)
            }
            // The period result wins over the acceleration factor. If the row type has neither
            // value, the item is passed back unchanged.
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    newPeriodValue?.let { p -> item.replaceSliderPosition(p, true) }
                        ?: newAfPosition?.let { af -> item.replaceSliderPosition(af.toFloat(), true) }
                        ?: item
                )
            )
        }
    }

    private fun onClickChartSettingsRowItemPlus(item: ChartSettingsRowItem) {
        _uiState.update {
            // Mirror of the minus handler. At periodMaxValue the value stays at the maximum.
            val newPeriodValue = it.chartSettingsUiInfo.chartSettingsInfo.getPeriod(item.chartSettingsRowType)
                ?.let { p ->
                    (p + 1).coerceIn(item.periodMinValue, item.periodMaxValue)
                }
            val newAfPosition = it.chartSettingsUiInfo.chartSettingsInfo.getAccelerationFactor(
                item.chartSettingsRowType
            )?.let { af ->
                (af + item.afStepGranularity).coerceIn(item.afMinValue, item.afMaxValue)
            }
            // Same priority as the minus handler: period first, then acceleration factor, else the
            // item unchanged.
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    newPeriodValue?.let { p -> item.replaceSliderPosition(p, true) }
                        ?: newAfPosition?.let { af -> item.replaceSliderPosition(af.toFloat(), true) }
                        ?: item
                )
            )
        }
    }

    private fun onChartSettingsRowItemValueChange(
        value: Float,
        item: ChartSettingsRowItem
    ) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    item.replaceSliderPosition(value, false)
                )
            )
        }
    }

    private fun onClickChartSettingsRowItemColor(
        colorIndex: Int,
        item: ChartSettingsRowItem
    ) {
        _uiState.update {
            val newItem = item.replace(
                colorType = ChartColorType.getChartColorType(colorIndex)
            )
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(newItem, false)
            )
        }
    }

    private fun onClickChartSettingsRowItemColorSettings() {
        // Clearing rollbackColorItem before navigating makes a later rollback do nothing until a
        // new rollback item is set.
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    rollbackColorItem = null
                ).navigateToSettings()
            )
        }
    }

    fun onRollbackChartSettingsRowItemColor() {
        // Without a rollback item the state is returned as is. After it is applied the item is
        // cleared, so it is applied only once.
        _uiState.update { state ->
            state.chartSettingsUiInfo.rollbackColorItem?.let { rollbackColorItem ->
                state.copy(
                    chartSettingsUiInfo = state.chartSettingsUiInfo.replace(rollbackColorItem, false)
                        .copy(rollbackColorItem = null)
                )
            } ?: state
        }
    }

    private fun navigateOrderConfirmationByNewLimitOrderStopLossOrder(
        buySellCode: BuySellCode,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update {
            // The side and its current rate are set together. The confirmed order is built from
            // the updated tempOrder, and that same tempOrder is stored back into orderUiState.
            val tempOrder = it.orderUiState.tempOrder.replaceBuySellCode(buySellCode, it.orderUiState.currentRate.getValue(buySellCode))
            val order = tempOrder.toOrder(OrderKind.NEW_LEAVE_ORDER)
            confirmSiteCatalystParameterOrNull?.track()
            it.copy(
                orderUiState = it.orderUiState.copy(tempOrder = tempOrder),
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = TrChartOrderWithMessage(
                        order = order,
                        orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
                            orderKind = OrderKind.NEW_LEAVE_ORDER
                        ),
                        isEncrypted = false,
                        sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                        completeSiteCatalystParameter = completeSiteCatalystParameter
                    ),
                    isCorrectPassword = false,
                )
            )
        }
    }

    private fun navigateOrderConfirmation(
        orderWithMessage: TrChartOrderWithMessage,
        isCorrect: Boolean,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
    ) {
        when (orderWithMessage.order) {
            is SelectSettlementOrder -> {
                _uiState.update {
                    // requireNotNull throws IllegalArgumentException when the order has no
                    // positions.
                    val allSettlementUiState = TrChartBottomSheetUiState.AllSettlement(
                        selectedSettlementPositions = requireNotNull((orderWithMessage.order as SelectSettlementOrder).positions),
                        navigateTo = null,
                        completeSiteCatalystParameter = orderWithMessage.completeSiteCatalystParameter,
                    )
                    it.copy(
                        bottomSheetUiState = allSettlementUiState
                    )
                }
                // Tracking runs after the state update in this branch, as in the other branches.
                confirmSiteCatalystParameterOrNull?.track()
            }
            is SettlementStreamingOrder -> {
                // Only the first position is streamed. A null list throws NullPointerException and
                // an empty list throws NoSuchElementException.
                navigateSettlementStreaming(
                    settlementPosition = (orderWithMessage.order as SettlementStreamingOrder).positions!!.first(),
                    confirmSiteCatalystParameterOrNull = confirmSiteCatalystParameterOrNull,
                    completeSiteCatalystParameter = orderWithMessage.completeSiteCatalystParameter
                )
            }
            else -> {
                val orderConfirmationUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = orderWithMessage,
                    isCorrectPassword = isCorrect
                )
                _uiState.update {
                    it.copy(
                        bottomSheetUiState = orderConfirmationUiState
                    )
                }
                confirmSiteCatalystParameterOrNull?.track()
            }
        }
    }

    private fun navigateOrderDetail(tempOrder: TempOrder) {
        _uiState.update {
            // A summary row is looked up only for SELECT_SUMMARY settlement. Every other
            // settlement type opens the detail with a null row.
            val row = when {
                // 決済注文時のpositionSummaryRowを設定
                tempOrder.settlementType == Order.SettlementType.SELECT_SUMMARY -> {
                    // find returns the first matching row, or null when none matches or the order
                    // has no currency pair code.
                    it.positionSummaryRows.find { row ->
                        val currentRate = row.currencyPairCode
                        val currencyPairCode = tempOrder.currencyPairCode
                        currencyPairCode != null && currentRate == currencyPairCode && row.buySellType == tempOrder.buySellCode
                    }
                }
                else -> null
            }
            it.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderDetail(
                    tempOrder,
                    row
                )
            )
        }
    }

    private fun navigateSettlementStreaming(
        settlementPosition: SettlementPosition,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update {
            it.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.SettlementStreaming(
                    settlementPosition = settlementPosition,
                    navigateTo = null,
                    completeSiteCatalystParameter = completeSiteCatalystParameter,
                )
            )
        }
        confirmSiteCatalystParameterOrNull?.track()
    }

    /**
     * 指定した通貨ペアと売買区分に一致する建玉があれば一括決済のボトムシートを表示する。
     */
    private fun navigateAllSettlement(
        currencyPairList: List<Int>,
        buySellList: List<BuySellCode>,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update {
            val bottomSheetUiState = it.bottomSheetUiState
            val rows = it.positionSummaryRows
            // A row is kept only if its currency pair is in currencyPairList and its side is in
            // buySellList. An empty list on either side therefore selects nothing.
            val buySellRows = rows.filter { row ->
                currencyPairList.any { code -> code == row.currencyPairCode }
            }.filter { row ->
                buySellList.any { code -> code == row.buySellType }
            }
            val settlementStreamingPositions = buySellRows.toSettlementPositionList()
            // Tracking and the all-settlement sheet happen only when at least one position is
            // found.
            val allSettlementUiState = if (settlementStreamingPositions.isNotEmpty()) {
                confirmSiteCatalystParameterOrNull?.track()
                TrChartBottomSheetUiState.AllSettlement(
                    selectedSettlementPositions = settlementStreamingPositions,
                    navigateTo = null,
                    completeSiteCatalystParameter = completeSiteCatalystParameter,
                )
            } else {
                // With nothing to settle, the bottom sheet already shown is kept rather than
                // replaced.
                bottomSheetUiState
            }
            it.copy(bottomSheetUiState = allSettlementUiState)
        }
    }

}
