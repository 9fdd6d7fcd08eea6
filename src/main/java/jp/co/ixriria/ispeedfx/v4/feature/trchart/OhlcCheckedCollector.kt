package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

class OhlcCheckedCollector(
    private val `$this_unsafeFlow`: FlowCollector<Boolean>,
) : FlowCollector<TrChartUiState> {
  /**
   * Emits ohlc.checked for every incoming state, so equal values can arrive back to back.
   */
  override suspend fun emit(value: TrChartUiState) {
    `$this_unsafeFlow`.emit(value.chartSettingsUiInfo.chartSettingsInfo.ohlc.checked)
  }
}
