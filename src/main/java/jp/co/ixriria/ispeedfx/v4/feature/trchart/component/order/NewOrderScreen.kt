/*
 * Renders a scrollable form for placing a new chart order together with its optional settlement
 * (limit, stop or trail) orders. The first NewOrderScreen overload reads a TrChartOrderUiState,
 * derives display values, and turns every user action into a TrChartOrderEvent passed to
 * onOrderEvent. The second overload is stateless: it lays out all controls in one ConstraintLayout
 * and only calls back. The screen keeps no state of its own, so each edit travels out as an event
 * and comes back as a new state, which then recomposes the form. The confirm button either sends
 * the order directly or navigates to a confirmation step, depending on the skip-confirmation
 * checkbox.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.OrderLogic
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExecutionConditionButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExpirationDateButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.QuantitySwitchButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.SecondaryThinButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartRat
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartRatSituation
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundInfoDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillAskButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillBidButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextInfoColor
import jp.co.ixriria.ispeedfx.v4.ui.common.CardWithText
import jp.co.ixriria.ispeedfx.v4.ui.common.FxCheckBox
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData
import jp.co.ixriria.ispeedfx.v4.ui.common.BuySellSelector
import jp.co.ixriria.ispeedfx.v4.ui.common.BuySellText
import jp.co.ixriria.ispeedfx.v4.ui.common.LimitStopLossImage
import jp.co.ixriria.ispeedfx.v4.ui.common.OrderRateSelector
import jp.co.ixriria.ispeedfx.v4.ui.common.OrderRateSelectorWithEstimatedPl
import jp.co.ixriria.ispeedfx.v4.ui.common.QuantitySelector
import jp.co.ixriria.ispeedfx.v4.ui.common.TrailSelectorWithEstimatedPl

/**
 * Stateful entry point that adapts TrChartOrderUiState to the stateless overload below. Each
 * callback wraps exactly one TrChartOrderEvent, so the screen holds no state and every change must
 * come back through a new state. Nullable state values are resolved here before they reach the
 * layout: texts become empty strings, the new-order expiration falls back to
 * App.preferences.defaultExpiration, and the estimated profit or loss is hidden while its checkbox
 * is off.
 */
