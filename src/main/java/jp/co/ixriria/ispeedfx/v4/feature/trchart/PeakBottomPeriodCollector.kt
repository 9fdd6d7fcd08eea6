/*
 * Passes the peak-bottom period from every chart UI state it receives to the downstream collector
 * of integers.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

public class PeakBottomPeriodCollector(
  private val downstream: FlowCollector<Int>,
) : FlowCollector<TrChartUiState> {
  public override suspend fun emit(value: TrChartUiState) {
    downstream.emit(value.chartSettingsUiInfo.chartSettingsInfo.peakBottom.period)
  }
}
