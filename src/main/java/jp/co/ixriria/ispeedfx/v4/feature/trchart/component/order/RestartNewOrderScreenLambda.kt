/*
 * Holds every argument of one new order screen call as a public val. Invoked as a (Composer, Int)
 * -> Unit, it passes them unchanged to newOrderScreenLambda together with the given composer and
 * int. The object can therefore be stored and called again later with another composer, each call
 * reusing the same captured values. Nothing is recomputed or checked here.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode

// Captures the arguments of the new order screen and forwards them with the composer and change flags.
class RestartNewOrderScreenLambda(
    val currencyPairCode: Int,
    val newBidAsk: BidAsk,
    val limitBidAsk: BidAsk,
    val tradingPower: Double,
    val onCloseClick: () -> Unit,
    val buySellCode: BuySellCode,
    val onBuySellClick: (Any?) -> Unit,
    val orderUnitKbnCode: OrderUnitKbnCode,
    val onOrderUnitKbnClick: (Any?) -> Unit,
    val orderableQuantity: Long,
    val quantityText: String,
    val onQuantityMinusClick: () -> Unit,
    val onQuantityPlusClick: () -> Unit,
    val onQuantityChange: (Any?) -> Unit,
    val onQuantityTextChange: (Any?) -> Unit,
    val onQuantityTextFocusLost: () -> Unit,
    val newRateText: String,
    val onNewRateButtonClick: (Any?) -> Unit,
    val onNewRateTextChange: (Any?) -> Unit,
    val onNewRateTextFocusLost: () -> Unit,
    val expirationCode: ExpirationCode,
    val onExpirationDateClick: (Any?) -> Unit,
    val limitChecked: Boolean,
    val onLimitCheckedChange: (Any?) -> Unit,
    val limitEstimatedPl: Double?,
    val limitText: String,
    val onLimitButtonClick: (Any?) -> Unit,
    val onLimitTextChange: (Any?) -> Unit,
    val onLimitTextFocusLost: () -> Unit,
    val stopLossChecked: Boolean,
    val onStopLossCheckedChange: (Any?) -> Unit,
    val executionConditionCode: ExecutionConditionCode,
    val onStopLossExecutionConditionClick: (Any?) -> Unit,
    val stopLossEstimatedPl: Double?,
    val stopLossText: String,
    val onStopLossButtonClick: (Any?) -> Unit,
    val onStopLossTextChange: (Any?) -> Unit,
    val onStopLossTextFocusLost: () -> Unit,
    val trailEstimatedPl: Long?,
    val trailText: String,
    val onTrailButtonClick: (Any?) -> Unit,
    val onTrailTextChange: (Any?) -> Unit,
    val onTrailTextFocusLost: () -> Unit,
    val settlementExpirationCode: ExpirationCode,
    val onSettlementExpirationCodeClick: (Any?) -> Unit,
    val skipConfirmationChecked: Boolean,
    val onSkipConfirmationCheckedChange: (Any?) -> Unit,
    val onOrderConfirmationButtonClick: () -> Unit,
    val modifier: Modifier?,
    val flags49: Int,
    val flags50: Int,
    val flags51: Int,
    val flags52: Int,
    val flags53: Int,
    val flags54: Int,
    val flags55: Int
) : (Composer, Int) -> Unit {
    // Captured values are fixed at construction, and only p1 and p2 vary between calls. Nullable
    // inputs, such as modifier and the three EstimatedPl values, reach the callee as given, with
    // no default applied here. The (Any?) -> Unit callbacks are forwarded without any narrowing of
    // their argument type.
    override fun invoke(p1: Composer, p2: Int) {
        // Arguments are positional and must follow newOrderScreenLambda's parameter order exactly:
        // flags49 to flags55 come after modifier, and the composer and int come last. Many
        // neighbours share a type, such as the (Any?) -> Unit callbacks, the text Strings and the
        // seven Int flags. Swapping two of them still compiles but wires a handler or flag to the
        // wrong parameter. Adding a parameter means adding a field and inserting it at the
        // matching position.
        newOrderScreenLambda(
            currencyPairCode, newBidAsk, limitBidAsk, tradingPower, onCloseClick, buySellCode, onBuySellClick,
            orderUnitKbnCode, onOrderUnitKbnClick, orderableQuantity, quantityText, onQuantityMinusClick,
            onQuantityPlusClick, onQuantityChange, onQuantityTextChange, onQuantityTextFocusLost, newRateText,
            onNewRateButtonClick, onNewRateTextChange, onNewRateTextFocusLost, expirationCode,
            onExpirationDateClick, limitChecked, onLimitCheckedChange, limitEstimatedPl, limitText,
            onLimitButtonClick, onLimitTextChange, onLimitTextFocusLost, stopLossChecked,
            onStopLossCheckedChange, executionConditionCode, onStopLossExecutionConditionClick,
            stopLossEstimatedPl, stopLossText, onStopLossButtonClick, onStopLossTextChange,
            onStopLossTextFocusLost, trailEstimatedPl, trailText, onTrailButtonClick, onTrailTextChange,
            onTrailTextFocusLost, settlementExpirationCode, onSettlementExpirationCodeClick,
            skipConfirmationChecked, onSkipConfirmationCheckedChange, onOrderConfirmationButtonClick, modifier,
            flags49, flags50, flags51, flags52, flags53, flags54, flags55,
            p1, p2
        )
    }
}
