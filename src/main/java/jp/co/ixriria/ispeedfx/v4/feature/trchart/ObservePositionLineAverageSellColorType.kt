/*
 * Projects each chart UI state emission onto the sell color of the position average line.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ポジション 平均線 売 色を取り出す。
 */
internal fun ObservePositionLineAverageSellColorType(uiState: Flow<TrChartUiState>): Flow<ChartColorType> = uiState
    .map {
        // Unchanged colors are re-emitted.
        it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.sellColorType
    }
