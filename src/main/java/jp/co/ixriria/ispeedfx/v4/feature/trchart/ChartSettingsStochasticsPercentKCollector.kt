/*
 * Forwards stochastics.percentK from every TrChartUiState to the wrapped Int collector, emitting
 * on upstream's coroutine with no buffering.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsStochasticsPercentKCollector(private val collector: FlowCollector<Int>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.stochastics.percentK)
    }
}
