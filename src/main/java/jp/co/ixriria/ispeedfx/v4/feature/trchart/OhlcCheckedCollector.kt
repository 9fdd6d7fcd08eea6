/*
 * Maps each chart UI state to its OHLC checked flag and forwards that Boolean to the downstream
 * collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class OhlcCheckedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<TrChartUiState> {
  override suspend fun emit(value: TrChartUiState) {
    downstream.emit(value.chartSettingsUiInfo.chartSettingsInfo.ohlc.checked)
  }
}
