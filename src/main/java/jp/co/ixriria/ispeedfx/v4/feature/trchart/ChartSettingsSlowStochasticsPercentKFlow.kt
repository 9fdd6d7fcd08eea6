/*
 * Cold Flow of slowStochastics.percentK that collects upstream through
 * ChartSettingsSlowStochasticsPercentKCollector; nothing runs until collect is called.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsPercentKFlow(private val upstream: Flow<TrChartUiState>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ChartSettingsSlowStochasticsPercentKCollector(collector))
    }
}
