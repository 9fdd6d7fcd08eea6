package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

/**
 * Order-confirmation preview of a new order (isCorrect false: not a correction), isValidRate
 * false and no warning message, so the sheet shows a new order whose rate is flagged invalid.
 */
private val trChartBottomSheetScreenPreview = @Composable {
    TrChartBottomSheetScreen(
        uiState = TrChartBottomSheetUiState.OrderConfirmation(
            orderWithMessage = TrChartOrderWithMessage(
                order = NewLeaveOrder().apply {
                    // Buy limit order at 193.0 that expires today. Every other NewLeaveOrder field
                    // keeps its default.
                    buySell = BuySellCode.BUY
                    rate = 193.0
                    executionCondition = ExecutionConditionCode.LIMIT
                    expiration = ExpirationCode.TODAY
                },
                message = OrderReceptionMessage("", ""),
                isValidRate = false,
                sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                warnMessage = null,
            ),
            isCorrect = false,
        ),
        onCloseRequest = {}
    )
}
