/*
 * Maps each chart UI state from upstream to its RCI middle setting value, one Int per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RciMiddleFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
    /**
     * Returns only once upstream collection finishes or throws.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.rci.middle) }
}
