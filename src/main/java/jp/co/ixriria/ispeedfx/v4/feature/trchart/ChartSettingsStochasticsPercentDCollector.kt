/*
 * Extracts stochastics.percentD, not the slowStochastics value, from each TrChartUiState and emits
 * it to the wrapped collector unfiltered.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsStochasticsPercentDCollector(private val collector: FlowCollector<Int>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.stochastics.percentD)
    }
}
