/*
 * Passes along the ichimoku conversion line of every incoming chart state, so downstream sees each
 * upstream emission even when unchanged; exceptions thrown downstream propagate back into
 * upstream.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.LineData

internal class ConversionLineFlowCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<LineData>
) : kotlinx.coroutines.flow.FlowCollector<TrChartUiState> {
    override suspend fun emit(value: TrChartUiState) {
        collector.emit(
            value.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.conversionLine,
        )
    }
}
