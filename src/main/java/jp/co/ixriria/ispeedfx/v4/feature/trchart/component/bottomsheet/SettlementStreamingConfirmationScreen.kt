/*
 * Shows a confirmation bottom sheet for settling one position and turns its buttons into events.
 * It looks in state.rows for the row with the same execNumber and, when it finds one, takes
 * profit/loss and swap from that row. Otherwise it takes them from the position's own row. Back
 * and close both send OnDismiss. Execute sends OnSettleOrderPosition with only this position's
 * execNumber and the state's completeSiteCatalystParameter.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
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
    // Profit/loss falls back to the position row when no matching row exists or its bookFloatingPL
    // is null. Swap uses the matched row's totalSwap whenever a row is found. Both figures are
    // truncated toward zero by toLong, so 10.9 gives 10.
    SettlementBottomSheetComponent(
        modifier = modifier,
        isAll = false,
        positions = listOf(state.position.toSettlementBottomSheetData()),
        pl = row?.bookFloatingPL?.toLong()
            ?: state.position.position.bookFloatingPL.toLong(),
        swap = (row ?: state.position.position).totalSwap.toLong(),
        onBackClick = {
            onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss)
        },
        onCloseClick = {
            onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss)
        },
        onExecutionClick = {
            onBottomSheetEvent(
                TrChartBottomSheetEvent.OnSettleOrderPosition(
                    selectNumbers = listOf(state.position.position.execNumber),
                    completeSiteCatalystParameter = state.completeSiteCatalystParameter,
                )
            )
        }
    )
}

/**
 * With rows null no lookup happens, so the sheet shows pl 1 and swap 10 from the position row, and
 * execute would select only execNumber "1".
 */
@Preview
@Composable
fun SettlementStreamingConfirmationScreenPreview() {
    AppTheme {
        SettlementStreamingConfirmationScreen(
            state = TrChartBottomSheetUiState.SettlementStreaming(
                position = SettlementPosition(
                    APIGetPositionList.Row().apply {
                        this.currencyPairCode = 1
                        this.buySellType = BuySellCode.BUY
                        this.openRate = 1.000001
                        this.positionAmount = 1000
                        this.bookFloatingPL = 1.0
                        this.totalSwap = 10.0
                        this.execNumber = "1"
                    }
                ),
                rows = null,
                completeSiteCatalystParameter = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}
