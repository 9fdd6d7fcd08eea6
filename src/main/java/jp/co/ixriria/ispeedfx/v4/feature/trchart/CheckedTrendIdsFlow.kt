/*
 * Turns each upstream TrChartUiState into the list of checked trend ids held in its chart
 * settings.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CheckedTrendIdsFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<List<String>> {
    /**
     * The list is passed on unfiltered for every state, so an empty list is emitted too.
     */
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.checkedTrendIds)
        }
    }
}
