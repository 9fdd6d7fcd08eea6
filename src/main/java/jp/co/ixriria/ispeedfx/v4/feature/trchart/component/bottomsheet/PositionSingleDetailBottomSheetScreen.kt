/*
 * Turns a single-position bottom sheet state into a PositionDetailComponent. The header amounts
 * come from the newest row, and the detail items are mapped into label/value data using the
 * current context. Closing the sheet emits OnDismiss.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getPositionSingleDetailItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun PositionSingleDetailBottomSheetScreen(
    state: TrChartBottomSheetUiState.PositionSingle,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val title = stringResource(R.string.position_detail_single)
    // When newRow is non-null, it replaces row as the source of the header amounts.
    val row = state.newRow ?: state.row
    // toLong truncates toward zero, so 1500.9 becomes 1500 and -0.7 becomes 0.
    val pl = row.bookFloatingPL.toLong()
    val tSwap = row.totalSwap.toLong()

    val fullList = getPositionSingleDetailItemList(state.row)
    val positionDataList = fullList.map { it.toLabelValueData(context) }

    // Keyed on the callback, so the lambda keeps its identity across recompositions until
    // onBottomSheetEvent changes.
    val onCloseClick = remember(onBottomSheetEvent) {
        { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) }
    }

    PositionDetailComponent(
        title = title,
        titleResId = R.string.pl,
        pl = pl,
        totalSwap = tSwap,
        positionDataList = positionDataList,
        onCloseClick = onCloseClick,
        modifier = modifier
    )
}

@Preview(showBackground = true)
@Composable
fun PositionSingleDetailBottomSheetScreenPreview() {
    // Because newRow is null, the header shows this row's values: a profit/loss of 1500 and a
    // total swap of 330.
    val row = APIGetPositionList.Row().apply {
        execNumber = "12345678"
        currencyPairCode = 1
        positionAmount = 10000
        openRate = 158.50
        bookFloatingPL = 1500.0
        totalSwap = 330.0
    }
    val single = TrChartBottomSheetUiState.PositionSingle(row = row, newRow = null)
    AppTheme {
        PositionSingleDetailBottomSheetScreen(
            state = single,
            onBottomSheetEvent = {}
        )
    }
}
