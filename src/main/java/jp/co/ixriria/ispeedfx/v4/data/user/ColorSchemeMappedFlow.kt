/*
 * Converts a flow of String names into ColorScheme values each time the flow is collected.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ColorSchemeMappedFlow(private val source: Flow<String>) : Flow<ColorScheme> {
  override suspend fun collect(collector: FlowCollector<ColorScheme>) {
    // Every collect call collects the source again, and the wrapping collector converts each name
    // as it arrives.
    source.collect(ColorSchemeFlowCollector(collector))
  }
}
