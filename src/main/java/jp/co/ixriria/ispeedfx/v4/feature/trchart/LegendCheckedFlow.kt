/*
 * Maps each chart UI state from upstream to whether the legend setting is checked.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LegendCheckedFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Boolean> {
    /**
     * Emits once per upstream state, so an unchanged flag is repeated.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.legend.checked) }
}
