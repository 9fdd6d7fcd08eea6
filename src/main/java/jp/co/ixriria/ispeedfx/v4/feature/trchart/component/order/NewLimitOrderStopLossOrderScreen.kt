/*
 * Shows the chart-side panel for placing a new limit or stop-loss order at a price chosen on the
 * chart. The first overload turns each UI callback into a TrChartOrderEvent. For buy and sell it
 * also works out LIMIT or STOP, sends click tracking, and either opens the login dialog or sends
 * the order event with tracking parameters. The second overload only lays out the price header and
 * a scrolling body: the horizontal-line button, the quantity and expiration selectors, and the
 * order buttons. OrderButtonList repeats the same isNewLimit check to choose its labels, so a
 * label matches the condition sent on click only while both read the same currentRate and newRate.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.util.OrderLogic
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExpirationDateButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.PlusMinusButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.QuantitySwitchButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ThinButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartRat
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartRatSituation
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.primitiveGrayscaleGrayscale300
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillAskButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillBidButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonOutlineNormal
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.ui.common.getPositiveBorderColor

internal const val DEF_NEW_LIMIT_STOP_QUANTITY = 1

/**
 * Stateful entry point that wraps the stateless overload below. Each lambda reads uiState from the
 * composition that built it, so a click uses the rates from the most recent recomposition. Only
 * the buy, sell and new-order callbacks add logic: tracking and a login gate. Every other callback
 * forwards one event with no checks.
 */
@Composable
internal fun NewLimitOrderStopLossOrderScreen(
    uiState: TrChartOrderUiState,
    onOrderEvent: (TrChartOrderEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Overload resolution picks the stateless version because of the named callback parameters.
    // Passing the lambdas by name keeps this call from matching this function again.
    NewLimitOrderStopLossOrderScreen(
        uiState = uiState,
        onCloseClick = { onOrderEvent(TrChartOrderEvent.OnDismiss) },
        onHorizontalLineClick = { onOrderEvent(TrChartOrderEvent.OnHorizontalLineClick) },
        onMinusClick = { onOrderEvent(TrChartOrderEvent.OnQuantityMinusClick) },
        onPlusClick = { onOrderEvent(TrChartOrderEvent.OnQuantityPlusClick) },
        onQuantityChange = { onOrderEvent(TrChartOrderEvent.OnQuantityChange(it)) },
        onQuantityTextChange = { onOrderEvent(TrChartOrderEvent.OnQuantityTextChange(it)) },
        onQuantityTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnQuantityTextFocusLost) },
        onOrderUnitKbnClick = { onOrderEvent(TrChartOrderEvent.OnOrderUnitKbnClick(it)) },
        onExpirationCodeClick = { onOrderEvent(TrChartOrderEvent.OnNewExpirationCodeClick(it)) },
        onBuyClick = {
            val limit = OrderLogic.isNewLimit(
                BuySellCode.BUY,
                uiState.currentRate.getValue(BuySellCode.BUY),
                uiState.tempOrder.orderLinesState.newRate.value
            )
            val orderCondition =
                if (limit) ExecutionConditionCode.LIMIT else ExecutionConditionCode.STOP
            val tag = TrChartRat.getTrChartRatParameters(
                NewLeaveOrder().apply {
                    // This NewLeaveOrder only carries the execution condition into
                    // getTrChartRatParameters. isNewLimit compares the buy-side current rate with
                    // the line's newRate: true selects LIMIT and false selects STOP. The tracking
                    // tag can therefore differ by condition for the same currency pair.
                    executionCondition = orderCondition
                },
                false,
                TrChartRatSituation.RM_NEW_LIMIT_STOP_LOSS_ORDER,
                uiState.currencyPairCode,
                BuySellCode.BUY
            )
            if (tag != null) {
                // Click tracking runs before the login check, so a tap is recorded even when it
                // ends in the login dialog rather than an order.
                tag.onClickParam?.track()
            }
            if (!App.isLogin()) {
                // When the user is not logged in, no order event is sent, so the event handler
                // never sees this tap.
                App.showLoginDialog()
            } else {
                // When getTrChartRatParameters returned null, both confirmParam and completeParam
                // reach the event as null.
                onOrderEvent(
                    TrChartOrderEvent.OnBuyClick(
                        tag?.confirmParam,
                        tag?.completeParam
                    )
                )
            }
        },
        onSellClick = {
            val limit = OrderLogic.isNewLimit(
                BuySellCode.SELL,
                uiState.currentRate.getValue(BuySellCode.SELL),
                uiState.tempOrder.orderLinesState.newRate.value
            )
            val orderCondition =
                if (limit) ExecutionConditionCode.LIMIT else ExecutionConditionCode.STOP
            val tag = TrChartRat.getTrChartRatParameters(
                NewLeaveOrder().apply {
                    // Mirrors the buy path but uses the SELL side of currentRate. The two sides
                    // can get different conditions for the same newRate, because each compares
                    // against its own current rate.
                    executionCondition = orderCondition
                },
                false,
                TrChartRatSituation.RM_NEW_LIMIT_STOP_LOSS_ORDER,
                uiState.currencyPairCode,
                BuySellCode.SELL
            )
            if (tag != null) {
                // As with buy, the click is tracked whether or not the user is logged in.
                tag.onClickParam?.track()
            }
            if (!App.isLogin()) {
                // A sell tap while logged out only opens the login dialog.
                App.showLoginDialog()
            } else {
                // The sell event carries the confirm and complete parameters from the tag, or
                // nulls when no tag was found.
                onOrderEvent(
                    TrChartOrderEvent.OnSellClick(
                        tag?.confirmParam,
                        tag?.completeParam
                    )
                )
            }
        },
        onNewClick = {
            onOrderEvent(
                TrChartOrderEvent.Track(
                    "trchart:hline:menu:open:button",
                    "trchart"
                )
            )
            if (!App.isLogin()) {
                // Here tracking goes through a Track event sent before the login check, unlike buy
                // and sell, which call track() directly. The open event is still logged for
                // logged-out users.
                App.showLoginDialog()
            } else {
                // OnNewClick is sent only after the login check passes.
                onOrderEvent(TrChartOrderEvent.OnNewClick)
            }
        },
        modifier = modifier
    )
}

