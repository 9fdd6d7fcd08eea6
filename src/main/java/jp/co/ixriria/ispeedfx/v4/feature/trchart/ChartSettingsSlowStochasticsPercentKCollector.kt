/*
 * Maps each incoming TrChartUiState to slowStochastics.percentK and passes it to the wrapped
 * collector, one emission per upstream state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsPercentKCollector(private val collector: FlowCollector<Int>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.percentK)
    }
}
