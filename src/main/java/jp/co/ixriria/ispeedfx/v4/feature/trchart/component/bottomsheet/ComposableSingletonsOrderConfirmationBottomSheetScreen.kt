/*
 * Holds three composable lambdas, and each one renders OrderConfirmationBottomSheetScreen with a
 * fixed TrChartBottomSheetUiState.OrderConfirmation. The three cover a new limit order, a
 * correction of a new order, and a trailing settlement order. Each lambda wraps its order in a
 * TrChartOrderWithMessage with an empty reception message, false,
 * SourceScreen.FROM_ORDER_CONFIRMATION and null, then passes false, a no-op callback and a plain
 * Modifier. The orders are built inside each lambda body, so every invocation creates fresh
 * objects, and the lambdas share no mutable data.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.CorrectNewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

internal object `ComposableSingletons$OrderConfirmationBottomSheetScreenKt` {

  // Preview content: new order confirmation
  internal var lambda_1: @Composable () -> Unit = {
    OrderConfirmationBottomSheetScreen(
      TrChartBottomSheetUiState.OrderConfirmation(
        TrChartOrderWithMessage(
          NewLeaveOrder().apply {
            // Fields are set through apply on the newly created order, so the constructor defaults
            // cover everything not listed here.
            quantity = 10000
            buySell = BuySellCode.BUY
            // LIMIT is paired with rate 193.0, and the same pairing is repeated in the correction
            // preview.
            executionCondition = ExecutionConditionCode.LIMIT
            rate = 193.0
            expiration = ExpirationCode.TODAY
          },
          OrderReceptionMessage("", ""),
          false,
          SourceScreen.FROM_ORDER_CONFIRMATION,
          null,
        ),
        false,
      ),
      { },
      Modifier,
    )
  }

  // Preview content: correction of a new order
  internal var lambda_2: @Composable () -> Unit = {
    OrderConfirmationBottomSheetScreen(
      TrChartBottomSheetUiState.OrderConfirmation(
        TrChartOrderWithMessage(
          CorrectNewLeaveOrder().apply {
            // Only orderDate and orderGroupNumber are added on top of the same quantity, side,
            // condition, rate and expiration as lambda_1. The two previews therefore differ in
            // these fields and in the order class.
            orderDate = 202501010000000L
            orderGroupNumber = "19999"
            quantity = 10000
            buySell = BuySellCode.BUY
            executionCondition = ExecutionConditionCode.LIMIT
            rate = 193.0
            expiration = ExpirationCode.TODAY
          },
          OrderReceptionMessage("", ""),
          false,
          SourceScreen.FROM_ORDER_CONFIRMATION,
          null,
        ),
        false,
      ),
      { },
      Modifier,
    )
  }

  // Preview content: settlement order for a single position
  internal var lambda_3: @Composable () -> Unit = {
    OrderConfirmationBottomSheetScreen(
      TrChartBottomSheetUiState.OrderConfirmation(
        TrChartOrderWithMessage(
          SettlementLeaveOrder().apply {
            // Unlike the fixed value in lambda_2, this date comes from the clock, so it changes on
            // each composition.
            orderDate = System.currentTimeMillis()
            quantity = 10000
            // TRAIL is set together with trail = 50.0. No buySell is set on the settlement order;
            // the only side given is on the position row.
            executionCondition = ExecutionConditionCode.TRAIL
            rate = 193.0
            trail = 50.0
            expiration = ExpirationCode.TODAY
            settlementType = Order.SettlementType.SINGLE_POSITION
            // SINGLE_POSITION is backed by exactly one SettlementPosition, and its amount of 10000
            // equals the order quantity of 10000.
            positions = listOf(
              SettlementPosition(
                APIGetPositionList.Row().apply {
                  execNumber = "1111"
                  currencyPairCode = 1
                  currencyPairName = "ドル円"
                  buySellType = BuySellCode.BUY
                  execDate = System.currentTimeMillis()
                }, 10000
              )
            )
          },
          OrderReceptionMessage("", ""),
          false,
          SourceScreen.FROM_ORDER_CONFIRMATION,
          null,
        ),
        false,
      ),
      { },
      Modifier,
    )
  }
}
