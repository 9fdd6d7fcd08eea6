/*
 * Derives a flow of sma.period3 line data by delegating collection of the TrChartUiState stream to
 * SmaPeriod3FlowCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod3Flow(
    private val upstream: Flow<TrChartUiState>
) : Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        // Suspends until the upstream completes or fails, and any exception propagates to the
        // caller.
        upstream.collect(SmaPeriod3FlowCollector(collector))
    }
}
