/*
 * Renders the settlement streaming confirmation screen as a Compose preview. It wraps one position
 * row for pair code 1 in a SettlementPosition with 10000, passes null for both remaining state
 * arguments, and ignores bottom sheet events.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.order.SettlementPosition

private val settlementStreamingConfirmationScreenPreview = @Composable {
    SettlementStreamingConfirmationScreen(
        state = TrChartBottomSheetUiState.SettlementStreaming(
            SettlementPosition(
                APIGetPositionList.Row().apply {
                    // Only these four row fields are set; all others keep the values Row() gives
                    // them.
                    currencyPairCode = 1
                    bookFloatingPL = 1000.0
                    totalSwap = 4000.0
                    rate = 192.0
                },
                10000,
            ),
            null,
            null,
        ),
        onBottomSheetEvent = {},
        modifier = Modifier
    )
}
