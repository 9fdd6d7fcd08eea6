/*
 * Maps each chart UI state to its rate checked flag and forwards that Boolean to the downstream
 * collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class RateCheckedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<TrChartUiState> {
  override suspend fun emit(value: TrChartUiState) {
    downstream.emit(value.chartSettingsUiInfo.chartSettingsInfo.rate.checked)
  }
}
