/*
 * Turns each upstream TrChartUiState into the close price colour of the dot chart settings,
 * emitting one colour per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DotCloseColorFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    /**
     * Nothing filters repeats, so unchanged colours are emitted again.
     */
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.dot.closePriceColorType)
        }
    }
}
