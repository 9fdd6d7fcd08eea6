/*
 * Holds every argument of one TrChartScreen call, plus its changed value, so that the call can be
 * replayed later as a (Composer, Int) function. When invoked, it forwards all captured values
 * unchanged to restartTrChartScreen, followed by the composer and force value it receives.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.runtime.Composer

class RestartTrChartScreenLambda(
    val uiState: TrChartUiState,
    val handleTrChartEvent: (TrChartEvent) -> Unit,
    val onNavigateToStockDetail: () -> Unit,
    val onNavigateToMarketSpeed: () -> Unit,
    val onNavigateToStockSearch: () -> Unit,
    val onNavigateBack: () -> Unit,
    val onNavigateToNews: () -> Unit,
    val onNavigateToAlert: () -> Unit,
    val onNavigateToBoard: () -> Unit,
    val onViewEvent: (TrChartViewEvent) -> Unit,
    val changed: Int
) : (Composer, Int) -> Unit {
    // Re-runs TrChartScreen with the captured arguments when its scope recomposes
    override fun invoke(composer: Composer, force: Int) {
        // Arguments are positional, so their order must match the parameter list of
        // restartTrChartScreen, with changed placed before the composer and force.
        restartTrChartScreen(
            uiState,
            handleTrChartEvent,
            onNavigateToStockDetail,
            onNavigateToMarketSpeed,
            onNavigateToStockSearch,
            onNavigateBack,
            onNavigateToNews,
            onNavigateToAlert,
            onNavigateToBoard,
            onViewEvent,
            changed,
            composer,
            force
        )
    }
}
