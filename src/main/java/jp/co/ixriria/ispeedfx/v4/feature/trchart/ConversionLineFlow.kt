/*
 * Derives a flow of ichimoku conversion line settings from chart UI states; nothing runs until
 * collect subscribes upstream through the mapping collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class ConversionLineFlow(private val upstream: kotlinx.coroutines.flow.Flow<TrChartUiState>) : kotlinx.coroutines.flow.Flow<LineData> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<LineData>) {
        upstream.collect(ConversionLineFlowCollector(collector))
    }
}
