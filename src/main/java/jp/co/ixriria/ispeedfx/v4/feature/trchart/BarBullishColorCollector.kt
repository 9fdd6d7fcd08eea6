/*
 * Reads the bar settings' bullish candlestick color out of every chart UI state and forwards it to
 * the wrapped collector, one emission per state, repeats included.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

class BarBullishColorCollector(private val collector: FlowCollector<ChartColorType>) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.bar.bullishCandlestickColorType)
    }
}
