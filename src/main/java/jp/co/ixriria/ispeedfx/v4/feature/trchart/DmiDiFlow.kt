/*
 * Maps each chart UI state from upstream to its DMI DI setting value, one Int per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DmiDiFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
    /**
     * Each call starts its own fresh collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<Int>) =
        upstream.collect { collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.dmi.di) }
}
