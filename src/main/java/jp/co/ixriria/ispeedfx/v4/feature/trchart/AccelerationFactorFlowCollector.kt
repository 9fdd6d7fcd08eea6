/*
 * Forwards the parabolic acceleration factor of each upstream chart state downstream, one emission
 * per state, including repeated equal values.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

internal class AccelerationFactorFlowCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<Double>) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.parabolic.accelerationFactor)
    }
}
