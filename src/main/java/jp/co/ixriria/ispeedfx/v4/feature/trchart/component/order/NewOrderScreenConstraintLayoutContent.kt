/*
 * Builds a new-order form inside a ConstraintLayout. It has a header row, a block for the new
 * position (side, unit switch, quantity, rate, expiration) and a settlement block for limit and
 * stop-loss exit orders, ending with a skip-confirmation checkbox and the order button. Each row
 * pairs a label pinned to the parent start with a content control whose start is tied to one
 * shared end barrier, so all controls line up after the widest label. Every control's top links to
 * the bottom of the control above it, forming one vertical chain, and each label aligns to its
 * control's baseline. No state is kept here: values come in as parameters and every interaction is
 * forwarded through callbacks, while the chosen buy/sell side drives the colored side bars,
 * enabling and the note's visibility.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExecutionConditionButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ExpirationDateButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.QuantitySwitchButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.SecondaryThinButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillAskButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillBidButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticIconButtonFillTransparentDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextInfoColor
import jp.co.ixriria.ispeedfx.v4.ui.common.BuySellSelector
import jp.co.ixriria.ispeedfx.v4.ui.common.BuySellText
import jp.co.ixriria.ispeedfx.v4.ui.common.CardWithText
import jp.co.ixriria.ispeedfx.v4.ui.common.FxCheckBox
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData
import jp.co.ixriria.ispeedfx.v4.ui.common.LimitStopLossImage
import jp.co.ixriria.ispeedfx.v4.ui.common.OrderRateSelector
import jp.co.ixriria.ispeedfx.v4.ui.common.OrderRateSelectorWithEstimatedPl
import jp.co.ixriria.ispeedfx.v4.ui.common.QuantitySelector
import jp.co.ixriria.ispeedfx.v4.ui.common.TrailSelectorWithEstimatedPl
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType

/**
 * Declared as an extension on ConstraintLayoutScope, so it can only run inside a ConstraintLayout
 * body, where its refs and barrier are created. Most parameters come as a value plus its change
 * callback. A null buySellCode means no side is chosen yet: the limit and stop checkboxes and the
 * order button are disabled and the note is shown. horizontalPadding is the outer inset,
 * verticalPadding the gap between rows, and barrierMargin the gap after the label barrier.
 */
