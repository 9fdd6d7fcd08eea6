/*
 * Narrows a stream of chart UI states to their BidAsk values by wrapping each downstream collector
 * in BidAskFlowCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BidAskFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<BidAsk> {
    override suspend fun collect(collector: FlowCollector<BidAsk>) {
        upstream.collect(BidAskFlowCollector(collector))
    }
}
