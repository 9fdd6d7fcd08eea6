/*
 * Turns each upstream TrChartUiState into the dot close price colour, the same field
 * DotCloseColorFlow reads.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DotClosePriceColorFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    /**
     * Any exception thrown by upstream or by the collector passes straight through to the caller
     * of collect.
     */
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.dot.closePriceColorType)
        }
    }
}
