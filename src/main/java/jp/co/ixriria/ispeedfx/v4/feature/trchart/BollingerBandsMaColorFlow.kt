/*
 * Turns a stream of chart UI states into a stream of moving-average colors by collecting the
 * upstream through the matching collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BollingerBandsMaColorFlow(
  private val upstream: Flow<TrChartUiState>,
) : Flow<ChartColorType> {
  public override suspend fun collect(collector: FlowCollector<ChartColorType>) {
    // Each call to collect starts its own new collection of the upstream flow.
    upstream.collect(BollingerBandsMaColorCollector(collector))
  }
}
