/*
 * Turns each upstream TrChartUiState into the bearish colour of the average candlestick settings,
 * emitting one colour per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AverageCandlestickBearishColorFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    /**
     * Every state is re-emitted, even if the colour has not changed since the last one.
     */
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick.bearishCandlestickColorType)
        }
    }
}
