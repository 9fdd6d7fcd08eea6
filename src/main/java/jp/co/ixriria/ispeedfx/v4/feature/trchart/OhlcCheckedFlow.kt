/*
 * A Boolean flow that maps each upstream chart UI state to its OHLC checked flag when collected.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OhlcCheckedFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(OhlcCheckedCollector(collector))
  }
}
