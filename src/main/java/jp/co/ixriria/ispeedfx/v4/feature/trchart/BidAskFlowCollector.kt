/*
 * Forwards the bidAsk of each incoming TrChartUiState downstream, one emission per state, in
 * upstream order.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import kotlinx.coroutines.flow.FlowCollector

class BidAskFlowCollector(
    private val collector: FlowCollector<BidAsk>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.bidAsk)
    }
}
