/*
 * Cold Flow of the onePlusTick checked flag: every collect call re-collects upstream, wrapping the
 * caller's collector in ChartSettingsOnePlusTickCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsOnePlusTickFlow(private val upstream: Flow<TrChartUiState>): Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ChartSettingsOnePlusTickCollector(collector))
    }
}
