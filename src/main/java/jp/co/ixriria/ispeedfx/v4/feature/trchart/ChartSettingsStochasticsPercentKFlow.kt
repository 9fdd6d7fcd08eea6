/*
 * Flow of stochastics.percentK that collects upstream through
 * ChartSettingsStochasticsPercentKCollector, so its order and timing match upstream exactly.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsStochasticsPercentKFlow(private val upstream: Flow<TrChartUiState>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ChartSettingsStochasticsPercentKCollector(collector))
    }
}
