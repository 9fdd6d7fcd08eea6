/*
 * Passes the MACD short setting of every incoming chart UI state straight to the wrapped Int
 * collector.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.FlowCollector

internal class MacdShortCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<TrChartUiState> {

    override suspend fun emit(value: TrChartUiState) {
        collector.emit(value.chartSettingsUiInfo.chartSettingsInfo.macd.short)
    }
}
