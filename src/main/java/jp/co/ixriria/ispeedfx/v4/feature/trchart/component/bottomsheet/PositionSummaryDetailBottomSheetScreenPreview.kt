package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

/**
 * Preview fixture: one buy row for pair code 1, holding 1000 with 0 ordered at average rate 123.4.
 * Bottom sheet events are ignored.
 */
private val positionSummaryDetailBottomSheetScreenPreview = @Composable {
    PositionSummaryDetailBottomSheetScreen(
        state = TrChartBottomSheetUiState.PositionSummary(
            APIGetPositionSummary.Row().apply {
                currencyPairCode = 1
                buySellType = BuySellCode.BUY
                positionAmount = 1000
                orderAmount = 0
                averageOpenRate = 123.4
            }
        ),
        onBottomSheetEvent = {}
    )
}
