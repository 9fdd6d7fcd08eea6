/*
 * Adapts a Boolean collector to accept TrChartUiState, forwarding each state's onePlusTick checked
 * flag without filtering or deduplicating.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class ChartSettingsOnePlusTickCollector(private val collector: FlowCollector<Boolean>): FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.onePlusTick.checked)
    }
}
