/*
 * Maps each chart UI state from upstream to its RCI short setting value, one Int per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class RciShortFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
    /**
     * Each value is emitted in the collector's coroutine as soon as upstream delivers a state.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.rci.short) }
}
