/*
 * Holds one composable lambda that renders NewOrderScreen with fixed sample arguments, so the form
 * can be shown without live rates. The arguments are positional, so their order must match
 * NewOrderScreen's parameter list exactly. Adding or reordering a parameter there would shift
 * every value here.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode

/**
 * Every callback is an empty lambda and three nullable slots get null, so the rendered form reacts
 * to no input. Rates and the pips distance are passed as preformatted strings, not numbers.
 */
object `ComposableSingletons$NewOrderScreenKt` {
    // Preview of the new order screen with sample values
    internal val lambda_1: @Composable () -> Unit = {
        NewOrderScreen(
            1,
            BidAsk.BID,
            BidAsk.ASK,
            300000.0,
            {},
            BuySellCode.BUY,
            {},
            OrderUnitKbnCode.TRADE_UNIT_1000,
            {},
            100000L,
            "1",
            {},
            {},
            {},
            {},
            {},
            "193.000",
            {},
            {},
            {},
            ExpirationCode.TODAY,
            {},
            false,
            {},
            null,
            "193.000",
            {},
            {},
            {},
            false,
            {},
            ExecutionConditionCode.STOP,
            {},
            null,
            "193.000",
            {},
            {},
            {},
            null,
            "50.0pips",
            {},
            {},
            {},
            ExpirationCode.TODAY,
            {},
            false,
            {},
            {},
            Modifier
        )
    }
}
