/*
 * Converts a flow of Int codes into Period values each time the flow is collected.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.Period

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeriodMappedFlow(private val source: Flow<Int>) : Flow<Period> {
  override suspend fun collect(collector: FlowCollector<Period>) {
    // Every collect call collects the source again, and the wrapping collector converts each code
    // as it arrives.
    source.collect(PeriodFlowCollector(collector))
  }
}
