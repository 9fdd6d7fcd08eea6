/*
 * Passes slowStochastics.slowPercentD of each TrChartUiState to the wrapped collector; exceptions
 * thrown by that collector propagate back into upstream's collect.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsSlowStochasticsSlowPercentDCollector(private val collector: FlowCollector<Int>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.slowPercentD)
    }
}
