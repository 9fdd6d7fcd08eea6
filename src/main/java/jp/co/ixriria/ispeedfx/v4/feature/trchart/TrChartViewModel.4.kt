package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.data.model.OrderLinesState
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class TrChartViewModel : ViewModel() {
    private val _uiState: MutableStateFlow<TrChartUiState>

    fun toggleBidAsk(shouldSubscribe: Boolean) {
        // Flips to the other side of the current bid/ask, passing the subscribe choice through.
        setBidAsk(_uiState.value.bidAsk.switch(), shouldSubscribe)
    }

    fun setFreezeYAxis(isPriceAxisAutoAdjust: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isPriceAxisAutoAdjust = isPriceAxisAutoAdjust)
        }
    }

    fun toggleFreezeYAxis() {
        // Flips the auto-adjust flag: true becomes false and false becomes true.
        setFreezeYAxis(!_uiState.value.isPriceAxisAutoAdjust)
    }

    fun setTrendLineMenu(isTrendLineMenuView: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isTrendLineMenuView = isTrendLineMenuView)
        }
    }

    fun toggleTrendLineMenu() {
        setTrendLineMenu(!_uiState.value.isTrendLineMenuView)
    }

    private fun setSelectionItems(selectionItems: List<SelectionItem>) {
        _uiState.update { currentState ->
            currentState.copy(selectionItems = selectionItems)
        }
    }

    private fun showCurrencyPairCodeSelectionDialog() {
        val currencyPairCode = _uiState.value.currencyPairCode
        // One item per known pair, in Symbols order; only the pair equal to the current one is
        // marked selected.
        setSelectionItems(
            Symbols.symbols.map { (code, symbol) ->
                SelectionItem.CurrencyPairCode(code == currencyPairCode, symbol.name, code)
            },
        )
    }

    private fun showPeriodSelectionDialog() {
        val period = _uiState.value.period
        // Lists every period; the current one is flagged by equality, so at most one entry is
        // selected.
        setSelectionItems(
            Period.allPeriods.map {
                SelectionItem.Period(it == period, it.labelString, it)
            },
        )
    }

    /**
     * A null item list is what hides the selection dialog.
     */
    private fun dismissSelectionDialog() {
        _uiState.update { currentState ->
            currentState.copy(selectionItems = null)
        }
    }

    fun setSelectionItem(item: SelectionItem) {
        when (item) {
            is SelectionItem.CurrencyPairCode -> setCurrencyPairCode(item.currencyPairCode)
            is SelectionItem.Period -> setPeriod(item.period)
        }
        // Runs after either kind of selection, so the dialog closes even when the value did not
        // change.
        dismissSelectionDialog()
    }

    private fun dismissOrderScreen() {
        _uiState.update { currentState ->
            var orderUiState = currentState.orderUiState.copy(visible = false, orderScreenState = null)
            currentState.copy(orderUiState = orderUiState)
        }
    }

    private fun showNewLimitStop(currencyPairCode: Int, rate: Double) {
        // Tick charts never open a limit/stop order from a line; the state is left untouched, and
        // the tracking call below is skipped too.
        if (_uiState.value.period == Period.TICK) return
        _uiState.update { currentState ->
            // Latest chart row of the currently shown currency pair.
            val row = currentState.chartDataResult?.rows
                ?.mapNotNull { it as? NGAPIGetChartData.Row }
                ?.last { it.currencyPairCode == currentState.currencyPairCode }
            if (row != null) {
                val closeRate = if (currentState.bidAsk == BidAsk.BID) row.bidClose else row.askClose
                val orderParam =
                    TempOrder.createWithOrderParams(currencyPairCode).copy(
                        currencyPairCode = currencyPairCode,
                        orderKind = OrderKind.NEW_LEAVE_ORDER,
                        newPrice = OrderLinesState().replaceNewRateValue(rate = rate),
                        expirationCode = App.preferences.defaultExpiration,
                    )
                // The order panel is reset for the tapped pair, keeping only the user's
                // skip-confirmation choice. The chart settings panel is hidden so the two panels
                // never show together.
                currentState.copy(
                    chartSettingsUiInfo = currentState.chartSettingsUiInfo.copy(visible = false),
                    orderUiState = currentState.orderUiState
                        .replaceWithReset(
                            currencyPairCode = currencyPairCode,
                            newCurrentRate = CurrentRate(
                                currentState.bidAsk,
                                row.bidClose,
                                row.askClose,
                            ),
                            orderParam = orderParam,
                            skipConfirmationChecked = currentState.orderUiState.skipConfirmationChecked,
                        )
                        .copy(
                            visible = true,
                            orderScreenState = TrChartOrderScreenState.NewLimitStop,
                        )
                        .replaceOnNewRateChange(newRate = rate),
                )
            } else {
                // With no chart rows there is no close rate to seed CurrentRate, so nothing opens.
                currentState
            }
        }
        // Recorded whenever the period is not TICK, even if no row was found and no panel opened.
        track("trchart:hline:menu", "trchart")
    }

    private fun navigateNewOrder() {
        // A saved default side is applied only while the order panel is visible, because
        // setOrderBuySellCode ignores hidden panels. With no default, the side is cleared whatever
        // the visibility.
        App.preferences.defaultBuySell?.let { setOrderBuySellCode(it) } ?: run {
            resetOrderBuySellCode()
        }
        // The screen switches only after the side is settled, so the new-order screen first
        // renders with the right side.
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.copy(
                    orderScreenState = TrChartOrderScreenState.NewOrder,
                ),
            )
        }
    }

    /**
     * Unlike the text and button paths, this applies even when the order panel is hidden.
     */
    private fun setOrderQuantity(quantityLots: Int) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceQuantityLots(
                    quantityLots = quantityLots,
                ),
            )
        }
    }

    /**
     * Typed quantities are dropped while the order panel is hidden, and the same guard applies to
     * the buttons and setters below.
     */
    private fun setOrderQuantityText(quantityText: String, shouldFormat: Boolean = true) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState.replaceQuantityLotsText(
                        quantityText = quantityText,
                    ),
                )
            } else {
                currentState
            }
        }
    }

    private fun decreaseOrderQuantity() {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceOnQuantityLotsMinusClick(),
                )
            } else {
                currentState
            }
        }
    }

    private fun increaseOrderQuantity() {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState.replaceOnQuantityLotsPlusClick(),
                )
            } else {
                currentState
            }
        }
    }

    private fun setOrderOrderUnitKbn(orderUnitKbnCode: OrderUnitKbnCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceOrderUnitKbn(orderUnitKbnCode = orderUnitKbnCode),
                )
            } else {
                currentState
            }
        }
    }

    private fun setOrderNewExpirationCode(expirationCode: ExpirationCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceNewExpirationCode(expirationCode = expirationCode),
                )
            } else {
                currentState
            }
        }
    }

    private fun setOrderBuySellCode(buySellCode: BuySellCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceBuySellCode(buySellCode = buySellCode),
                )
            } else {
                currentState
            }
        }
    }

    private fun resetOrderBuySellCode() {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.resetBuySellCode(),
            )
        }
    }

    private fun onNewRateButtonClick(rateButtonType: RateButtonType) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewRateButtonTypeClick(
                    rateButtonType = rateButtonType,
                ),
            )
        }
    }

    private fun onNewRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewRateChange(newRate = rate),
            )
        }
    }

    private fun onNewOco1Change(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewOco1Change(newRate = rate),
            )
        }
    }

    private fun onNewOco2Change(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewOco2Change(newRate = rate),
            )
        }
    }

    private fun onSettlementLimitRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState
                    .replaceOnSettlementLimitRateChange(newLimitRate = rate),
            )
        }
    }

    private fun onSettlementStopLossRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState
                    .replaceOnSettlementStopLossRateChange(newStopRate = rate),
            )
        }
    }
}
