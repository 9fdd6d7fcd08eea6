/*
 * Maps each upstream chart UI state to its RSI period as an Int flow.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `flow { collect { emit(it.chartSettingsUiInfo.chartSettingsInfo.rsi.period) } }` と等価。
 */
internal class RsiPeriodFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect subscribes upstream anew, and downstream suspension holds back the upstream
        // emitter.
        upstream.collect(RsiPeriodCollector(collector))
    }
}
