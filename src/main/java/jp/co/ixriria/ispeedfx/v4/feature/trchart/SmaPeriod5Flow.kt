/*
 * Derives a flow of sma.period5 line data by delegating collection of the TrChartUiState stream to
 * SmaPeriod5FlowCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod5Flow(
    private val upstream: Flow<TrChartUiState>
) : Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        // The flow stays cold because nothing runs until collect is called, and it restarts for
        // each new collector.
        upstream.collect(SmaPeriod5FlowCollector(collector))
    }
}
