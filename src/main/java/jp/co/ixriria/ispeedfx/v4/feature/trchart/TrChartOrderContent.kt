/*
 * Shows the order panel of the chart screen and turns order events into chart-side effects before
 * passing them on. invoke renders TrChartOrderScreen with the order part of the UI state and a
 * remembered handler. handleOrderEvent adjusts the chart view reached through
 * trChartScreenChartView for order, horizontal-line and dismiss events, and saves the temporary
 * order into App.orderParams on dismiss.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.TrChartOrderScreen

class TrChartOrderContent(
    private val uiState: TrChartUiState,
    private val handleTrChartEvent: (TrChartEvent) -> Unit,
    private val chartView: MutableState<ChartView?>,
    private val orderParamKey: String
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val modifier = Modifier.fillMaxWidth()
        // The handler is rebuilt only when uiState or handleTrChartEvent changes; chartView and
        // orderParamKey are not remember keys.
        TrChartOrderScreen(
            uiState.orderUiState,
            remember(
                uiState,
                handleTrChartEvent
            ) {
                { event: TrChartOrderEvent ->
                    handleOrderEvent(
                        uiState = uiState,
                        handleTrChartEvent = handleTrChartEvent,
                        chartView = chartView,
                        orderParamKey = orderParamKey,
                        event = event
                    )
                }
            },
            modifier
        )
    }

    private fun handleOrderEvent(
        uiState: TrChartUiState,
        handleTrChartEvent: (TrChartEvent) -> Unit,
        chartView: MutableState<ChartView?>,
        orderParamKey: String,
        event: TrChartOrderEvent
    ) {
        if (event is TrChartOrderEvent.OnOrder) {
            trChartScreenChartView(chartView)?.transactionMenuCloseFunc()
            trChartScreenChartView(chartView)?.removeCrossLine()
        }
        if (event is TrChartOrderEvent.OnHorizontalLineClick) {
            trChartScreenChartView(chartView)?.drawHorizontalLine()
        }
        if (event is TrChartOrderEvent.OnDismiss) {
            // Keep the entered order settings under this key
            val tempOrder = uiState.orderUiState.tempOrder
            // Quantity, order unit and slippage must all be non-null at dismiss, or the !! calls
            // throw; the boolean is true only when the unit's units equal those of
            // TRADE_UNIT_1000.
            App.orderParams[orderParamKey] = App.Companion.OrderParam(
                tempOrder.quantity!!,
                tempOrder.orderUnitKbnCode!!.units == OrderUnitKbnCode.TRADE_UNIT_1000.units,
                tempOrder.slippage!!
            )
            trChartScreenChartView(chartView)?.removeCrossLine()
        }
        // Runs after the chart-side steps for every event, including types not matched above.
        handleTrChartEvent(TrChartEvent.OnOrderEvent(event))
    }
}