@Composable
fun NewOrderScreen(
    state: TrChartOrderUiState,
    onOrderEvent: (TrChartOrderEvent) -> Unit,
    modifier: Modifier = Modifier
) {
    // Null until a buy or sell side is chosen. While it is null, LimitStopLossImage and
    // OrderRateSelector receive a null ask. Otherwise it is derived from the current rate for the
    // chosen side and the value of the new-rate order line.
    val newBidAsk = state.tempOrder.buySellCode?.let { buySellCode ->
        OrderLogic.getNewRateBidMinusAskPlus(state.currentRate.getValue(buySellCode), state.tempOrder.orderLinesState.newRate.value)
    }

    // Also null while no side is chosen. It feeds the limit selector directly, and the STOP branch
    // of the stop section receives it through switch_().
    val limitBidAsk = state.tempOrder.buySellCode?.let { OrderLogic.getSettlementLimitRateBidMinusAskPlus(it) }
    // Falls back to Double.NaN when either accountMarginInfo or its orderPower is null, so the
    // header card is always given a Double to format.
    val tradingPower = App.accountMarginInfo?.orderPower ?: Double.NaN

    // Built once per composition and handed to the order button. The order kind, the order and the
    // tracking parameters are all computed before the login check. As a result, requireNotNull
    // throws IllegalArgumentException for a null orderKind whether or not the user is logged in.
    val onOrderConfirmationButtonClick = {
        val orderKind = requireNotNull(state.tempOrder.orderKind)
        val tempOrder = state.tempOrder.toOrder(orderKind)
        val actions = TrChartRat.getTrChartRatParameters(tempOrder, false, TrChartRatSituation.RM_NEW_ORDER)

        // 未ログインの場合はログインダイアログを表示
        if(!App.isLogin()) {
            // A logged-out user gets only the dialog: no tracking call is made and no event
            // reaches onOrderEvent.
            App.showLoginDialog()
        } else {
            // Click tracking runs before either branch and only for logged-in users. When
            // getTrChartRatParameters returns null, the safe call skips tracking.
            actions?.onClickParam?.track()

            // This choice matches the button label chosen below: when skip is checked the label
            // reads "order" and the order is sent at once; otherwise the label reads "order
            // confirmation" and the event leads to a confirmation step.
            if (state.skipConfirmationChecked) {
                // Direct-order path. It is tagged FROM_ORDER_SCREEN and carries the completion
                // tracking parameter, so whoever handles OnOrder can report completion.
                val orderWithMessage = TrChartOrderWithMessage(
                    order = tempOrder,
                    orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(afterOrderKind = orderKind),
                    shouldCancel = false,
                    sourceScreen = SourceScreen.FROM_ORDER_SCREEN,
                    completeSiteCatalystParameter = actions?.completeParam
                )
                // OnOrder hands the finished order to the event handler with no further screen in
                // between.
                onOrderEvent(TrChartOrderEvent.OnOrder(orderWithMessage))
            } else {
                // Confirmation path. It is tagged FROM_ORDER_CONFIRMATION and carries the same
                // completion parameter for when the order is finally placed.
                val orderWithMessage = TrChartOrderWithMessage(
                    order = tempOrder,
                    orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(afterOrderKind = state.tempOrder.orderKind),
                    shouldCancel = false,
                    sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                    completeSiteCatalystParameter = actions?.completeParam
                )
                // The confirmation tracking parameter travels separately from the message, next to
                // a fixed false flag.
                onOrderEvent(TrChartOrderEvent.OnNavigateConfirmation(orderWithMessage, false, actions?.confirmParam))
            }
        }
    }

    // Delegates to the stateless overload with resolved values. trailEstimatedPl is always null
    // from this path. settlementExpiration is passed through still nullable, and the stateless
    // overload supplies the preference default for it.
    NewOrderScreen(
        currencyPairCode = state.currencyPairCode,
        newBidAsk = newBidAsk,
        limitBidAsk = limitBidAsk,
        tradingPower = tradingPower,
        onCloseClick = { onOrderEvent(TrChartOrderEvent.OnDismiss) },
        buySellCode = state.tempOrder.buySellCode,
        onBuySellClick = { onOrderEvent(TrChartOrderEvent.OnBuySellClick(it)) },
        orderUnitKbnCode = state.tempOrder.orderUnitKbnCodeOrDefault,
        onOrderUnitKbnClick = { onOrderEvent(TrChartOrderEvent.OnOrderUnitKbnClick(it)) },
        orderableQuantity = state.calculateOrderableQuantity(),
        quantityText = state.quantityLotsText,
        onQuantityMinusClick = { onOrderEvent(TrChartOrderEvent.OnQuantityMinusClick) },
        onQuantityPlusClick = { onOrderEvent(TrChartOrderEvent.OnQuantityPlusClick) },
        onQuantityChange = { onOrderEvent(TrChartOrderEvent.OnQuantityChange(it)) },
        onQuantityTextChange = { onOrderEvent(TrChartOrderEvent.OnQuantityTextChange(it)) },
        onQuantityTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnQuantityTextFocusLost) },
        newRateText = state.newRateText,
        onNewRateButtonClick = { onOrderEvent(TrChartOrderEvent.OnNewRateButtonClick(it)) },
        onNewRateTextChange = { onOrderEvent(TrChartOrderEvent.OnNewRateTextChange(it)) },
        onNewRateTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnNewRateTextFocusLost) },
        expirationCode = state.tempOrder.newExpiration ?: App.preferences.defaultExpiration,
        onExpirationDateClick = { onOrderEvent(TrChartOrderEvent.OnNewExpirationCodeClick(it)) },
        limitChecked = state.limitChecked,
        onLimitCheckedChange = { onOrderEvent(TrChartOrderEvent.OnLimitCheckedChange(it)) },
        limitEstimatedPl = if (state.limitChecked) state.limitEstimatedPl else null,
        limitText = state.limitText ?: "",
        onLimitButtonClick = { onOrderEvent(TrChartOrderEvent.OnSettlementLimitButtonClick(it)) },
        onLimitTextChange = { onOrderEvent(TrChartOrderEvent.OnSettlementLimitTextChange(it)) },
        onLimitTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnSettlementLimitTextFocusLost) },
        stopLossChecked = state.stopLossChecked,
        onStopLossCheckedChange = { onOrderEvent(TrChartOrderEvent.OnStopLossCheckedChange(it)) },
        executionConditionCode = state.settlementStopLossExecutionCondition,
        onStopLossExecutionConditionClick = { onOrderEvent(TrChartOrderEvent.OnSettlementStopLossExecutionConditionChange(it)) },
        stopLossEstimatedPl = if (state.stopLossChecked) state.stopLossEstimatedPl else null,
        stopLossText = state.stopLossText ?: "",
        onStopLossButtonClick = { onOrderEvent(TrChartOrderEvent.OnSettlementStopButtonClick(it)) },
        onStopLossTextChange = { onOrderEvent(TrChartOrderEvent.OnSettlementStopTextChange(it)) },
        onStopLossTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnSettlementStopTextFocusLost) },
        trailEstimatedPl = null,
        trailText = state.trailText ?: "",
        onTrailButtonClick = { onOrderEvent(TrChartOrderEvent.OnTrailButtonClick(it)) },
        onTrailTextChange = { onOrderEvent(TrChartOrderEvent.OnTrailTextChange(it)) },
        onTrailTextFocusLost = { onOrderEvent(TrChartOrderEvent.OnTrailTextFocusLost) },
        settlementExpirationCode = state.tempOrder.settlementExpiration,
        onSettlementExpirationCodeClick = { onOrderEvent(TrChartOrderEvent.OnSettlementExpirationChange(it)) },
        skipConfirmationChecked = state.skipConfirmationChecked,
        onSkipConfirmationCheckedChange = { onOrderEvent(TrChartOrderEvent.OnSkipConfirmationCheckedChange(it)) },
        onOrderConfirmationButtonClick = onOrderConfirmationButtonClick,
        modifier = modifier
    )
}

