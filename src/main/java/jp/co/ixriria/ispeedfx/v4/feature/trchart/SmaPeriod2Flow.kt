/*
 * Exposes the sma.period2 line data from the chart settings as its own flow, derived from a
 * TrChartUiState stream.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod2Flow(
    private val upstream: Flow<TrChartUiState>
) : Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        // Every collector gets its own upstream collection; no state is shared between collectors.
        upstream.collect(SmaPeriod2FlowCollector(collector))
    }
}
