/*
 * Shows one QuantitySwitchButton with a fixed TRADE_UNIT_1000 code and an empty onCodeSelected, so
 * nothing here reacts to a new choice.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode

@Composable
fun preview_horizontal() {
    QuantitySwitchButton(
        orderUnitKbnCode = OrderUnitKbnCode.TRADE_UNIT_1000,
        onCodeSelected = { },
        modifier = Modifier,

        )
}
