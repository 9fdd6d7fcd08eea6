/*
 * Reads the candlestick settings' bearish color out of every chart UI state and forwards it to the
 * wrapped collector, so equal consecutive colors are emitted again.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

class BearishCandlestickColorCollector(private val collector: FlowCollector<ChartColorType>) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.candlestick.bearishCandlestickColorType)
    }
}
