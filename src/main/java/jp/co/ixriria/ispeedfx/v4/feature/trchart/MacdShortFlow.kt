/*
 * Maps chart UI states to their MACD short value, emitting for every upstream state, repeats
 * included.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MacdShortFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MacdShortCollector(collector))
    }
}
