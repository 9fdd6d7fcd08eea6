/*
 * Shows the chart settings screen for the whole UI state and routes both of its callbacks through
 * handleTrChartEvent. Settings events are wrapped in OnChartSettingsEvent, and the second callback
 * sends OnClickChartSettings. Both lambdas are remembered with handleTrChartEvent as their only
 * key.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsScreen

class TrChartSettingsContent(
    private val uiState: TrChartUiState,
    private val handleTrChartEvent: (TrChartEvent) -> Unit
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val modifier = Modifier.fillMaxWidth()
        ChartSettingsScreen(
            uiState,
            remember(
                handleTrChartEvent
            ) {
                { event: ChartSettingsEvent ->
                    handleTrChartEvent(TrChartEvent.OnChartSettingsEvent(event))
                }
            },
            remember(
                handleTrChartEvent
            ) {
                {
                    // The value sent is always false, whatever the current settings state.
                    handleTrChartEvent(TrChartEvent.OnClickChartSettings(false))
                }
            },
            modifier
        )
    }
}
