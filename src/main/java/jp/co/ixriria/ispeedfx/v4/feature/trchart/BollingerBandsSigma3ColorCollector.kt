/*
 * Takes the third sigma band color from each chart UI state and emits it downstream, giving one
 * output for each input.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

public class BollingerBandsSigma3ColorCollector(
  private val downstream: FlowCollector<ChartColorType>,
) : FlowCollector<TrChartUiState> {
  /**
   * The emit suspends until the downstream collector has handled the color, so a slow consumer
   * also holds up the upstream.
   */
  public override suspend fun emit(value: TrChartUiState) {
    downstream.emit(value.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.sigma3ColorType)
  }
}
