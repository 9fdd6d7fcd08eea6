/*
 * Wraps a BidAsk collector so it can receive raw numeric codes and pass each one on converted.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.BidAsk

import kotlinx.coroutines.flow.FlowCollector

class BidAskFlowCollector<T>(
  private val collector: FlowCollector<BidAsk>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // A code that BidAsk.init maps to null becomes BID, and a value that is not a Number makes the
    // cast throw.
    val bidAsk = BidAsk.init((value as Number).toInt()) ?: BidAsk.BID
    collector.emit(bidAsk)
  }
}
