/*
 * Shows a pending order's details in a chart bottom sheet with cancel and correction buttons. The
 * state-taking overload pulls the temporary order and optional position summary row out of the
 * OrderDetail state and hands them to the second overload. That overload turns the temporary order
 * into an order and builds five confirmation item lists from it: top, new, settlement and two OCO
 * legs. It maps each list through toLabelValueData and passes them to BottomSheetContent. User
 * actions leave only as TrChartBottomSheetEvent values: closing sends OnDismiss, and either button
 * sends OnOrderConfirmationClick wrapping the same order.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationNewItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco1ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco2ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationSettlementItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationTopItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

/**
 * It only unpacks the state's tempOrder and positionSummaryRow and delegates, so the second
 * overload stays usable with a raw TempOrder and row.
 */
@Composable
fun OrderDetailBottomSheetScreen(
    state: TrChartBottomSheetUiState.OrderDetail, onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit, modifier: Modifier = Modifier
) {
    OrderDetailBottomSheetScreen(
        tempOrder = state.tempOrder,
        row = state.positionSummaryRow,
        onBottomSheetEvent = onBottomSheetEvent,
        modifier = modifier
    )
}

@Composable
fun OrderDetailBottomSheetScreen(
    tempOrder: TempOrder,
    row: APIGetPositionSummary.Row?,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Every item list is mapped through toLabelValueData(context) below, so the composition's
    // context is read once here.
    val context = LocalContext.current
    val tmpOrder = tempOrder
    // Precondition: tempOrder.orderKind must be set, because a null kind makes the !! throw during
    // composition. This one order feeds every item list and both button events, so what is shown
    // and what is sent come from the same object.
    val order = tmpOrder.toOrder(tmpOrder.orderKind!!)
    // Only this list and the settlement list receive the position summary row, which may be null.
    val orderConfirmationTopItemList = getOrderConfirmationTopItemList(
        order,
        false,
        false,
        true,
        row
    )
    // The new-order list and both OCO lists are built from the order alone.
    val orderConfirmationNewItemList = getOrderConfirmationNewItemList(
        order
    )
    val orderConfirmationSettlementItemList = getOrderConfirmationSettlementItemList(
        order, row
    )
    val orderConfirmationOco1ItemList = getOrderConfirmationOco1ItemList(
        order
    )
    val orderConfirmationOco2ItemList = getOrderConfirmationOco2ItemList(
        order
    )

    // Both buttons send the same OnOrderConfirmationClick event with an empty reception message;
    // the only difference is the flag after it, true for cancellation and false for correction.
    BottomSheetContent(
        stringResource(R.string.order_detail),
        orderConfirmationTopItemList.map { it.toLabelValueData(context) },
        orderConfirmationNewItemList.map { it.toLabelValueData(context) },
        orderConfirmationSettlementItemList.map { it.toLabelValueData(context) },
        orderConfirmationOco1ItemList.map { it.toLabelValueData(context) },
        orderConfirmationOco2ItemList.map { it.toLabelValueData(context) },
        showButtons = true,
        startButtonText = stringResource(R.string.order_cancel),
        endButtonText = stringResource(R.string.order_correction),
        onCloseClick = { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) },
        onStartButtonClick = {onBottomSheetEvent(
            TrChartBottomSheetEvent.OnOrderConfirmationClick(
                TrChartOrderWithMessage(
                    order,
                    OrderReceptionMessage("", ""),
                    true,
                    SourceScreen.FROM_ORDER_CONFIRMATION,
                    null
                ), false, null
            )
        )},
        onEndButtonClick = {onBottomSheetEvent(
            TrChartBottomSheetEvent.OnOrderConfirmationClick(
                TrChartOrderWithMessage(
                    order,
                    OrderReceptionMessage("", ""),
                    false,
                    SourceScreen.FROM_ORDER_CONFIRMATION,
                    null
                ), false, null
            )
        )},
        modifier = modifier
    )
}


/**
 * The preview is sized as a 360 by 690 dp phone at 480 dpi.
 */
@Preview(device = "spec:id=reference_phone,shape=Normal,width=360,height=690,unit=dp,dpi=480")
@Composable
fun OrderDetailBottomSheetScreenPreview() {
    AppTheme {
    }
}