@Composable
internal fun ConstraintLayoutScope.NewOrderScreenConstraintLayoutContent(
    currencyPairCode: Int,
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
    newBidAsk: BidAsk?,
    newRateText: String,
    onNewRateButtonClick: (RateButtonType) -> Unit,
    onNewRateTextChange: (String) -> Unit,
    onNewRateTextFocusLost: () -> Unit,
    expirationCode: ExpirationCode,
    onExpirationDateClick: (ExpirationCode) -> Unit,
    limitChecked: Boolean,
    onLimitCheckedChange: (Boolean) -> Unit,
    limitBidAsk: BidAsk?,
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
    horizontalPadding: Dp,
    tradingPower: Double,
    onCloseClick: () -> Unit,
    verticalPadding: Dp,
    barrierMargin: Dp,
) {
    // createRefs() destructures into at most sixteen references, so the layout's refs are split
    // into two groups of fifteen, this one covering the header and the new-position block.
    val (
        topRow,
        leftBuySell,
        leftBuySellContent,
        leftUnitSwitch,
        leftOrderableQuantity,
        leftUnitSwitchContent,
        leftQuantity,
        leftQuantityContent,
        leftOrderRate,
        leftOrderRateImage,
        leftOrderRateContent,
        leftExpirationDate,
        leftExpirationDateContent,
        leftDivider,
        bottomDivider,
    ) = createRefs()
    // Second group of refs, covering the settlement block down to the order button.
    val (
        settlementDivider,
        settlementOrderTitle,
        settlementBuySell,
        settlementBuySellContent,
        settlementLimit,
        settlementLimitContent,
        settlementStop,
        settlementExecutionCondition,
        settlementExecutionConditionContent,
        settlementExpiration,
        settlementExpirationContent,
        settlementOrderNoteIcon,
        settlementOrderNote,
        settlementSkipConfirmation,
        settlementOrderConfirmation,
    ) = createRefs()
    // The barrier sits at the end of whichever listed element is widest. Each content control
    // starts at it plus barrierMargin, so a long label or a wide limit or stop checkbox pushes
    // every control to the right. settlementBuySell is constrained to this barrier rather than
    // listed in it. The orderable-quantity text and the settlement title are also not listed, so
    // their width never moves the barrier.
    val endBarrier = createEndBarrier(
        leftBuySell,
        leftUnitSwitch,
        leftQuantity,
        leftOrderRate,
        leftExpirationDate,
        settlementLimit,
        settlementStop,
        settlementExpiration,
    )

    // Header row pinned to the parent's top and end. Because the card gets weight 1f, it takes
    // whatever width the title and close button leave.
    Row(
        Modifier.constrainAs(topRow) {
            top.linkTo(parent.top)
            end.linkTo(parent.end)
            width = Dimension.fillToConstraints
        },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.new_order),
            Modifier.padding(start = horizontalPadding),
            color = semanticTextDefault,
            style = MaterialTheme.typography.labelLarge,
        )
        // Shows tradingPower formatted through the comma extension with the yen unit label, in a
        // single label/value pair.
        CardWithText(
            listOf(
                LabelValueData(stringResource(R.string.usable_margin_colon), tradingPower.comma, unit = stringResource(R.string.yen))
            ),
            Modifier.weight(1f),
            MaterialTheme.typography.labelMedium,
        )
        // Close button forwards straight to onCloseClick; the 16dp icon sits inside the
        // IconButton's own touch area.
        IconButton(onCloseClick) {
            Icon(
                painterResource(R.drawable.close),
                contentDescription = null,
                Modifier.size(16.dp),
                tint = semanticIconButtonFillTransparentDefault,
            )
        }
    }
    // Labels have no top constraint. Their vertical position comes only from the baseline link to
    // their control, so moving a control moves its label with it.
    NewOrderLabelText(
        stringResource(R.string.buy_sell),
        Modifier.constrainAs(leftBuySell) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(leftBuySellContent.baseline)
        },
    )
    // First content control in the vertical chain, placed verticalPadding below the header row and
    // stretched from the barrier to the end inset.
    BuySellSelector(
        buySellCode,
        onBuySellClick,
        Modifier.constrainAs(leftBuySellContent) {
            top.linkTo(topRow.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
    )
    NewOrderLabelText(
        stringResource(R.string.unit_switch),
        Modifier.constrainAs(leftUnitSwitch) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(leftUnitSwitchContent.baseline)
        },
    )
    // The trailing true is passed positionally to QuantitySwitchButton, after the modifier.
    QuantitySwitchButton(
        orderUnitKbnCode,
        onOrderUnitKbnClick,
        Modifier.constrainAs(leftUnitSwitchContent) {
            top.linkTo(leftBuySellContent.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
        true,
    )
    // Orderable quantity is formatted into the string resource as an argument. It starts at the
    // parent inset instead of the barrier, so it can run under the control column.
    Text(
        stringResource(R.string.orderable_quantity_colon, orderableQuantity),
        Modifier.constrainAs(leftOrderableQuantity) {
            top.linkTo(leftUnitSwitchContent.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
        },
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelSmall,
    )
    NewOrderLabelText(
        stringResource(R.string.quantity),
        Modifier.constrainAs(leftQuantity) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(leftQuantityContent.baseline)
        },
    )
    // Top links to the orderable-quantity text with no margin, so the quantity selector sits
    // directly under that text rather than a full row gap below.
    QuantitySelector(
        quantityText,
        onQuantityMinusClick,
        onQuantityPlusClick,
        onQuantityChange,
        onQuantityTextChange,
        onQuantityTextFocusLost,
        Modifier.constrainAs(leftQuantityContent) {
            top.linkTo(leftOrderableQuantity.bottom)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
    )
    NewOrderLabelText(
        stringResource(R.string.order_rate),
        Modifier.constrainAs(leftOrderRate) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(leftOrderRateContent.baseline)
        },
    )
    // Icon placed horizontalPadding after the order-rate label's end and centered on it by linking
    // both top and bottom. It receives the side and the current new-order bid/ask.
    LimitStopLossImage(buySellCode, newBidAsk,
        Modifier.constrainAs(leftOrderRateImage) {
            start.linkTo(leftOrderRate.end, margin = horizontalPadding)
            top.linkTo(leftOrderRate.top)
            bottom.linkTo(leftOrderRate.bottom)
        },
    )
    // Rate input for the new order, fed the same newBidAsk as the icon beside its label. Its
    // bottom anchors the expiration row below it.
    OrderRateSelector(
        currencyPairCode,
        newBidAsk,
        newRateText,
        onNewRateButtonClick,
        onNewRateTextChange,
        onNewRateTextFocusLost,
        Modifier.constrainAs(leftOrderRateContent) {
            top.linkTo(leftQuantityContent.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
    )
    // Expiration label for the new order; it is both in the barrier and the lower end of the left
    // side bar.
    NewOrderLabelText(
        stringResource(R.string.expiration_date),
        Modifier.constrainAs(leftExpirationDate) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(leftExpirationDateContent.baseline)
        },
    )
    ExpirationDateButton(
        expirationCode,
        onExpirationDateClick,
        Modifier.constrainAs(leftExpirationDateContent) {
            top.linkTo(leftOrderRateContent.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
    )
    // A 1dp vertical bar at the parent's start edge, stretched from the top of the buy/sell label
    // to the bottom of the expiration label. SELL paints it with the ask fill and BUY with the bid
    // fill; with no side, the plain Modifier adds no background, so nothing is drawn.
    Spacer(
        Modifier
            .constrainAs(leftDivider) {
                top.linkTo(leftBuySell.top)
                bottom.linkTo(leftExpirationDate.bottom)
                start.linkTo(parent.start)
                height = Dimension.fillToConstraints
                width = Dimension.value(1.dp)
            }
            .then(buySellCode?.run {
                when (this) {
                    BuySellCode.SELL -> Modifier.background(semanticButtonFillAskButton)
                    BuySellCode.BUY -> Modifier.background(semanticButtonFillBidButton)
                }
            } ?: Modifier)
    )
    // Separator under the new-order expiration control, starting at the outer inset; the
    // settlement title is placed from its bottom.
    HorizontalDivider(
        Modifier.constrainAs(settlementDivider) {
            top.linkTo(leftExpirationDateContent.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
        },
        thickness = 1.dp,
        color = semanticFormEnabledOutline,
    )
    NewOrderLabelText(
        stringResource(R.string.settlement_order),
        Modifier.constrainAs(settlementOrderTitle) {
            top.linkTo(settlementDivider.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
        },
    )
    // Side caption for the settlement block. Unlike the other labels it uses barrierMargin as its
    // start margin and fills the span up to the barrier.
    Text(
        stringResource(R.string.buy_sell),
        Modifier.constrainAs(settlementBuySell) {
            top.linkTo(settlementOrderTitle.bottom)
            start.linkTo(parent.start, margin = barrierMargin)
            end.linkTo(endBarrier)
            width = Dimension.fillToConstraints
        },
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium,
    )
    // Shows buySellCode.reverse() for the settlement side. A null side stays null through the safe
    // call, so BuySellText receives null before a side is chosen. It is centered vertically on the
    // settlement title row and aligned to the end inset.
    BuySellText(
        buySellCode?.reverse(),
        Modifier.constrainAs(settlementBuySellContent) {
            top.linkTo(settlementOrderTitle.top)
            bottom.linkTo(settlementOrderTitle.bottom)
            end.linkTo(parent.end, margin = horizontalPadding)
        },
    )
    // Limit checkbox wraps its content. horizontalBias 0 keeps it hugging the start of its span,
    // while the end link bounds it. Its width feeds the end barrier, and it stays disabled until a
    // side is chosen.
    FxCheckBox(
        limitChecked,
        stringResource(R.string.limit),
        onLimitCheckedChange,
        Modifier.constrainAs(settlementLimit) {
            top.linkTo(settlementBuySell.bottom, margin = verticalPadding)
            start.linkTo(settlementOrderTitle.start)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.wrapContent
            horizontalBias = 0f
        },
        enabled = buySellCode != null,
    )
    // Limit rate input shares the checkbox's top link, so both start on the same row. It is
    // editable only while limitChecked is true.
    OrderRateSelectorWithEstimatedPl(
        currencyPairCode,
        limitBidAsk,
        limitEstimatedPl,
        limitText,
        onLimitButtonClick,
        onLimitTextChange,
        onLimitTextFocusLost,
        Modifier.constrainAs(settlementLimitContent) {
            top.linkTo(settlementBuySell.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
        enabled = limitChecked,
    )
    // Stop checkbox follows the same wrap-and-bias rule as the limit checkbox, one row below the
    // limit input.
    FxCheckBox(
        stopLossChecked,
        stringResource(R.string.stop),
        onStopLossCheckedChange,
        Modifier.constrainAs(settlementStop) {
            top.linkTo(settlementLimitContent.bottom, margin = verticalPadding)
            start.linkTo(settlementOrderTitle.start)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.wrapContent
            horizontalBias = 0f
        },
        enabled = buySellCode != null,
    )
    // A null executionConditionCode falls back to the default constant. The picker offers only
    // STOP and TRAIL and is enabled only while stop-loss is checked.
    ExecutionConditionButton(
        executionConditionCode ?: TrChartOrderUiState.DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION,
        listOf(ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL),
        onStopLossExecutionConditionClick,
        Modifier.constrainAs(settlementExecutionCondition) {
            top.linkTo(settlementLimitContent.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
        enabled = stopLossChecked,
    )
    // Shared by whichever stop-loss input the execution condition selects
    val stopLossModifier = Modifier.constrainAs(settlementExecutionConditionContent) {
        // Whichever input the when below renders takes this single ref.
        // settlementExpirationContent links its top to that ref, so one composable must always
        // claim it.
        top.linkTo(settlementExecutionCondition.bottom, margin = verticalPadding)
        start.linkTo(endBarrier, margin = barrierMargin)
        end.linkTo(parent.end, margin = horizontalPadding)
        width = Dimension.fillToConstraints
    }
    // Uses the same fallback as the picker, so the shown condition and the rendered input always
    // agree. The else branch places an empty Spacer on the shared modifier so the expiration row
    // still has an anchor.
    when (executionConditionCode ?: TrChartOrderUiState.DEFAULT_SETTLEMENT_STOP_LOSS_EXECUTION_CONDITION) {
        ExecutionConditionCode.STOP -> {
            // Stop-loss rate input reuses limitBidAsk after switch_() rather than a separate
            // quote; a null limitBidAsk stays null. Its estimated P/L and text are the stop-loss
            // values.
            OrderRateSelectorWithEstimatedPl(
                currencyPairCode,
                limitBidAsk?.switch_(),
                stopLossEstimatedPl,
                stopLossText,
                onStopLossButtonClick,
                onStopLossTextChange,
                onStopLossTextFocusLost,
                stopLossModifier,
                enabled = stopLossChecked,
            )
        }
        ExecutionConditionCode.TRAIL -> {
            // Trail input gets the currency label from symbol(currencyPairCode)?.name2?.localized,
            // and an empty string if any step is null. Its text field shows a pips suffix through
            // the visual transformation, so the suffix is displayed without being part of
            // trailText.
            TrailSelectorWithEstimatedPl(
                trailEstimatedPl,
                symbol(currencyPairCode)?.name2?.localized ?: "",
                trailText,
                onTrailButtonClick,
                onTrailTextChange,
                onTrailTextFocusLost,
                stopLossModifier,
                stopLossChecked,
                UnitSuffixVisualTransformation(stringResource(R.string.pips)),
            )
        }
        else -> Spacer(stopLossModifier)
    }
    // Settlement expiration label; it is listed in the end barrier and marks the bottom of the
    // right-hand side bar.
    NewOrderLabelText(
        stringResource(R.string.expiration_date),
        Modifier.constrainAs(settlementExpiration) {
            start.linkTo(parent.start, margin = horizontalPadding)
            baseline.linkTo(settlementExpirationContent.baseline)
        },
    )
    // A null settlementExpirationCode falls back to App.preferences.defaultExpiration. It is
    // enabled when either the limit or the stop-loss is checked, since an expiration only matters
    // once some settlement order exists.
    ExpirationDateButton(
        settlementExpirationCode ?: App.preferences.defaultExpiration,
        onSettlementExpirationCodeClick,
        Modifier.constrainAs(settlementExpirationContent) {
            top.linkTo(settlementExecutionConditionContent.bottom, margin = verticalPadding)
            start.linkTo(endBarrier, margin = barrierMargin)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
        enabled = limitChecked || stopLossChecked,
    )
    // A 1dp bar on the parent's end edge, from the settlement title's top to the settlement
    // expiration label's bottom. It is colored by the reversed side using the same
    // SELL/BUY-to-fill mapping as the left bar, and draws nothing while no side is chosen.
    Spacer(
        Modifier
            .constrainAs(bottomDivider) {
                top.linkTo(settlementOrderTitle.top)
                bottom.linkTo(settlementExpiration.bottom)
                end.linkTo(parent.end)
                height = Dimension.fillToConstraints
                width = Dimension.value(1.dp)
            }
            .then(buySellCode?.reverse()?.run {
                when (this) {
                    BuySellCode.SELL -> Modifier.background(semanticButtonFillAskButton)
                    BuySellCode.BUY -> Modifier.background(semanticButtonFillBidButton)
                }
            } ?: Modifier)
    )
    // Note icon is faded with alpha instead of being removed. It keeps its space either way, so
    // the skip-confirmation checkbox and button below never shift when a side is picked. It is
    // fully visible only while buySellCode is null.
    Image(
        painterResource(R.drawable.exclamation),
        null,
        Modifier
            .size(12.dp)
            .constrainAs(settlementOrderNoteIcon) {
                top.linkTo(settlementExpirationContent.bottom, margin = verticalPadding)
                start.linkTo(parent.start, margin = horizontalPadding)
            }
            .alpha(if (buySellCode == null) 1f else 0f),
        colorFilter = ColorFilter.tint(semanticTextInfoColor),
    )
    // Note text hangs off the icon's top and end and shares the icon's alpha rule, so both appear
    // and vanish together.
    Text(
        stringResource(R.string.order_chart_order_note),
        Modifier
            .constrainAs(settlementOrderNote) {
                top.linkTo(settlementOrderNoteIcon.top)
                start.linkTo(settlementOrderNoteIcon.end, margin = barrierMargin)
                end.linkTo(parent.end, margin = horizontalPadding)
                width = Dimension.fillToConstraints
            }
            .alpha(if (buySellCode == null) 1f else 0f),
        color = semanticTextInfoColor,
        style = MaterialTheme.typography.labelSmall,
    )
    // Skip-confirmation checkbox spans the full inset width below the note icon and is enabled
    // regardless of the side.
    FxCheckBox(
        skipConfirmationChecked,
        stringResource(R.string.order_chart_skip_confirmation),
        onSkipConfirmationCheckedChange,
        Modifier.constrainAs(settlementSkipConfirmation) {
            top.linkTo(settlementOrderNoteIcon.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
            end.linkTo(parent.end, margin = horizontalPadding)
            width = Dimension.fillToConstraints
        },
    )
    // The label reads order when skip confirmation is checked and order confirmation otherwise.
    // The same onOrderConfirmationButtonClick runs in both cases, and the button stays disabled
    // until a side is chosen.
    SecondaryThinButton(
        stringResource(if (skipConfirmationChecked) R.string.order else R.string.order_confirmation),
        onOrderConfirmationButtonClick,
        Modifier.constrainAs(settlementOrderConfirmation) {
            top.linkTo(settlementSkipConfirmation.bottom, margin = verticalPadding)
            start.linkTo(parent.start, margin = horizontalPadding)
            end.linkTo(parent.end, margin = horizontalPadding)
        },
        enabled = buySellCode != null,
    )
}
