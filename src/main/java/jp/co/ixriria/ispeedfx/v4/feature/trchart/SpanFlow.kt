/*
 * Produces a flow of ichimoku span line settings from chart UI states by wrapping each downstream
 * collector in a mapping collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class SpanFlow(private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>) : kotlinx.coroutines.flow.Flow<LineData> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<LineData>) {
        upstream.collect(SpanFlowCollector(collector))
    }
}
