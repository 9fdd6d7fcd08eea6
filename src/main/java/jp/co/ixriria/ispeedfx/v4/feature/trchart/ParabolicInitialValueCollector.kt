/*
 * Passes the parabolic initial value of every incoming chart UI state to the wrapped Double
 * collector unchanged.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

internal class ParabolicInitialValueCollector(
    private val collector: FlowCollector<Double>,
) : FlowCollector<TrChartUiState> {

    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.parabolic.initialValue)
    }
}
