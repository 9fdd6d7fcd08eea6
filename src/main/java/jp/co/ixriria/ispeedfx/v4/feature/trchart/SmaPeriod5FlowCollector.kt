/*
 * Emits sma.period5 from each state's chart settings, passing every value through, even when it
 * equals the previous one.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod5FlowCollector(
    private val collector: FlowCollector<CheckableLineData>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.sma.period5)
    }
}
