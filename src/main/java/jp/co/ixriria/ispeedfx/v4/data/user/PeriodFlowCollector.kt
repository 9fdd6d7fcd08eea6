/*
 * Wraps a Period collector so it can receive raw numeric codes and pass each one on converted.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.Period

import kotlinx.coroutines.flow.FlowCollector

class PeriodFlowCollector<T>(
  private val collector: FlowCollector<Period>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // A code that Period.init maps to null becomes DAY.
    collector.emit(Period.init((value as Number).toInt()) ?: Period.DAY)
  }
}
