/*
 * Projects each upstream chart UI state to the new-buy colour type of its order position single
 * line setting, emitting one value for each upstream state without dropping repeats.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NewBuyColorTypeFlow(
    private val upstream: Flow<TrChartUiState>
) : Flow<ChartColorType> {
    override suspend fun collect(collector: FlowCollector<ChartColorType>) {
        upstream.collect {
            collector.emit(it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.newBuyColorType)
        }
    }
}
