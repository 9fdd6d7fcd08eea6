/*
 * Pulls the Bollinger Bands moving-average color out of each chart UI state and passes it to the
 * wrapped downstream collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.FlowCollector

public class BollingerBandsMaColorCollector(
  private val downstream: FlowCollector<ChartColorType>,
) : FlowCollector<TrChartUiState> {
  public override suspend fun emit(value: TrChartUiState) {
    // Equal colors in a row are passed on again, because nothing here drops repeats.
    downstream.emit(value.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.maColorType)
  }
}
