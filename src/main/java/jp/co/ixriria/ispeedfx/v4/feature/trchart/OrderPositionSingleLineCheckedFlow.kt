/*
 * Projects each upstream chart UI state to whether its order position single line setting is
 * checked, emitting one Boolean per upstream state, repeats not suppressed.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class OrderPositionSingleLineCheckedFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect {
            collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.checked)
        }
    }
}
