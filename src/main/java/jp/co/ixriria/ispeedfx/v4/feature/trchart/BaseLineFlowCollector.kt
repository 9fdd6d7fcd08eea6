/*
 * Maps each received chart state to its ichimoku base line data and suspends until the downstream
 * collector has accepted that value.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class BaseLineFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<LineData>) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.baseLine)
    }
}
