/*
 * Passes the checked oscillator IDs of every incoming chart UI state straight to the wrapped list
 * collector, with nothing filtered.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

internal class CheckedOscillatorIdsCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<TrChartUiState> {

    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds)
    }
}
