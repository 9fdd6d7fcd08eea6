/*
 * Compose building blocks for an order form: a sell/buy toggle, side icons, a limit/stop badge,
 * steppers for quantity, rate and trail width with rows of shortcut chips, and profit-and-loss
 * texts. None of these composables keeps its own state. Values arrive as text or codes, and each
 * tap or edit goes back to the caller through a callback, often as a BuySellCode, RateButtonType
 * or TrailButtonType. The caller updates its state and passes the new values back in. The two
 * WithEstimatedPl variants put a label row above the plain rate and trail selectors. Throughout,
 * sell is drawn with bid colours and buy with ask colours.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.OrderLogic
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType
import jp.co.ixriria.ispeedfx.v4.feature.trchart.PlusMinusButton
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TextChip
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ThinButton
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import jp.co.ixriria.ispeedfx.v4.theme.primitiveGrayscaleGrayscale300
import jp.co.ixriria.ispeedfx.v4.theme.semanticBackgroundBase
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillAskButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillBidButton
import jp.co.ixriria.ispeedfx.v4.theme.semanticButtonFillFunction
import jp.co.ixriria.ispeedfx.v4.theme.semanticFormEnabledOutline
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextAsk
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextBid
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextDefault

/**
 * QuantitySelector shows one chip per entry, in this order. Each label comes from the
 * percent_comma_d resource, and the raw Int goes to onQuantityChange without any change.
 */
val PRESET_QUANTITY = listOf(1, 3, 5, 10)
/**
 * TrailSelector's chip labels and values come from TrailButtonType.getPresetButtons(), not from
 * this list. This list's lastIndex (3) only decides which chip has no spacer after it.
 */
val PRESET_TRAIL = listOf(10.0, 30.0, 50.0, 100.0)

/**
 * Two equal-width buttons, sell on the left and buy on the right. The selected side is filled with
 * its side colour, uses default text and has no border. The other side keeps the base background,
 * an outline and side-coloured text. When code is null, both buttons are drawn unselected.
 */
@Composable
fun BuySellSelector(
  code: BuySellCode?,
  onClick: (BuySellCode) -> Unit,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
    // Tapping a button reports its side even if that side is already selected, so the caller must
    // handle a repeat selection.
    ThinButton(
      stringResource(R.string.sell),
      onClick = { onClick(BuySellCode.SELL) },
      modifier = Modifier.weight(1f),
      textColor = if (code == BuySellCode.SELL) {
        semanticTextDefault
      } else {
        semanticTextBid
      },
      containerColor = if (code == BuySellCode.SELL) {
        semanticButtonFillBidButton
      } else {
        semanticBackgroundBase
      },
      style = MaterialTheme.typography.bodyMedium,
      border = if (code == BuySellCode.SELL) {
        null
      } else {
        BorderStroke(1.dp, semanticFormEnabledOutline)
      },
    )
    ThinButton(
      stringResource(R.string.buy),
      onClick = { onClick(BuySellCode.BUY) },
      modifier = Modifier.weight(1f),
      textColor = if (code == BuySellCode.BUY) {
        semanticTextDefault
      } else {
        semanticTextAsk
      },
      containerColor = if (code == BuySellCode.BUY) {
        semanticButtonFillAskButton
      } else {
        semanticBackgroundBase
      },
      style = MaterialTheme.typography.bodyMedium,
      border = if (code == BuySellCode.BUY) {
        null
      } else {
        BorderStroke(1.dp, semanticFormEnabledOutline)
      },
    )
  }
}

@Composable
fun BuySellImage(buySellCode: BuySellCode, modifier: Modifier = Modifier) {
  // The when has no else branch, so a new BuySellCode value will not compile until it gets a
  // drawable here.
  Image(
    painterResource(
      id = when (buySellCode) {
        BuySellCode.BUY -> R.drawable.rate_buy
        BuySellCode.SELL -> R.drawable.rate_sell
      },
    ),
    contentDescription = null,
    modifier = modifier,
  )
}

/**
 * Draws a small rounded badge. A null code shows a grey minus icon. For BUY and SELL the badge is
 * filled with that side's colour, and the label comes from OrderLogic.getNewLimitOrStopLoss(code,
 * ask).
 */
