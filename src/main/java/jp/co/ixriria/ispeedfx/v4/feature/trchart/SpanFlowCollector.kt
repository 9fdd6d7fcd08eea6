/*
 * Emits the ichimoku span line data of each chart state downstream in upstream order, suspending
 * until the downstream collector returns.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class SpanFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<LineData>
) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.span)
    }
}
