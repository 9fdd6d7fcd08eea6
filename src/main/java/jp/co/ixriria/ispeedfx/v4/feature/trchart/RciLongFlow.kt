/*
 * Maps each chart UI state from upstream to its RCI long setting value, one Int per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RciLongFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
    /**
     * Exceptions from upstream or from the collector propagate out of this call.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.rci.long) }
}
