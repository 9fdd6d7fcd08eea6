/*
 * Gives a flow of second sigma band colors, built from a chart UI state flow by wrapping each
 * caller's collector in a new sigma2 collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BollingerBandsSigma2ColorFlow(
  private val upstream: Flow<TrChartUiState>,
) : Flow<ChartColorType> {
  public override suspend fun collect(collector: FlowCollector<ChartColorType>) {
    upstream.collect(BollingerBandsSigma2ColorCollector(collector))
  }
}
