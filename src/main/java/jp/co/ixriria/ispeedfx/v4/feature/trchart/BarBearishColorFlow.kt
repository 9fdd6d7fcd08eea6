/*
 * Turns each upstream TrChartUiState into the bearish colour of the bar chart settings, emitting
 * one colour per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BarBearishColorFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        // Emitting happens inside upstream's collect, so upstream is suspended until the collector
        // has handled each colour.
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.bar.bearishCandlestickColorType)
        }
    }
}
