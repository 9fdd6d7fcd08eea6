/*
 * Renders the settlement bottom sheet as a Compose preview with the market open, one buy row for
 * pair code 1, and every click and close callback left empty.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import kotlin.collections.listOf

private val settlementBottomSheetComponentPreview = @Composable {
    // The amounts are fixed sample inputs: 7120 available, -320 for this order, and a multiple
    // rate of 10000.
    SettlementBottomSheetComponent(
        isMarketClose = false,
        settlementBottomSheetData = listOf(
            SettlementBottomSheetData(
                currencyPairCode = 1,
                buySellCode = BuySellCode.BUY,
                currentRate = 123.0,
                amountMultipleRate = 10000,
            )
        ),
        availableAmount = 7120,
        thisOrderAmount = -320,
        onMarketOrderClick = {},
        onStreamingOrderClick = {},
        onCloseRequest = {},
        modifier = Modifier
    )
}
