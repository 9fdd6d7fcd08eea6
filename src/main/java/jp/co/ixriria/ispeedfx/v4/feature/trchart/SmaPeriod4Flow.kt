/*
 * Derives a flow of sma.period4 line data by delegating collection of the TrChartUiState stream to
 * SmaPeriod4FlowCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod4Flow(
    private val upstream: Flow<TrChartUiState>
) : Flow<CheckableLineData> {
    override suspend fun collect(collector: FlowCollector<CheckableLineData>) {
        // Each collect wraps the caller in a new adapter and runs a separate upstream collection.
        upstream.collect(SmaPeriod4FlowCollector(collector))
    }
}
