package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.OrderType
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationNewItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco1ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco2ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationSettlementItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationTopItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

/**
 * This overload only unpacks the UI state, so both entry points render the same sheet.
 */
@Composable
fun OrderConfirmationBottomSheetScreen(
    state: TrChartBottomSheetUiState.OrderConfirmation,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    OrderConfirmationBottomSheetScreen(
        orderWithMessage = state.orderWithMessage,
        isCorrect = state.isCorrect,
        positionSummaryRow = state.positionSummaryRow,
        onBottomSheetEvent = onBottomSheetEvent,
        modifier = modifier,
    )
}

@Composable
fun OrderConfirmationBottomSheetScreen(
    orderWithMessage: TrChartOrderWithMessage,
    isCorrect: Boolean,
    positionSummaryRow: APIGetPositionSummary.Row?,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read once here because the mapping lambdas below are not composable and
    // cannot read LocalContext themselves.
    val context = LocalContext.current
    val order = orderWithMessage.order

    // Cancel wins over correction, so an order flagged both to cancel and to correct is titled as
    // a cancel. The button title below repeats this same order of checks, and both must change
    // together.
    val correcting = if (orderWithMessage.shouldCancel) {
        stringResource(R.string.suffix_cancel)
    } else if (order.isCorrectOrder || isCorrect) {
        stringResource(R.string.suffix_correction)
    } else {
        null
    }
    // A null suffix becomes an empty string, so a plain new order shows just the base title with
    // no trailing space. Otherwise one space is put before the suffix.
    val suffix = correcting?.let { " $it" }.orEmpty()

    // Closing the sheet and dismissing it send the same OnDismiss event. OnOrder carries the whole
    // orderWithMessage, so the handler still sees shouldCancel.
    BottomSheetContent(
        upperTitle = "${stringResource(R.string.order_confirmation)}$suffix",
        topItems = getOrderConfirmationTopItemList(
            order = order,
            isCorrect = isCorrect,
            isCancel = orderWithMessage.shouldCancel,
            hasQuantity = false,
            positionSummaryRow = positionSummaryRow,
        ).map {
            it.toLabelValueData(context)
        },
        newItems = getOrderConfirmationNewItemList(order).map {
            it.toLabelValueData(context)
        },
        settlementItems = getOrderConfirmationSettlementItemList(
            order,
            positionSummaryRow
        ).map {
            it.toLabelValueData(context)
        },
        oco1Items = getOrderConfirmationOco1ItemList(order).map {
            it.toLabelValueData(context)
        },
        oco2Items = getOrderConfirmationOco2ItemList(order).map {
            it.toLabelValueData(context)
        },
        verticalScroll = true,
        backTitle = stringResource(R.string.back),
        nextTitle = stringResource(
            if (orderWithMessage.shouldCancel) R.string.order_confirmation_cancel
            else if (order.isCorrectOrder || isCorrect) R.string.order_confirmation_correction
            else R.string.order
        ),
        onDismiss = { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) },
        onClose = { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) },
        onOrder = { onBottomSheetEvent(TrChartBottomSheetEvent.OnOrder(orderWithMessage)) },
        modifier = modifier,
    )
}

/**
 * These previews pass a null positionSummaryRow, so they show the sheet for each order type
 * without position data.
 */
@DevicePreviews
@Composable
fun ConfirmationBottomSheetScreenPreview() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = TrChartOrder(
                        ordType = OrderType.NEW_OCO,
                    )
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}

@DevicePreviews
@Composable
fun ConfirmationBottomSheetScreenPreview2() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = TrChartOrder(
                        ordType = OrderType.POSITION_REFUND,
                    )
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}

@DevicePreviews
@Composable
fun ConfirmationBottomSheetScreenPreview_SettlementLeaveOrder() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = TrChartOrder(
                        ordType = OrderType.LEAVE,
                    )
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}
