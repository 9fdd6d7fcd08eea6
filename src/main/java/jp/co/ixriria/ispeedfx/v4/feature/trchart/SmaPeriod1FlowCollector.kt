/*
 * Emits sma.period1 from each state's chart settings unchanged, with no duplicate filtering, so
 * equal consecutive values are emitted again.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod1FlowCollector(
    private val collector: FlowCollector<CheckableLineData>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.sma.period1)
    }
}
