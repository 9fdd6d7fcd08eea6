package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import java.math.BigDecimal

import jp.co.ixriria.ispeedfx.fxapi.FXCurrencyPairCode
import jp.co.ixriria.ispeedfx.fxapi.FXPositionData
import jp.co.ixriria.ispeedfx.fxapi.FXPositionState
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun SettlementStreamingConfirmationScreen(
    state: TrChartBottomSheetUiState.SettlementStreaming,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Prefer the latest streamed row for this position, if any
    val row = state.rows?.firstOrNull { it.execNumber == state.position.position.execNumber }
    // Only P/L and swap track the streamed row. The position list, with its rate and quantity,
    // always comes from the state.position snapshot. If rows is null or has no matching
    // execNumber, the snapshot values are used. Fractions are truncated by toLong(). Settling
    // sends exactly this one execNumber.
    SettlementBottomSheetComponent(
        modifier = modifier,
        isRiskWarningChecked = false,
        settlementBottomSheetData = listOf(state.position.toSettlementBottomSheetData()),
        floatingPLBook = row?.bookFloatingPL?.toLong()
            ?: state.position.position.bookFloatingPL.toLong(),
        totalSwap = (row ?: state.position.position).totalSwap.toLong(),
        onBackClick = {
            onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss)
        },
        onRiskWarningChecked = {
            onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss)
        },
        onSettleOrderClick = {
            onBottomSheetEvent(
                TrChartBottomSheetEvent.OnSettleOrderPosition(
                    executionNumberList = listOf(state.position.position.execNumber),
                    siteCatalystParameter = state.completeSiteCatalystParameter,
                )
            )
        }
    )
}

/**
 * rows is null here, so the preview shows the snapshot fallback for P/L and swap.
 */
@Preview
@Composable
fun SettlementStreamingConfirmationScreenPreview() {
    AppTheme {
        SettlementStreamingConfirmationScreen(
            state = TrChartBottomSheetUiState.SettlementStreaming(
                position = SettlementPosition().apply {
                    isChecked = false
                    position = FXPositionData().apply {
                        this.currencyPairCode = FXCurrencyPairCode.AUD_CAD
                        this.buySellType = BuySellCode.BUY
                        this.openRate = 1.000001
                        this.setPositionAmountDouble(1000.0)
                        this.bookFloatingPL = 1
                        this.totalSwap = BigDecimal.TEN
                        this.setStateFlg(FXPositionState.SETTLEMENT_ORDER_REQUESTING)
                        this.execNumber = "1"
                    }
                },
                rows = null,
                completeSiteCatalystParameter = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}
