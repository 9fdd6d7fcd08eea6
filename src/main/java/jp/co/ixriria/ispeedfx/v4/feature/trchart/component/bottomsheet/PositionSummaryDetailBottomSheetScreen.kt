/*
 * Renders a bottom sheet with the details of one position summary row and hands its headline
 * figures and a label/value list to PositionDetailComponent. Profit/loss and swap come from
 * state.newRow when it and the field are non-null, otherwise from state.row. The detail list is
 * always built from state.row. Closing the sheet sends OnDismiss through onBottomSheetEvent.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getPositionSummaryDetailItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun PositionSummaryDetailBottomSheetScreen(
    state: TrChartBottomSheetUiState.PositionSummary,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read in composable scope and passed to every toLabelValueData call when the detail list is
    // mapped.
    val context = LocalContext.current
    // Both figures are cut to whole numbers by toLong, which truncates toward zero, so 5.9 gives 5
    // and -1.7 gives -1.
    PositionDetailComponent(
        modifier = modifier,
        title = stringResource(R.string.position_detail_summary),
        titleResId = R.string.total_pl,
        pl = state.newRow?.floatingPLBook?.toLong() ?: state.row.floatingPLBook.toLong(),
        totalSwap = state.newRow?.totalSwap?.toLong() ?: state.row.totalSwap.toLong(),
        positionDataList = getPositionSummaryDetailItemList(state.row)
            .map { it.toLabelValueData(context) },
        onCloseClick = {
            onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss)
        }
    )
}

/**
 * Leaves newRow at its default, so the figures depend on that default; with state.row alone,
 * floatingPLBook 5.0 gives pl 5 and totalSwap 1.0 gives swap 1.
 */
@Preview
@Composable
fun PositionSummaryDetailBottomSheetScreenPreview() {
    AppTheme {
        PositionSummaryDetailBottomSheetScreen(
            state = TrChartBottomSheetUiState.PositionSummary(
                row = APIGetPositionSummary.Row().apply {
                    currencyPairCode = 1
                    buySellType = BuySellCode.BUY
                    averageOpenRate = 1.0001
                    positionAmount = 2
                    rate = 1.0002
                    floatingPLBook = 5.0
                    floatingPL = 6.0
                    totalSwap = 1.0
                }
            ),
            onBottomSheetEvent = {},
        )
    }
}
