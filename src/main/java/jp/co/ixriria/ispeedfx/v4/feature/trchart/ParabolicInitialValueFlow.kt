/*
 * Maps each upstream chart UI state to its parabolic initial value by wrapping the downstream
 * collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * `flow { collect { emit(it.chartSettingsUiInfo.chartSettingsInfo.parabolic.initialValue) } }` と等価。
 */
internal class ParabolicInitialValueFlow(
    private val upstream: Flow<TrChartUiState>,
) : Flow<Double> {

    override suspend fun collect(collector: FlowCollector<Double>) {
        // A suspension or failure in the downstream emit pauses or ends this upstream collection.
        upstream.collect(ParabolicInitialValueCollector(collector))
    }
}
