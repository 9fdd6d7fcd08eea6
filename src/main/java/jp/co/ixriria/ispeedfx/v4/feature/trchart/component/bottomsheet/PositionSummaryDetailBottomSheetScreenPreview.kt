package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

/**
 * Preview fixture: one buy row for pair code 1, holding 1000 with 0 ordered at average rate 123.4.
 * Dismissal is a no-op.
 */
private val positionSummaryDetailBottomSheetScreenPreview = @Composable {
    PositionSummaryDetailBottomSheetScreen(
        positionSummary = TrChartBottomSheetUiState.PositionSummary(
            APIGetPositionSummary.Row().apply {
                currencyPairCode = 1
                buySellType = BuySellCode.BUY
                positionAmount = 1000
                orderAmount = 0
                averageOpenRate = 123.4
            }
        ),
        onDismissRequest = {}
    )
}
