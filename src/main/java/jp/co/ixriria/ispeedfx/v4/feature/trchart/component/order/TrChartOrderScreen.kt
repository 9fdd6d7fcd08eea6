/*
 * Routes the order UI to one of two screens based on the type of the screen state inside the UI
 * state. The full UI state, event callback and modifier are forwarded unchanged, and nothing is
 * rendered when no screen state is set.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderScreenState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderUiState
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

@Composable
fun TrChartOrderScreen(
    uiState: TrChartOrderUiState,
    onOrderEvent: (TrChartOrderEvent) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the type of screenState selects the branch, and each screen still receives the whole
    // uiState.
    when (val screenState = uiState.screenState) {
        is TrChartOrderScreenState.NewLimitStop ->
            NewLimitOrderStopLossOrderScreen(
                uiState = uiState,
                onOrderEvent = onOrderEvent,
                modifier = modifier,
            )

        is TrChartOrderScreenState.NewOrder ->
            NewOrderScreen(
                state = uiState,
                onOrderEvent = onOrderEvent,
                modifier = modifier,
            )

        // With no screen state nothing is emitted, so the modifier is unused and no layout space
        // is taken.
        null -> Unit
    }
}

@Preview
@Composable
fun TrChartOrderScreenPreview() {
    AppTheme {
    }
}
