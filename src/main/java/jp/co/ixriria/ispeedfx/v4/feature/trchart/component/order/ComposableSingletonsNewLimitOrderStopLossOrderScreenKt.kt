/*
 * Holds composable lambdas with no parameters as fields of one object: two draw fixed drawable
 * icons, two draw the sell and buy images, and one renders NewLimitOrderStopLossOrderScreen from a
 * sample state. That sample pairs a current rate of 199.0/199.1 with a new order line at 193.0,
 * below both sides. It also fills all twelve callback slots with empty lambdas, so taps in the
 * rendered screen change nothing.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.data.model.OrderLinesState
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderScreenState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.ui.common.BuySellImage

/**
 * Each value is created once when the object initializes, and every caller reuses that same lambda
 * instance.
 */
object `ComposableSingletons$NewLimitOrderStopLossOrderScreenKt` {
    /**
     * Both icons pass a null contentDescription, so accessibility services treat them as
     * decorative.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.icon_horizontal_line), contentDescription = null)
    }

    internal val lambda_2: @Composable () -> Unit = {
        Image(painter = painterResource(R.drawable.button_close), contentDescription = null)
    }

    /**
     * Differs from lambda_4 only in the BuySellCode passed to BuySellImage.
     */
    internal val lambda_3: @Composable () -> Unit = {
        BuySellImage(BuySellCode.SELL)
    }

    internal val lambda_4: @Composable () -> Unit = {
        BuySellImage(BuySellCode.BUY)
    }

    // Preview of the new limit/stop order screen with sample rates
    internal val lambda_5: @Composable () -> Unit = {
        val state = TrChartOrderUiState(
            false,
            TrChartOrderScreenState.NewLimitStop,
            1,
            CurrentRate(BidAsk.ASK, 199.0, 199.1),
            tempOrder = TempOrder(
                orderLinesState = OrderLinesState().replaceNewRateValue(193.0)
            )
        )
        NewLimitOrderStopLossOrderScreen(
            state,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            Modifier
        )
    }
}
