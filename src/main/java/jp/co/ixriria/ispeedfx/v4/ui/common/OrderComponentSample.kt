/*
 * Lays out each common order control in a top-aligned column with fixed sample inputs and empty
 * callbacks, so every control can be viewed without any order state behind it.
 */
package jp.co.ixriria.ispeedfx.v4.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

@Composable
fun OrderComponentSample() {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        BuySellSelector(
            selectedBuySell = BuySellCode.SELL,
            changeBuySell = {},
            modifier = Modifier
        )

        // Shows the first preset quantity as whole-number text; all five callbacks are empty, so
        // taps change nothing.
        QuantitySelector(
            PRESET_QUANTITY[0].toInt().toString(),
            {},
            {},
            {},
            {},
            {},
            Modifier
        )

        // Same selector with one extra positional false after the modifier.
        QuantitySelector(
            PRESET_QUANTITY[0].toInt().toString(),
            {},
            {},
            {},
            {},
            {},
            Modifier,
            false
        )

        OrderRateSelector(
            decimalNum = 1,
            side = BidAsk.BID,
            midPrice = "193.000",
            changeOrderType = {},
            changeQuantity = {},
            resetQuantity = {},
            modifier = Modifier
        )

        // Ask-side counterpart to the bid call above, also with a trailing false after the
        // modifier.
        OrderRateSelector(
            decimalNum = 1,
            side = BidAsk.ASK,
            midPrice = "193.000",
            changeOrderType = {},
            changeQuantity = {},
            resetQuantity = {},
            modifier = Modifier,
            false
        )


        // Covers a null, positive, negative and zero amount, each with the same yen unit.
        PlText(null, "円")
        PlText(1000, "円")
        PlText(-1000, "円")
        PlText(0, "円")
    }
}
