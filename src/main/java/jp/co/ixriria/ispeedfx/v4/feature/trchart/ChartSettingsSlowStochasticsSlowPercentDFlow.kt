/*
 * Flow of slowStochastics.slowPercentD whose collect wraps the given collector and suspends until
 * upstream completes, with cancellation and errors passing through.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsSlowPercentDFlow(private val upstream: Flow<TrChartUiState>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ChartSettingsSlowStochasticsSlowPercentDCollector(collector))
    }
}
