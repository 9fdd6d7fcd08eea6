/*
 * Turns a chart UI state flow into a flow of peak-bottom periods by routing the upstream through
 * the peak-bottom period collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

public class PeakBottomPeriodFlow(
  private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {
  public override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect(PeakBottomPeriodCollector(collector))
  }
}