/**
 * Stateless layout of the whole form. Every input arrives as a parameter and every action leaves
 * through a callback, so it can be previewed with fixed values. Enabled states are derived from
 * buySellCode and the two settlement checkboxes. The stop section shows one of three bodies,
 * depending on executionConditionCode.
 */
@Composable
fun NewOrderScreen(
    currencyPairCode: Int,
    newBidAsk: BidAsk?,
    limitBidAsk: BidAsk?,
    tradingPower: Double,
    onCloseClick: () -> Unit,
    buySellCode: BuySellCode?,
    onBuySellClick: (BuySellCode) -> Unit,
    orderUnitKbnCode: OrderUnitKbnCode,
    onOrderUnitKbnClick: (OrderUnitKbnCode) -> Unit,
    orderableQuantity: Long,
    quantityText: String,
    onQuantityMinusClick: () -> Unit,
    onQuantityPlusClick: () -> Unit,
    onQuantityChange: (Int) -> Unit,
    onQuantityTextChange: (String) -> Unit,
    onQuantityTextFocusLost: () -> Unit,
    newRateText: String,
    onNewRateButtonClick: (RateButtonType) -> Unit,
    onNewRateTextChange: (String) -> Unit,
    onNewRateTextFocusLost: () -> Unit,
    expirationCode: ExpirationCode,
    onExpirationDateClick: (ExpirationCode) -> Unit,
    limitChecked: Boolean,
    onLimitCheckedChange: (Boolean) -> Unit,
    limitEstimatedPl: Double?,
    limitText: String,
    onLimitButtonClick: (RateButtonType) -> Unit,
    onLimitTextChange: (String) -> Unit,
    onLimitTextFocusLost: () -> Unit,
    stopLossChecked: Boolean,
    onStopLossCheckedChange: (Boolean) -> Unit,
    executionConditionCode: ExecutionConditionCode?,
    onStopLossExecutionConditionClick: (ExecutionConditionCode) -> Unit,
    stopLossEstimatedPl: Double?,
    stopLossText: String,
    onStopLossButtonClick: (RateButtonType) -> Unit,
    onStopLossTextChange: (String) -> Unit,
    onStopLossTextFocusLost: () -> Unit,
    trailEstimatedPl: Long?,
    trailText: String,
    onTrailButtonClick: (TrailButtonType) -> Unit,
    onTrailTextChange: (String) -> Unit,
    onTrailTextFocusLost: () -> Unit,
    settlementExpirationCode: ExpirationCode?,
    onSettlementExpirationCodeClick: (ExpirationCode) -> Unit,
    skipConfirmationChecked: Boolean,
    onSkipConfirmationCheckedChange: (Boolean) -> Unit,
    onOrderConfirmationButtonClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Inset from the parent's left and right edges for every row, and the gap between a row label
    // and the nearest edge.
    val horizontalMargin = 12.dp
    // Vertical gap used between most consecutive rows.
    val verticalMargin = 8.dp
    // Gap between the shared label barrier and the control that starts after it. It is also the
    // gap between the exclamation icon and its note.
    val outerHorizontalMargin = 4.dp

    // One flat ConstraintLayout holds every control as a sibling. Each row is placed by linking
    // its top to the bottom of the row above, so inserting a row means relinking the row that
    // follows it. The vertical scroll lets the form exceed the height of its container.
    ConstraintLayout(
        modifier = modifier.verticalScroll(rememberScrollState())
    ) {
        // Compose ConstraintLayout destructures createRefs into at most sixteen references. The
        // thirty references here are therefore taken in two groups of fifteen.
        val (
            headerRow, buySellLabel, buySellButton,
            orderUnitKbnLabel, orderableQuantityLabel, quantitySwitchButton,
            quantityLabel, quantitySelector, orderRateLabel, limitStopImage, orderRateSelector, expirationDateLabel, expirationDateButton,
            buySellBackground, settlementOrderBackground
        ) = createRefs()
        // Second group: settlement section, note and action row.
        val (
            settlementOrderUpperDivider, settlementOrderLabel,
            settlementBuySellLabel, settlementBuySell, settlementLimitCheckBox,
            settlementLimitSelector, settlementStopLossCheckBox, settlementStopSelector, settlementStopSection,
            settlementOrderExpirationDateLabel, settlementOrderExpirationDateButton,
            exclamationImage, orderChartOrderNoteMessage,
            orderChartSkipConfirmationCheckBox, orderChartOrderButton
        ) = createRefs()
        // End barrier sitting at the right edge of the widest label in the list. Every control
        // starts at this barrier plus 4dp, so all controls in both sections share one left edge.
        // For example, if the settlement limit checkbox is the widest item, every control shifts
        // right together. LimitStopLossImage and settlementBuySellLabel are left out of the list,
        // so they never move the controls. Keeping settlementBuySellLabel out also lets it anchor
        // to the barrier without a circular constraint.
        val verticalBarrier = createEndBarrier(
            buySellLabel,
            orderUnitKbnLabel,
            quantityLabel,
            orderRateLabel,
            expirationDateLabel,
            settlementLimitCheckBox,
            settlementStopLossCheckBox,
            settlementOrderExpirationDateLabel
        )

        // Header pinned to the top of the layout. Every later row chains down from its bottom,
        // starting with buySellButton.
        Row(
            modifier = Modifier.constrainAs(headerRow) {
                top.linkTo(parent.top)
            },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp+4.dp)
        ) {
            // Screen title, inset by the same 12dp as the row labels below.
            Text(
                text = stringResource(R.string.new_order),
                modifier = Modifier.padding(start = horizontalMargin),
                color = semanticTextDefault,
                style = MaterialTheme.typography.labelLarge
            )
            // weight(1f) gives the margin card all the width left between the title and the close
            // button. The card shows tradingPower formatted by getComma, followed by the yen unit.
            CardWithText(
                dataList = listOf(
                    LabelValueData(
                        label = stringResource(R.string.usable_margin_colon),
                        value = getComma(tradingPower),
                        unit = stringResource(R.string.yen),
                    )
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelMedium
            )
            // Sends OnDismiss through onCloseClick in the stateful overload.
            IconButton(onClick = onCloseClick) {
                // Receives the same 12dp horizontal margin as the rows.
                CloseButtonIcon(horizontalPadding = horizontalMargin)
            }
        }

        // Linking the label's top and bottom to the button centres it vertically on its control.
        // The label's start is fixed to the parent, so its width feeds the barrier.
        NewOrderLabelText(
            text = stringResource(R.string.buy_sell),
            modifier = Modifier
                .constrainAs(buySellLabel) {
                    top.linkTo(buySellButton.top)
                    bottom.linkTo(buySellButton.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // First control row. It fills the width from the barrier to the parent end, so wider
        // labels make it narrower.
        BuySellSelector(
            code = buySellCode,
            onClick = onBuySellClick,
            modifier = Modifier
                .constrainAs(buySellButton) {
                    // Anchors the rest of the chain to the header.
                    top.linkTo(headerRow.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.fillToConstraints
                }
        )

        // row2
        NewOrderLabelText(
            text = stringResource(R.string.unit_switch),
            modifier = Modifier
                .constrainAs(orderUnitKbnLabel) {
                    top.linkTo(quantitySwitchButton.top)
                    bottom.linkTo(quantitySwitchButton.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // Width is wrapContent, with both start and end linked. ConstraintLayout's default bias
        // therefore centres the switch between the barrier and the parent end, rather than
        // stretching it.
        QuantitySwitchButton(
            orderUnitKbnCode = orderUnitKbnCode,
            onOrderUnitKbnClick = onOrderUnitKbnClick,
            modifier = Modifier
                .constrainAs(quantitySwitchButton) {
                    top.linkTo(buySellButton.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // row3
        Text(
            text = stringResource(R.string.orderable_quantity_colon, orderableQuantity),
            modifier = Modifier
                .constrainAs(orderableQuantityLabel) {
                    top.linkTo(quantitySwitchButton.bottom, verticalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                },
            color = semanticTextDefault,
            style = MaterialTheme.typography.labelSmall
        )

        // row4
        NewOrderLabelText(
            text = stringResource(R.string.quantity),
            modifier = Modifier
                .constrainAs(quantityLabel) {
                    top.linkTo(quantitySelector.top)
                    bottom.linkTo(quantitySelector.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // Its top follows the orderable-quantity text directly, with no extra margin. That text
        // already provides the spacing above this row.
        QuantitySelector(
            quantityText = quantityText,
            onMinusClick = onQuantityMinusClick,
            onPlusClick = onQuantityPlusClick,
            onQuantityChange = onQuantityChange,
            onQuantityTextChange = onQuantityTextChange,
            onQuantityTextFocusLost = onQuantityTextFocusLost,
            modifier = Modifier
                .constrainAs(quantitySelector) {
                    // Linked to the orderable-quantity line, not to the switch, so the quantity
                    // row always sits below that line.
                    top.linkTo(orderableQuantityLabel.bottom)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.fillToConstraints
                }
        )

        // row5
        NewOrderLabelText(
            text = stringResource(R.string.order_rate),
            modifier = Modifier
                .constrainAs(orderRateLabel) {
                    top.linkTo(orderRateSelector.top)
                    bottom.linkTo(orderRateSelector.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // Sits in the label column under the order-rate label. Because it is not part of the
        // barrier, its width does not shift the controls. Its code and ask are null until a side
        // is chosen.
        LimitStopLossImage(
            code = buySellCode,
            ask = newBidAsk,
            modifier = Modifier
                .constrainAs(limitStopImage) {
                    top.linkTo(orderRateLabel.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                }
        )
        // Receives newBidAsk, which is null until a side is chosen. Rate buttons, text edits and
        // focus loss are each reported through their own callbacks.
        OrderRateSelector(
            symbolId = currencyPairCode,
            ask = newBidAsk,
            rateText = newRateText,
            onRateButtonClick = onNewRateButtonClick,
            onRateTextChange = onNewRateTextChange,
            onFocusLost = onNewRateTextFocusLost,
            modifier = Modifier
                .constrainAs(orderRateSelector) {
                    top.linkTo(quantitySelector.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.fillToConstraints
                }
        )
        // row6
        NewOrderLabelText(
            text = stringResource(R.string.expiration_date),
            modifier = Modifier
                .constrainAs(expirationDateLabel) {
                    top.linkTo(expirationDateButton.top)
                    bottom.linkTo(expirationDateButton.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // Width is wrapContent with links on both sides, so the button is centred like the unit
        // switch. The stateful overload has already replaced a null code with the preference
        // default.
        ExpirationDateButton(
            selectedExpirationCode = expirationCode,
            onClick = onExpirationDateClick,
            modifier = Modifier
                .constrainAs(expirationDateButton) {
                    top.linkTo(orderRateSelector.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )

        // Coloured band behind the new-order rows. It spans vertically from the top of the
        // buy/sell label to the bottom of the expiration label. BUY picks the ask fill, SELL picks
        // the bid fill, and with no side chosen the band adds no background.
        Spacer(modifier = Modifier
            .constrainAs(buySellBackground) {
                top.linkTo(buySellLabel.top)
                end.linkTo(buySellLabel.start)
                bottom.linkTo(expirationDateLabel.bottom)
                start.linkTo(expirationDateLabel.end)
                width = Dimension.fillToConstraints
                height = Dimension.fillToConstraints
            }
            .then(
                when(buySellCode) {
                    BuySellCode.BUY -> Modifier.background(semanticButtonFillAskButton)
                    BuySellCode.SELL -> Modifier.background(semanticButtonFillBidButton)
                    null -> Modifier
                }
            )
        )
        // One-pixel rule below the new-order expiration button. It separates the new order from
        // the settlement order and anchors the settlement section below it.
        HorizontalDivider(
            thickness = 1.dp,
            color = semanticFormEnabledOutline,
            modifier = Modifier
                .constrainAs(settlementOrderUpperDivider) {
                    top.linkTo(expirationDateButton.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.fillToConstraints
                }
        )

        // Section heading for the settlement rows. The heading is not in the barrier list, so its
        // width does not move the controls.
        NewOrderLabelText(
            text = stringResource(R.string.settlement_order),
            modifier = Modifier
                .constrainAs(settlementOrderLabel) {
                    top.linkTo(settlementOrderUpperDivider.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // row7
        Text(
            text = stringResource(R.string.buy_sell),
            modifier = Modifier
                .constrainAs(settlementBuySellLabel) {
                    top.linkTo(settlementOrderLabel.bottom)
                    end.linkTo(verticalBarrier, outerHorizontalMargin)
                    width = Dimension.wrapContent
                },
            color = semanticTextDefault,
            style = MaterialTheme.typography.labelMedium
        )
        // The settlement side is shown as buySellCode.reverse(). With no side chosen it receives
        // null.
        BuySellText(
            code = buySellCode?.reverse(),
            modifier = Modifier
                .constrainAs(settlementBuySell) {
                    top.linkTo(settlementOrderLabel.bottom)
                    end.linkTo(parent.end, horizontalMargin)
                },
        )
        // row8
        FxCheckBox(
            checked = limitChecked,
            onCheckedChange = onLimitCheckedChange,
            text = stringResource(R.string.limit),
            modifier = Modifier
                .constrainAs(settlementLimitCheckBox) {
                    top.linkTo(settlementBuySellLabel.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                },
            enabled = buySellCode != null
        )
        // Enabled only while the limit checkbox is checked. The stateful overload passes a null
        // estimated profit or loss while the box is unchecked.
        OrderRateSelectorWithEstimatedPl(
            symbolId = currencyPairCode,
            ask = limitBidAsk,
            estimatedPl = limitEstimatedPl,
            rateText = limitText,
            onRateButtonClick = onLimitButtonClick,
            onRateTextChange = onLimitTextChange,
            onFocusLost = onLimitTextFocusLost,
            modifier = Modifier
                .constrainAs(settlementLimitSelector) {
                    // Anchored under the settlement buy/sell label, as its checkbox is.
                    top.linkTo(settlementBuySellLabel.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.fillToConstraints
                },
            enabled = limitChecked,
        )
        // row9
        FxCheckBox(
            checked = stopLossChecked,
            onCheckedChange = onStopLossCheckedChange,
            text = stringResource(R.string.stop),
            modifier = Modifier
                .constrainAs(settlementStopLossCheckBox) {
                    // Same anchor as the execution condition button beside it, so both start at
                    // the same height.
                    top.linkTo(settlementLimitSelector.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                },
            enabled = buySellCode != null
        )
        // The selector offers STOP and TRAIL only. A null code displays
        // DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION here, while the section below switches
        // on the raw, possibly null, value.
        ExecutionConditionButton(
            selectedCode = executionConditionCode ?: TrChartOrderUiState.DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION,
            executionConditionCodeList = listOf(ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL),
            onClick = onStopLossExecutionConditionClick,
            modifier = Modifier
                .constrainAs(settlementStopSelector) {
                    top.linkTo(settlementLimitSelector.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                },
            enabled = stopLossChecked
        )

        // row10
        val stopLossSectionModifier = Modifier
            .constrainAs(settlementStopSection) {
                top.linkTo(settlementStopSelector.bottom, verticalMargin)
                start.linkTo(verticalBarrier, outerHorizontalMargin)
                end.linkTo(parent.end, horizontalMargin)
                width = Dimension.fillToConstraints
            }

        // Chooses the body of the stop section from the raw execution condition code. STOP shows a
        // rate selector, TRAIL shows a pips selector, and anything else, null included, leaves an
        // empty spacer.
        when (executionConditionCode) {
            ExecutionConditionCode.STOP -> {
                // The stop rate selector receives limitBidAsk?.switch_(), so it is null while no
                // side is chosen. It is enabled only while the stop checkbox is checked.
                OrderRateSelectorWithEstimatedPl(
                    symbolId = currencyPairCode,
                    ask = limitBidAsk?.switch_(),
                    estimatedPl = stopLossEstimatedPl,
                    rateText = stopLossText,
                    onRateButtonClick = onStopLossButtonClick,
                    onRateTextChange = onStopLossTextChange,
                    onFocusLost = onStopLossTextFocusLost,
                    modifier = stopLossSectionModifier,
                    enabled = stopLossChecked
                )
            }
            ExecutionConditionCode.TRAIL -> {
                // The currency name comes from symbol(currencyPairCode)?.name2?.getLocalized().
                // When any step of that chain is null, orEmpty() turns the name into an empty
                // string. The typed pips text is shown with the localized pips suffix through
                // UnitSuffixVisualTransformation. The stateful overload always passes a null pl.
                TrailSelectorWithEstimatedPl(
                    pl = trailEstimatedPl,
                    currencyName = symbol(currencyPairCode)?.name2?.getLocalized().orEmpty(),
                    pipsText = trailText,
                    onTrailButtonClick = onTrailButtonClick,
                    onPipsTextChange = onTrailTextChange,
                    onFocusLost = onTrailTextFocusLost,
                    modifier = stopLossSectionModifier,
                    enabled = stopLossChecked,
                    visualTransformation = UnitSuffixVisualTransformation(stringResource(R.string.pips))
                )
            }
            else -> {
                // An empty spacer still carries the shared constraints, so the settlement
                // expiration row keeps a valid anchor.
                Spacer(modifier = stopLossSectionModifier)
            }
        }

        // row11
        NewOrderLabelText(
            text = stringResource(R.string.expiration_date),
            modifier = Modifier
                .constrainAs(settlementOrderExpirationDateLabel) {
                    top.linkTo(settlementOrderExpirationDateButton.top)
                    bottom.linkTo(settlementOrderExpirationDateButton.bottom)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // A null settlement expiration shows the preference default. The button is enabled while
        // either settlement checkbox is checked. For example, with both boxes unchecked it still
        // shows a value but cannot be changed.
        ExpirationDateButton(
            selectedExpirationCode = settlementExpirationCode ?: App.preferences.defaultExpiration,
            onClick = onSettlementExpirationCodeClick,
            modifier = Modifier
                .constrainAs(settlementOrderExpirationDateButton) {
                    // Follows whichever body the stop section rendered, so switching between STOP
                    // and TRAIL can move this row.
                    top.linkTo(settlementStopSection.bottom, verticalMargin)
                    start.linkTo(verticalBarrier, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                },
            enabled = limitChecked || stopLossChecked
        )

        // Band behind the settlement rows, from the settlement heading down to the settlement
        // expiration label. Its colour uses the same BUY and SELL mapping as the new-order band,
        // applied to buySellCode.reverse(). A null code adds no background.
        Spacer(modifier = Modifier
            .constrainAs(settlementOrderBackground) {
                top.linkTo(settlementOrderLabel.top)
                end.linkTo(settlementOrderLabel.start)
                bottom.linkTo(settlementOrderExpirationDateLabel.bottom)
                start.linkTo(settlementOrderExpirationDateLabel.end)
                width = Dimension.fillToConstraints
                height = Dimension.fillToConstraints
            }
            .then(
                when (buySellCode?.reverse()) {
                    BuySellCode.BUY -> Modifier.background(semanticButtonFillAskButton)
                    BuySellCode.SELL -> Modifier.background(semanticButtonFillBidButton)
                    null -> Modifier
                }
            )
        )
        // row12
        Image(
            painter = painterResource(R.drawable.exclamation),
            contentDescription = null,
            modifier = Modifier
                .size(12.dp)
                .constrainAs(exclamationImage) {
                    top.linkTo(settlementOrderExpirationDateButton.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                }
                .alpha(if (buySellCode == null) 1f else 0f),
            colorFilter = ColorFilter.tint(semanticTextInfoColor),
        )
        // Uses the same alpha rule as the icon. It is centred vertically on the icon, starts 4dp
        // after it, and ends at the right margin.
        Text(
            text = stringResource(R.string.order_chart_order_note),
            modifier = Modifier
                .constrainAs(orderChartOrderNoteMessage) {
                    top.linkTo(exclamationImage.top)
                    centerVerticallyTo(exclamationImage)
                    start.linkTo(exclamationImage.end, outerHorizontalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                    width = Dimension.wrapContent
                }
                .alpha(if (buySellCode == null) 1f else 0f),
            color = semanticTextInfoColor,
            style = MaterialTheme.typography.labelSmall
        )
        // row13
        FxCheckBox(
            checked = skipConfirmationChecked,
            onCheckedChange = onSkipConfirmationCheckedChange,
            text = stringResource(R.string.order_chart_skip_confirmation),
            modifier = Modifier
                .constrainAs(orderChartSkipConfirmationCheckBox) {
                    top.linkTo(exclamationImage.bottom, verticalMargin)
                    start.linkTo(parent.start, horizontalMargin)
                    width = Dimension.wrapContent
                }
        )
        // The label switches with the skip checkbox, between the direct-order text and the
        // confirmation text. The button is disabled until a side is chosen, so the stateful click
        // handler only runs once a buy or sell side is chosen.
        SecondaryThinButton(
            text = stringResource(
                if (skipConfirmationChecked) R.string.order
                else R.string.order_confirmation
            ),
            onClick = onOrderConfirmationButtonClick,
            modifier = Modifier
                .constrainAs(orderChartOrderButton) {
                    // Right-aligned as the last row, and therefore the bottom of the scrollable
                    // content.
                    top.linkTo(orderChartSkipConfirmationCheckBox.bottom, verticalMargin)
                    end.linkTo(parent.end, horizontalMargin)
                },
            enabled = buySellCode != null
        )
    }

}

/**
 * Shared row label style: default text colour, start-aligned, labelMedium. The caller's modifier
 * carries the constraints, so every label placed with it is positioned only by the caller.
 */
@Composable
fun NewOrderLabelText(
    text: String,
    modifier: Modifier = Modifier
) {
    Text(
        text = text,
        modifier = modifier,
        color = semanticTextDefault,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.labelMedium
    )
}

/**
 * Design-time preview in the dark scheme with fixed values and no-op callbacks. With buySellCode
 * BUY, the note and icon are transparent, the order button is enabled, and the settlement side
 * shows the reverse of BUY. executionConditionCode TRAIL renders the pips selector, which is
 * disabled because stopLossChecked is false. limitEstimatedPl is passed directly, so it shows even
 * though limitChecked is false.
 */
@Preview
@Composable
fun NewOrderScreenPreview() {
    // The preview is wrapped in AppTheme, so the semantic colours used by the layout resolve in
    // the dark scheme.
    AppTheme(ColorScheme.DARK_SCHEME) {
        NewOrderScreen(
            currencyPairCode = 15,
            newBidAsk = BidAsk.ASK,
            limitBidAsk = BidAsk.ASK,
            tradingPower = 3000000.0,
            onCloseClick = {},
            buySellCode = BuySellCode.BUY,
            onBuySellClick = {},
            orderUnitKbnCode = OrderUnitKbnCode.TRADE_UNIT_10000,
            onOrderUnitKbnClick = {},
            orderableQuantity = 300000,
            quantityText = "3",
            onQuantityMinusClick = {},
            onQuantityPlusClick = {},
            onQuantityChange = {},
            onQuantityTextChange = {},
            onQuantityTextFocusLost = {},
            newRateText = "",
            onNewRateButtonClick = {},
            onNewRateTextChange = {},
            onNewRateTextFocusLost = {},
            expirationCode = ExpirationCode.DAY,
            onExpirationDateClick = {},
            limitChecked = false,
            onLimitCheckedChange = {},
            limitEstimatedPl = 211038.0,
            limitText = "159.330",
            onLimitButtonClick = {},
            onLimitTextChange = {},
            onLimitTextFocusLost = {},
            stopLossChecked = false,
            onStopLossCheckedChange = {},
            executionConditionCode = ExecutionConditionCode.TRAIL,
            onStopLossExecutionConditionClick = {},
            stopLossEstimatedPl = 211038.0,
            stopLossText = "159.330",
            onStopLossButtonClick = {},
            onStopLossTextChange = {},
            onStopLossTextFocusLost = {},
            trailEstimatedPl = 123638,
            trailText = "10",
            onTrailButtonClick = {},
            onTrailTextChange = {},
            onTrailTextFocusLost = {},
            settlementExpirationCode = ExpirationCode.GTC,
            onSettlementExpirationCodeClick = {},
            skipConfirmationChecked = false,
            onSkipConfirmationCheckedChange = {},
            onOrderConfirmationButtonClick = {},
            modifier = Modifier
                .background(color = semanticBackgroundInfoDefault)
        )
    }
}
