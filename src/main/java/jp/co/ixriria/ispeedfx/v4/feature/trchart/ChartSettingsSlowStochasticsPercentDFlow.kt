/*
 * Exposes slowStochastics.percentD as a cold Flow; each collection subscribes upstream afresh, and
 * repeated equal values are emitted again.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsPercentDFlow(private val upstream: Flow<TrChartUiState>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ChartSettingsSlowStochasticsPercentDCollector(collector))
    }
}
