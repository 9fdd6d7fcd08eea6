/*
 * Cold Flow of stochastics.percentD; each collect subscribes upstream anew and routes states
 * through ChartSettingsStochasticsPercentDCollector to the caller.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsStochasticsPercentDFlow(private val upstream: Flow<TrChartUiState>): Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ChartSettingsStochasticsPercentDCollector(collector))
    }
}