@Composable
fun LimitStopLossImage(code: BuySellCode?, ask: BidAsk?, modifier: Modifier = Modifier) {
  when (code) {
    null -> Box(
      modifier = modifier
          .clip(RoundedCornerShape(4.dp))
          .background(primitiveGrayscaleGrayscale300),
    ) {
      Image(painterResource(R.drawable.icon_minus), contentDescription = null, modifier = Modifier.padding(horizontal = 2.dp))
    }

    BuySellCode.BUY -> Box(
      modifier = modifier
          .clip(RoundedCornerShape(4.dp))
          .background(semanticButtonFillAskButton),
    ) {
      Text(
        stringResource(
          if (ask?.let { OrderLogic.getNewLimitOrStopLoss(code, it) } == ExecutionConditionCode.LIMIT) {
            R.string.limit
          } else {
            R.string.stop
          },
        ),
        modifier = Modifier.padding(2.dp),
        color = semanticTextDefault,
        style = MaterialTheme.typography.bodySmall,
      )
    }

    BuySellCode.SELL -> Box(
      modifier = modifier
          .clip(RoundedCornerShape(4.dp))
          .background(semanticButtonFillBidButton),
    ) {
      Text(
        stringResource(
          if (ask?.let { OrderLogic.getNewLimitOrStopLoss(code, it) } == ExecutionConditionCode.STOP) {
            R.string.stop
          } else {
            R.string.limit
          },
        ),
        modifier = Modifier.padding(2.dp),
        color = semanticTextDefault,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}

/**
 * The quantity text is owned by the caller. Typing goes to onQuantityTextChange, and
 * onQuantityTextFocusLost is passed to the stepper's focus-loss slot. The + and − buttons call
 * onPlusClick and onMinusClick. Preset chips skip the text and call onQuantityChange directly. The
 * enabled flag applies to both the stepper and the chips.
 */
@Composable
fun QuantitySelector(
  quantityText: String,
  onMinusClick: () -> Unit,
  onPlusClick: () -> Unit,
  onQuantityChange: (Int) -> Unit,
  onQuantityTextChange: (String) -> Unit,
  onQuantityTextFocusLost: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // PlusMinusButton takes its arguments by position, with the plus handler before the minus
    // handler. Swapping them here would reverse the buttons.
    PlusMinusButton(
      quantityText,
      onPlusClick,
      onMinusClick,
      onQuantityTextChange,
      onQuantityTextFocusLost,
      modifier = Modifier,
      enabled = enabled,
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      // Each chip has weight 1f, so the four presets share the row width equally. A 4.dp spacer
      // goes between chips, giving three spacers with none after the last chip.
      PRESET_QUANTITY.forEachIndexed { index, quantity ->
        TextChip(
          stringResource(R.string.percent_comma_d, quantity),
          onClick = {
            onQuantityChange(quantity)
          },
          modifier = Modifier.weight(1f),
          enabled = enabled,
          textColor = semanticTextDefault,
          containerColor = semanticButtonFillFunction,
          borderWidth = 1.dp,
          borderColor = semanticFormEnabledOutline,
        )
        if (index != PRESET_QUANTITY.lastIndex) {
          Spacer(Modifier.width(4.dp))
        }
      }
    }
  }
}

/**
 * A rate stepper whose ± buttons send PLUS_ONE_DIGIT and MINUS_ONE_DIGIT. Below it is a chip row:
 * minus one pip, a bid-minus or ask-plus shortcut, and plus one pip. Every tap is reported as a
 * RateButtonType for the caller to apply to the rate.
 */
@Composable
fun OrderRateSelector(
  symbolId: Int,
  ask: BidAsk?,
  rateText: String,
  onRateButtonClick: (RateButtonType) -> Unit,
  onRateTextChange: (String) -> Unit,
  onFocusLost: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The pip label shows the symbol's pipUnit with two more decimals than bookDecimalDigits. For
  // example, 3 book digits and a pipUnit of 0.01 give the pattern "-%.5f", which formats as
  // "-0.01000". format uses the default locale, so the decimal separator follows it. An unknown
  // symbolId gives an empty label, but the chip is still shown and still sends its pip code.
  val minusPip = symbol(symbolId)?.let { symbol ->
    "-%.${symbol.bookDecimalDigits + 2}f".format(symbol.pipUnit)
  } ?: ""
  val plusPip = symbol(symbolId)?.let { symbol ->
    "+%.${symbol.bookDecimalDigits + 2}f".format(symbol.pipUnit)
  } ?: ""

  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    PlusMinusButton(
      rateText,
      { onRateButtonClick(RateButtonType.PLUS_ONE_DIGIT) },
      { onRateButtonClick(RateButtonType.MINUS_ONE_DIGIT) },
      onRateTextChange,
      onFocusLost,
      modifier = Modifier,
      enabled = enabled,
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      TextChip(
        minusPip,
        onClick = { onRateButtonClick(RateButtonType.MINUS_ONE_PIP) },
        modifier = Modifier.weight(1f),
        enabled = enabled,
        textColor = semanticTextDefault,
        containerColor = semanticButtonFillFunction,
        borderWidth = 1.dp,
        borderColor = semanticFormEnabledOutline,
      )
      Spacer(Modifier.width(4.dp))
      // The middle chip depends on ask. BID shows bid_minus and sends BID_MINUS, and ASK shows
      // ask_plus and sends ASK_PLUS. A null ask shows a hyphen, and tapping it does nothing.
      TextChip(
        stringResource(
          when (ask) {
            BidAsk.BID -> R.string.bid_minus
            BidAsk.ASK -> R.string.ask_plus
            null -> R.string.hyphen
          },
        ),
        onClick = {
          when (ask) {
            BidAsk.BID -> onRateButtonClick(RateButtonType.BID_MINUS)
            BidAsk.ASK -> onRateButtonClick(RateButtonType.ASK_PLUS)
            null -> {}
          }
        },
        modifier = Modifier.weight(1f),
        enabled = enabled,
        textColor = semanticTextDefault,
        containerColor = semanticButtonFillFunction,
        borderWidth = 1.dp,
        borderColor = semanticFormEnabledOutline,
      )
      Spacer(Modifier.width(4.dp))
      TextChip(
        plusPip,
        onClick = { onRateButtonClick(RateButtonType.PLUS_ONE_PIP) },
        modifier = Modifier.weight(1f),
        enabled = enabled,
        textColor = semanticTextDefault,
        containerColor = semanticButtonFillFunction,
        borderWidth = 1.dp,
        borderColor = semanticFormEnabledOutline,
      )
    }
  }
}

/**
 * Puts a header row above OrderRateSelector. The row has an order-rate label that takes the spare
 * width, then an estimated P/L caption and the value. All rate inputs and callbacks go unchanged
 * to the inner selector.
 */
@Composable
fun OrderRateSelectorWithEstimatedPl(
  symbolId: Int,
  ask: BidAsk?,
  estimatedPl: Double?,
  rateText: String,
  onRateButtonClick: (RateButtonType) -> Unit,
  onRateTextChange: (String) -> Unit,
  onFocusLost: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(
        stringResource(R.string.order_rate),
        modifier = Modifier.weight(1f),
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium,
      )
      Text(
        stringResource(R.string.estimated_pl_colon),
        modifier = Modifier.padding(start = 4.dp),
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium,
      )
      // Passes a fresh Modifier so the value text keeps its natural width next to the weighted
      // label.
      EstimatedPlText(symbolId, estimatedPl, Modifier)
    }
    // The caller's modifier is applied to the outer Column only.
    OrderRateSelector(symbolId, ask, rateText, onRateButtonClick, onRateTextChange, onFocusLost, Modifier, enabled)
  }
}

