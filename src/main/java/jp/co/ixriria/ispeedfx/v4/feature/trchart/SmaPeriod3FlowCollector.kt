/*
 * Emits sma.period3 from each state's chart settings, one emission per state, including repeats of
 * an unchanged value.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod3FlowCollector(
    private val collector: FlowCollector<CheckableLineData>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.sma.period3)
    }
}
