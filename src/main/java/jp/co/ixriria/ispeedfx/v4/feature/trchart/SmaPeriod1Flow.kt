/*
 * Exposes the sma.period1 line data from the chart settings as its own flow, derived from a
 * TrChartUiState stream.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod1Flow(
    private val upstream: Flow<TrChartUiState>
) : Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        // Each collect starts a fresh upstream collection, so the flow stays cold.
        upstream.collect(SmaPeriod1FlowCollector(collector))
    }
}
