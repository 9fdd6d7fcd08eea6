/*
 * Converts a flow of Int codes into BidAsk values each time the flow is collected.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.BidAsk

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BidAskMappedFlow(private val source: Flow<Int>) : Flow<BidAsk> {
  override suspend fun collect(collector: FlowCollector<BidAsk>) {
    // Every collect call collects the source again, and the wrapping collector converts each code
    // as it arrives.
    source.collect(BidAskFlowCollector(collector))
  }
}
