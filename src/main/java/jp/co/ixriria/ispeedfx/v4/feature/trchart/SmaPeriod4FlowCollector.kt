/*
 * Emits sma.period4 from each incoming state unchanged; consecutive equal values are not
 * suppressed and upstream ordering is preserved.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import kotlinx.coroutines.flow.FlowCollector

class SmaPeriod4FlowCollector(
    private val collector: FlowCollector<CheckableLineData>
) : FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.sma.period4)
    }
}
