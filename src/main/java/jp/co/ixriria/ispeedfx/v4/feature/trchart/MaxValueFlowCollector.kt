/*
 * Emits the parabolic maximum value of each chart state downstream, one emission per upstream
 * state, with no filtering of duplicates.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class MaxValueFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Double>) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.parabolic.maxValue)
    }
}
