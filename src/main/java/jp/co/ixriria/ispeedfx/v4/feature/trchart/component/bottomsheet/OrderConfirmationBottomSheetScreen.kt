/*
 * Shows a confirmation bottom sheet for a pending chart order before it is sent. The state-based
 * overload unpacks the UI state into the parameter-based overload. That overload works out a
 * cancel or correction suffix, builds five label/value lists from the order helper functions, and
 * passes them to BottomSheetContent. User actions leave only as TrChartBottomSheetEvent values
 * through onBottomSheetEvent: dismissal for the close and back buttons, and OnOrder carrying the
 * whole order wrapper for the confirm button. Three previews render the sheet in the dark scheme
 * for different order types.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.order.model.NewOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationNewItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco1ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationOco2ItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationSettlementItemList
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order.getOrderConfirmationTopItemList
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

/**
 * Entry point for the sheet's UI state; it forwards the state's three fields, the callback and the
 * modifier unchanged.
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

/**
 * Takes the fields directly, so the sheet can be shown without a state object; isCorrect is
 * combined with the order's own correction flag, and positionSummaryRow may be null.
 */
@Composable
fun OrderConfirmationBottomSheetScreen(
    orderWithMessage: TrChartOrderWithMessage,
    isCorrect: Boolean,
    positionSummaryRow: APIGetPositionSummary.Row?,
    onBottomSheetEvent: (TrChartBottomSheetEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once during composition and captured by every mapping lambda below.
    val context = LocalContext.current
    val order = orderWithMessage.order

    // Cancel takes precedence over correction: when shouldCancel is true the cancel suffix is used
    // even if the order is also a correction.
    val correcting = if (orderWithMessage.shouldCancel) {
        stringResource(R.string.suffix_cancel)
    } else if (order.isCorrectOrder || isCorrect) {
        stringResource(R.string.suffix_correction)
    } else {
        null
    }
    // With shouldCancel true, the title becomes the confirmation text, a space, then the cancel
    // suffix; with null, the suffix is an empty string and the title has no trailing space.
    val suffix = correcting?.let { " $it" }.orEmpty()

    // Each list comes from a helper keyed on the same order and is mapped item by item into
    // label/value data; the top and settlement lists also receive positionSummaryRow. The top list
    // is asked to keep its suffixes (noSuffix = false). The close and back buttons both send
    // OnDismiss. The end button is labelled cancel, correction or order, with the same precedence
    // as the title, and sends OnOrder with the whole orderWithMessage rather than the bare order.
    BottomSheetContent(
        title = "${stringResource(R.string.order_confirmation)}$suffix",
        topList = getOrderConfirmationTopItemList(
            order = order,
            isCorrect = isCorrect,
            shouldCancel = orderWithMessage.shouldCancel,
            noSuffix = false,
            positionSummaryRow = positionSummaryRow,
        ).map {
            it.toLabelValueData(context)
        },
        newList = getOrderConfirmationNewItemList(order).map {
            it.toLabelValueData(context)
        },
        settlementList = getOrderConfirmationSettlementItemList(
            order,
            positionSummaryRow
        ).map {
            it.toLabelValueData(context)
        },
        oco1List = getOrderConfirmationOco1ItemList(order).map {
            it.toLabelValueData(context)
        },
        oco2List = getOrderConfirmationOco2ItemList(order).map {
            it.toLabelValueData(context)
        },
        showButtons = true,
        startButtonText = stringResource(R.string.back),
        endButtonText = stringResource(
            if (orderWithMessage.shouldCancel) R.string.order_confirmation_cancel
            else if (order.isCorrectOrder || isCorrect) R.string.order_confirmation_correction
            else R.string.order
        ),
        onCloseClick = { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) },
        onStartButtonClick = { onBottomSheetEvent(TrChartBottomSheetEvent.OnDismiss) },
        onEndButtonClick = { onBottomSheetEvent(TrChartBottomSheetEvent.OnOrder(orderWithMessage)) },
        modifier = modifier,
    )
}

/**
 * Preview for an OCO new order with no cancel, no correction and no position row.
 */
@Preview
@Composable
fun ConfirmationBottomSheetScreenPreview() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = NewOCOOrder(),
                    orderReceptionMessage = OrderReceptionMessage(),
                    shouldCancel = false,
                    sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                    completeSiteCatalystParameter = null,
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}

/**
 * Same preview setup with a streaming settlement order.
 */
@Preview
@Composable
fun ConfirmationBottomSheetScreenPreview2() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = SettlementStreamingOrder(),
                    orderReceptionMessage = OrderReceptionMessage(),
                    shouldCancel = false,
                    sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                    completeSiteCatalystParameter = null,
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}

/**
 * Same setup with a settlement leave order, so the three previews differ only in order type.
 */
@Preview
@Composable
fun ConfirmationBottomSheetScreenPreview_SettlementLeaveOrder() {
    AppTheme(
        colorScheme = ColorScheme.DARK_SCHEME,
    ) {
        OrderConfirmationBottomSheetScreen(
            state = TrChartBottomSheetUiState.OrderConfirmation(
                orderWithMessage = TrChartOrderWithMessage(
                    order = SettlementLeaveOrder(),
                    orderReceptionMessage = OrderReceptionMessage(),
                    shouldCancel = false,
                    sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                    completeSiteCatalystParameter = null,
                ),
                isCorrect = false,
                positionSummaryRow = null,
            ),
            onBottomSheetEvent = {},
        )
    }
}
