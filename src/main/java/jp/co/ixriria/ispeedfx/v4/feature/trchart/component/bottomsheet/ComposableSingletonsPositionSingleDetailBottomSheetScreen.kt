/*
 * Holds one composable lambda that renders PositionSingleDetailBottomSheetScreen from a single
 * APIGetPositionList.Row wrapped in TrChartBottomSheetUiState.PositionSingle. Only a no-op
 * callback is passed after it, with no Modifier argument.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

internal object `ComposableSingletons$PositionSingleDetailBottomSheetScreenKt` {

  // Preview content: detail of a single position
  internal var lambda_1: @Composable () -> Unit = {
    PositionSingleDetailBottomSheetScreen(
      TrChartBottomSheetUiState.PositionSingle(
        APIGetPositionList.Row().apply {
          // A fixed execDate keeps this render the same on every composition, unlike the
          // clock-based dates in the settlement preview.
          execDate = 202501010000000L
          currencyPairCode = 1
          buySellType = BuySellCode.BUY
          positionAmount = 1000
          orderAmount = 0
          openRate = 123.4
        },
      ),
      { },
    )
  }
}