/**
 * Stateless layout: it reads everything from uiState and holds no logic of its own except one
 * fallback. The expiration shown comes from tempOrder.newExpiration, or
 * App.preferences.defaultExpiration when that is null.
 */
@Composable
internal fun NewLimitOrderStopLossOrderScreen(
    uiState: TrChartOrderUiState,
    onCloseClick: () -> Unit,
    onHorizontalLineClick: () -> Unit,
    onMinusClick: () -> Unit,
    onPlusClick: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onQuantityTextChange: (String) -> Unit,
    onQuantityTextFocusLost: () -> Unit,
    onOrderUnitKbnClick: (OrderUnitKbnCode) -> Unit,
    onExpirationCodeClick: (ExpirationCode) -> Unit,
    onBuyClick: () -> Unit,
    onSellClick: () -> Unit,
    onNewClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The outer column holds a fixed header and a scrolling body, so the price and close button
    // stay visible while the controls below scroll.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(semanticBackgroundBase)
    ) {
        // Shows uiState.newRateText as given; this function does no formatting of its own.
        PriceSelector(
            orderPriceText = uiState.newRateText,
            onClickClose = onCloseClick
        )
        // rememberScrollState keeps the scroll offset across recompositions of this panel.
        Column(
            modifier = Modifier
                .verticalScroll(state = rememberScrollState())
        ) {
            // 水平線描画
            val drawHorizontalLineOutline = BorderStroke(
                width = 1.dp,
                color = getPositiveBorderColor(true)
            )
            // The horizontal-line button is the only control in this layout with the positive
            // border colour. It spans the full width minus 16dp on each side.
            ThinButton(
                text = stringResource(id = R.string.draw_horizontal_line),
                onClick = onHorizontalLineClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                leadingIcon = {},
                border = drawHorizontalLineOutline
            )
            // Modifier order makes this a divider. The top padding adds 12dp of space,
            // height(1.dp) sets a 1dp line, and the later horizontal padding comes before
            // background. The grey is drawn only inside that padding, so the line is inset 12dp at
            // each end, and the spacer takes 13dp of height.
            Spacer(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(horizontal = 12.dp)
                    .background(primitiveGrayscaleGrayscale300)
            )
            // 数量選択
            QuantitySelectorWithUnits(
                quantityText = uiState.quantityLotsText,
                orderUnitKbnCode = uiState.tempOrder.orderUnitKbnCodeOrDefault,
                expirationCode = uiState.tempOrder.newExpiration ?: App.preferences.defaultExpiration,
                onClickMinus = onMinusClick,
                onClickPlus = onPlusClick,
                onQuantityChange = onQuantityChange,
                onQuantityTextChange = onQuantityTextChange,
                onFocusLost = onQuantityTextFocusLost,
                onOrderUnitKbnClick = onOrderUnitKbnClick,
                onExpirationCodeClick = onExpirationCodeClick,
                modifier = Modifier.padding(top = 16.dp)
            )
            // Gets the same currentRate and newRate that the buy and sell handlers pass to
            // isNewLimit. Button labels therefore agree with the condition used for tracking.
            OrderButtonList(
                currentRate = uiState.currentRate,
                newRate = uiState.tempOrder.orderLinesState.newRate.value,
                onBuyClick = onBuyClick,
                onSellClick = onSellClick,
                onNewClick = onNewClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
            )
            // Leaves 50dp of empty space after the buttons at the end of the scrolling content.
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}

/**
 * A single row: a fixed label, the price text, a flexible gap, and a close icon at the far end.
 */
@Composable
internal fun PriceSelector(
    orderPriceText: String,
    onClickClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(id = R.string.target_price),
            modifier = Modifier.padding(
                start = 16.dp,
                top = 16.dp,
                bottom = 16.dp,
            ),
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            text = orderPriceText,
            modifier = Modifier.padding(
                start = 16.dp,
            ),
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodyMedium,
        )
        // The weighted spacer takes the remaining width, so the close button stays at the right
        // edge whatever the length of the price text.
        Spacer(modifier = Modifier.weight(1f))
        IconButton(
            onClick = onClickClose,
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = null,
            )
        }
    }
}

