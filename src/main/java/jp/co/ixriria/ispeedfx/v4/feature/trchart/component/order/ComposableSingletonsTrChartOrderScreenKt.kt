package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.Composable
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderScreenState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState

/**
 * Only the first two state arguments are given; the rest keep their defaults.
 */
object `ComposableSingletons$TrChartOrderScreenKt` {
    // Preview of the order screen in the new limit/stop state
    internal val lambda_1: @Composable () -> Unit = {
        val state = TrChartOrderUiState(false, TrChartOrderScreenState.NewLimitStop)
        TrChartOrderScreen(state, {})
    }
}
