/*
 * Exposes the ichimoku base line settings as a cold flow, where each call to collect starts its
 * own separate upstream collection.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class BaseLineFlow(private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>) : kotlinx.coroutines.flow.Flow<LineData> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<LineData>) {
        upstream.collect(BaseLineFlowCollector(collector))
    }
}