/**
 * Two-row ConstraintLayout. Row one holds the quantity label, the plus/minus field and the unit
 * switch. Row two holds the expiration label and the expiration button. The controls in both rows
 * line up on one shared left edge.
 */
@Composable
internal fun QuantitySelectorWithUnits(
    quantityText: String,
    orderUnitKbnCode: OrderUnitKbnCode,
    expirationCode: ExpirationCode,
    onClickMinus: () -> Unit,
    onClickPlus: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onQuantityTextChange: (String) -> Unit,
    onFocusLost: () -> Unit,
    onOrderUnitKbnClick: (OrderUnitKbnCode) -> Unit,
    onExpirationCodeClick: (ExpirationCode) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 16dp value is used for label start margins and the expiration button's end margin.
    val horizontalPaddingDp = 16.dp
    // Vertical gap between the plus/minus field and the expiration button.
    val verticalPaddingDp = 8.dp
    // Gap between the wider label and the controls that start after it.
    val barrierMargin = 4.dp
    ConstraintLayout(
        modifier = modifier.fillMaxWidth()
    ) {
        // One reference per child; each constraint below must name the matching ref.
        val (quantityLabelRef, plusMinusButtonRef, unitButtonRef, expirationLabelRef, expirationButtonRef) = createRefs()
        // The barrier sits at the end of whichever label is wider. For example, with a 40dp
        // quantity label and a 70dp expiration label, both controls start at 16 + 70 + 4 = 90dp
        // from the parent start.
        val endBarrier = createEndBarrier(quantityLabelRef, expirationLabelRef)
        // 数量ラベル
        Text(
            text = stringResource(id = R.string.quantity),
            modifier = Modifier.constrainAs(quantityLabelRef) {
                // The label has no top constraint of its own and follows the plus/minus field
                // vertically.
                centerVerticallyTo(plusMinusButtonRef)
                start.linkTo(
                    anchor = parent.start, margin = horizontalPaddingDp
                )
            },
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodySmall,
        )
        // 数量バー
        PlusMinusButton(
            quantityText = quantityText,
            onClickPlus = onClickPlus,
            onClickMinus = onClickMinus,
            onQuantityTextChange = onQuantityTextChange,
            onFocusLost = onFocusLost,
            modifier = Modifier.constrainAs(plusMinusButtonRef) {
                // The plus/minus field is the only child tied to the parent top. The rest of the
                // layout is positioned from it.
                top.linkTo(
                    anchor = parent.top
                )
                start.linkTo(
                    anchor = endBarrier, margin = barrierMargin
                )
                end.linkTo(
                    anchor = unitButtonRef.start
                )
                // fillToConstraints stretches the field from barrier plus 4dp up to the unit
                // button's start. Its width shrinks as the labels or the unit button get wider.
                width = Dimension.fillToConstraints
            }
        )
        // 数量単位切替ボタン
        QuantitySwitchButton(
            orderUnitKbnCode = orderUnitKbnCode,
            onOrderUnitKbnClick = onOrderUnitKbnClick,
            modifier = Modifier.constrainAs(unitButtonRef) {
                // The unit button sits flush with the parent end with no margin. Row one therefore
                // reaches further right than row two, which keeps a 16dp end margin.
                centerVerticallyTo(plusMinusButtonRef)
                end.linkTo(
                    anchor = parent.end
                )
            }
        )
        // 注文有効期限ラベル
        Text(
            text = stringResource(id = R.string.expiration_date2),
            modifier = Modifier.constrainAs(expirationLabelRef) {
                // Centred on the expiration button, as the quantity label is on its field.
                centerVerticallyTo(expirationButtonRef)
                start.linkTo(
                    anchor = parent.start, margin = horizontalPaddingDp
                )
            },
            color = semanticTextDefault,
            style = MaterialTheme.typography.bodySmall,
        )
        // 注文有効期限選択ボタン
        ExpirationDateButton(
            selectedExpirationCode = expirationCode,
            onClick = onExpirationCodeClick,
            modifier = Modifier.constrainAs(expirationButtonRef) {
                // The top of row two is 8dp below the bottom of the plus/minus field.
                top.linkTo(
                    anchor = plusMinusButtonRef.bottom,
                    margin = verticalPaddingDp
                )
                // Bias 0f would keep the button against the barrier if it were narrower than the
                // space. With fillToConstraints below, it fills from barrier plus 4dp to parent
                // end minus 16dp.
                linkTo(
                    start = endBarrier,
                    startMargin = barrierMargin,
                    end = parent.end,
                    endMargin = horizontalPaddingDp,
                    bias = 0f
                )
                width = Dimension.fillToConstraints
            },
            weighted = true
        )
    }
}

