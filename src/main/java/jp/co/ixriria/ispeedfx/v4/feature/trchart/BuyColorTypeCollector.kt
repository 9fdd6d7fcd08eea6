/*
 * Reads the buy color of the position line average settings out of every chart UI state and
 * forwards it downstream, one emission per state, repeats included.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

class BuyColorTypeCollector(private val collector: FlowCollector<ChartColorType>) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.buyColorType)
    }
}