/**
 * A trail-width stepper with preset chips. The ± buttons send PLUS_ONE and MINUS_ONE, and each
 * chip sends its own TrailButtonType. The visualTransformation only changes how the pips text is
 * displayed; the text sent to the change callback is not transformed.
 */
@Composable
fun TrailSelector(
  pipsText: String,
  onTrailButtonClick: (TrailButtonType) -> Unit,
  onQuantityTextChange: (String) -> Unit,
  onFocusLost: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  visualTransformation: VisualTransformation = VisualTransformation.None,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    PlusMinusButton(
      pipsText,
      { onTrailButtonClick(TrailButtonType.PLUS_ONE) },
      { onTrailButtonClick(TrailButtonType.MINUS_ONE) },
      onQuantityTextChange,
      onFocusLost,
      modifier = Modifier,
      transformation = visualTransformation,
      enabled = enabled,
    )
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
      TrailButtonType.getPresetButtons().forEachIndexed { index, trailButtonType ->
        TextChip(
          stringResource(R.string.percent1f, trailButtonType.pips),
          onClick = { onTrailButtonClick(trailButtonType) },
          modifier = Modifier.weight(1f),
          enabled = enabled,
          textColor = semanticTextDefault,
          containerColor = semanticButtonFillFunction,
          borderWidth = 1.dp,
          borderColor = semanticFormEnabledOutline,
        )
        // Compares against PRESET_TRAIL, not against the list being iterated. If
        // getPresetButtons() returns a different number of entries than PRESET_TRAIL, the spacers
        // will not match the chips.
        if (index != PRESET_TRAIL.lastIndex) {
          Spacer(Modifier.width(4.dp))
        }
      }
    }
  }
}

