/*
 * Maps each chart UI state from upstream to its DMI ADX setting value, one Int per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DmiAdxFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
    /**
     * Repeated equal values are emitted again, since nothing filters duplicates.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.dmi.adx) }
}