/**
 * Three equal-width buttons: sell, buy, then new order. The sell and buy labels are worked out
 * here from the rates rather than passed in.
 */
@Composable
internal fun OrderButtonList(
    currentRate: CurrentRate,
    newRate: Double,
    onBuyClick: () -> Unit,
    onSellClick: () -> Unit,
    onNewClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each side is checked against its own current rate. One button can read as a limit order
    // while the other reads as stop-loss for the same newRate.
    val buyIsLimit = OrderLogic.isNewLimit(
        BuySellCode.BUY, currentRate.getValue(BuySellCode.BUY), newRate
    )
    val sellIsLimit = OrderLogic.isNewLimit(
        BuySellCode.SELL, currentRate.getValue(BuySellCode.SELL), newRate
    )

    // Picks the label resource from the result, so the text changes on recomposition when the rate
    // crosses newRate.
    val buyText = stringResource(id = if (buyIsLimit) R.string.limit_order else R.string.stop_loss_order)
    val sellText = stringResource(id = if (sellIsLimit) R.string.limit_order else R.string.stop_loss_order)

    // Every button has weight 1f, so with the 8dp spacing each gets one third of the width left
    // after padding and gaps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Sell comes first, on the left. Its border uses the bid colour and the buy button's
        // border uses the ask colour.
        ThinButton(
            text = sellText,
            onClick = onSellClick,
            textColor = semanticTextDefault,
            containerColor = semanticBackgroundBase,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
            modifier = Modifier.weight(1f),
            leadingIcon = {},
            border = BorderStroke(
                width = 1.dp,
                color = semanticButtonFillBidButton
            )
        )
        ThinButton(
            text = buyText,
            onClick = onBuyClick,
            textColor = semanticTextDefault,
            containerColor = semanticBackgroundBase,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp),
            modifier = Modifier.weight(1f),
            leadingIcon = {},
            border = BorderStroke(
                width = 1.dp,
                color = semanticButtonFillAskButton
            )
        )
        // Unlike the other two buttons, this one keeps ThinButton's default style and leading
        // icon, and its text is passed by position.
        ThinButton(
            stringResource(R.string.new_order),
            onClick = onNewClick,
            modifier = Modifier.weight(1f),
            textColor = semanticTextDefault,
            containerColor = semanticBackgroundBase,
            border = BorderStroke(
                width = 1.dp,
                color = semanticButtonOutlineNormal
            )
        )
    }
}

@Preview(showBackground = true)
@Composable
fun NewLimitOrderStopLossOrderScreenPreview() {
    AppTheme {
    }
}