/**
 * Puts a header row above TrailSelector. The row has a trail-margin label, an estimated P/L
 * caption and a PlText for pl in currencyName. All other arguments go to TrailSelector in order.
 */
@Composable
fun TrailSelectorWithEstimatedPl(
  pl: Long?,
  currencyName: String,
  pipsText: String,
  onTrailButtonClick: (TrailButtonType) -> Unit,
  onPipsTextChange: (String) -> Unit,
  onFocusLost: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  visualTransformation: VisualTransformation = VisualTransformation.None,
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(
        stringResource(R.string.trail_margin),
        modifier = Modifier.weight(1f),
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium,
      )
      Text(
        stringResource(R.string.estimated_pl_colon),
        modifier = Modifier.padding(start = 4.dp),
        color = semanticTextDefault,
        style = MaterialTheme.typography.labelMedium,
      )
      PlText(pl, currencyName, Modifier)
    }
    // The caller's modifier is applied to the outer Column only.
    // onPipsTextChange fills TrailSelector's onQuantityTextChange slot.
    TrailSelector(pipsText, onTrailButtonClick, onPipsTextChange, onFocusLost, Modifier, enabled, visualTransformation)
  }
}

/**
 * A null code shows a hyphen in getDefaultTextColor(false). BUY uses the ask text colour and SELL
 * the bid text colour, the same pairing as BuySellSelector.
 */
@Composable
fun BuySellText(
  code: BuySellCode?,
  modifier: Modifier = Modifier,
  style: TextStyle = MaterialTheme.typography.bodyMedium,
) {
  Text(
    text = when (code) {
      BuySellCode.BUY -> stringResource(R.string.buy)
      BuySellCode.SELL -> stringResource(R.string.sell)
      null -> stringResource(R.string.hyphen)
    },
    modifier = modifier,
    color = when (code) {
      BuySellCode.BUY -> semanticTextAsk
      BuySellCode.SELL -> semanticTextBid
      null -> getDefaultTextColor(false)
    },
    style = style,
  )
}

/**
 * Both the text and its colour come from ChartStyle and depend only on pl, with currencyName used
 * as the unit. A null pl is passed through to those helpers unchanged.
 */
@Composable
fun PlText(
  pl: Long?,
  currencyName: String,
  modifier: Modifier = Modifier,
  style: TextStyle = MaterialTheme.typography.labelSmall,
) {
  Text(
    text = ChartStyle.getPlTextWithUnits(pl, currencyName),
    modifier = modifier,
    color = ChartStyle.getPlTextColor(pl),
    style = style,
  )
}

/**
 * Reads a Context from LocalContext because OrderLogic.getEstimatedPLString needs one to build the
 * text for this symbol's value. The colour comes separately from
 * ChartStyle.getEstimatedPlTextColor using the same estimatedPl.
 */
@Composable
fun EstimatedPlText(
  symbolId: Int,
  estimatedPl: Double?,
  modifier: Modifier = Modifier,
  style: TextStyle = MaterialTheme.typography.labelSmall,
) {
  val context = LocalContext.current
  Text(
    text = OrderLogic.getEstimatedPLString(context, symbolId, estimatedPl, true),
    modifier = modifier,
    color = ChartStyle.getEstimatedPlTextColor(estimatedPl),
    style = style,
  )
}


@Preview
@Composable
fun OrderComponentPreview() {
  AppTheme {
  }
}
