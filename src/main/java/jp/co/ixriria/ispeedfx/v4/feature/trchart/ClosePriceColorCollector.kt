/*
 * Reads the line settings' close price color out of every chart UI state and forwards it to the
 * wrapped collector, one emission per state, unfiltered.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

class ClosePriceColorCollector(private val collector: FlowCollector<ChartColorType>) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.line.closePriceColorType)
    }
}
