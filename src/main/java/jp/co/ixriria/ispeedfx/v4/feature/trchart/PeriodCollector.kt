/*
 * Forwards the period held by every chart UI state to the wrapped collector, emitting once per
 * state even when the period is unchanged.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.foundation.Period
import kotlinx.coroutines.flow.FlowCollector

class PeriodCollector(private val collector: FlowCollector<Period>) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.period)
    }
}
