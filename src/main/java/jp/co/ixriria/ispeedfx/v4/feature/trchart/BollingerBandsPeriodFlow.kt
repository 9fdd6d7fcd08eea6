/*
 * Turns a chart UI state flow into a flow of Bollinger Bands periods by routing the upstream
 * through the period collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class BollingerBandsPeriodFlow(
  private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
  public override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect(BollingerBandsPeriodCollector(collector))
  }
}
