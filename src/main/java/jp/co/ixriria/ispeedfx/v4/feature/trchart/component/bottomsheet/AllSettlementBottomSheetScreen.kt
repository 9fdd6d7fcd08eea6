/*
 * Builds the settle-all bottom sheet for the chart. It keeps only the rows whose currency pair and
 * buy/sell type match a held position, totals profit/loss and swap from those rows (or from the
 * positions when rows is null), and passes everything to SettlementBottomSheetComponent.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import jp.co.ixriria.ispeedfx.fxapi.bookTotalPl
import jp.co.ixriria.ispeedfx.fxapi.totalSwap
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
internal fun AllSettlementBottomSheetScreen(
    settlement: TrChartBottomSheetUiState.AllSettlement,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    val positions = settlement.positions
    // A non-null rows list with no matches yields an empty list, not null, so the totals then come
    // from that empty list and do not fall back to the positions.
    val rowList =
        settlement.rows?.filter { row ->
            positions.any { position ->
                position.position.currencyPairCode == row.currencyPairCode &&
                    position.position.buySellType == row.buySellType
            }
        }
    val bottomSheetDataList = settlement.positions.map { it.toSettlementBottomSheetData() }

    // 注文一覧やポジションリストのAPIより取得したtotalPlやsumOfSwapsの値を、
    // 一括注文の内容に合わせて抽出して算出する。
    val totalPl =
        if (rowList != null) {
            rowList.bookTotalPl
        } else {
            settlement.positions.map { it.position }.bookTotalPl
        }

    val totalSwap =
        if (rowList != null) {
            rowList.totalSwap
        } else {
            settlement.positions.map { it.position }.totalSwap
        }

    // Close and back both send OnDismiss. Execute sends OnSettleOrderSummary with two parallel
    // lists, pair codes and buy/sell types, in position order, so index i in each describes the
    // same position.
    SettlementBottomSheetComponent(
        isAll = true,
        positions = bottomSheetDataList,
        pl = totalPl,
        swap = totalSwap,
        onCloseClick = {
            onBottomSheetEvent(
                TrChartBottomSheetEvent.OnDismiss,
            )
        },
        onBackClick = {
            onBottomSheetEvent(
                TrChartBottomSheetEvent.OnDismiss,
            )
        },
        onExecutionClick = {
            onBottomSheetEvent(
                TrChartBottomSheetEvent.OnSettleOrderSummary(
                    settlement.positions.map { it.position.currencyPairCode },
                    settlement.positions.map { it.position.buySellType },
                    settlement.completeSiteCatalystParameter,
                ),
            )
        },
        modifier = modifier,
    )
}

/**
 * With no positions and null rows, the totals are computed over an empty position list.
 */
@Preview
@Composable
fun AllSettlementConfirmationScreenPreview() {
    AppTheme {
        AllSettlementBottomSheetScreen(
            settlement =
                TrChartBottomSheetUiState.AllSettlement(
                    positions = emptyList(), rows = null, completeSiteCatalystParameter = null,
                ),
            onBottomSheetEvent = {},
        )
    }
}
