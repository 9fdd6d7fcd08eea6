/*
 * Exposes the checked oscillator IDs of each upstream chart UI state as a flow by wrapping the
 * downstream collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `flow { collect { emit(it.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds) } }` と等価。
 */
internal class CheckedOscillatorIdsFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<List<String>> {

    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each call starts its own upstream collection, and repeated ID lists are emitted again.
        upstream.collect(CheckedOscillatorIdsCollector(collector))
    }
}
