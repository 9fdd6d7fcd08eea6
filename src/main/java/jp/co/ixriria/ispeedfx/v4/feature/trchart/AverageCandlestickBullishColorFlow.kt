/*
 * Turns each upstream TrChartUiState into the bullish colour of the average candlestick settings,
 * emitting one colour per state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AverageCandlestickBullishColorFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    /**
     * Each call to collect starts a fresh collection of upstream, so every collector gets its own
     * stream of colours.
     */
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect { uiState ->
            collector.emit(uiState.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick.bullishCandlestickColorType)
        }
    }
}
