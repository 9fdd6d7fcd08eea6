/*
 * Wraps a ColorScheme collector so it can receive raw String names and pass each one on converted.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme

import kotlinx.coroutines.flow.FlowCollector

class ColorSchemeFlowCollector<T>(
  private val collector: FlowCollector<ColorScheme>
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // A value that is not a String makes the cast throw, and ColorScheme.getOrDefault decides what
    // is emitted.
    collector.emit(ColorScheme.getOrDefault(value as String))
  }
}
