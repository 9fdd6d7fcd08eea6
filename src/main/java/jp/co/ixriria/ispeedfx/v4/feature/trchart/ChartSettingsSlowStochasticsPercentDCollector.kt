/*
 * Forwards slowStochastics.percentD from every TrChartUiState to a wrapped Int collector,
 * suspending until that collector has handled it.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsPercentDCollector(private val collector: FlowCollector<Int>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.percentD)
    }
}
