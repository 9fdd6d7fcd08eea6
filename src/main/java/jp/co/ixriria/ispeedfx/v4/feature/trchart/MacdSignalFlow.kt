/*
 * Maps chart UI states to their MACD signal value, and each collect subscribes upstream once
 * through MacdSignalCollector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `MacdShortFlow` と同型。
 */
internal class MacdSignalFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MacdSignalCollector(collector))
    }
}
