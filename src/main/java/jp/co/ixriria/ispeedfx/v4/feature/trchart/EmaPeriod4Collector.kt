/*
 * Wraps a CheckableLineData collector so it can receive TrChartUiState values, passing on only the
 * EMA period4 line settings from each state.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class EmaPeriod4Collector<in T: TrChartUiState?>(
    private val collector: FlowCollector<CheckableLineData>
): FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as TrChartUiState).chartSettingsUiInfo.chartSettingsInfo.ema.period4)
    }
}
