/*
 * Maps each TrChartUiState to sma.period2 and emits it without filtering, so every upstream state
 * yields exactly one downstream value.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod2FlowCollector(
    private val collector: FlowCollector<CheckableLineData>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.sma.period2)
    }
}
