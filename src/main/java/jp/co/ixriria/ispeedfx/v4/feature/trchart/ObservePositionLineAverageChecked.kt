/*
 * Projects each chart UI state emission onto the position average line's checked flag, repeating
 * values that did not change.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ポジション 平均線 表示可否を取り出す。
 */
internal fun ObservePositionLineAverageChecked(uiState: Flow<TrChartUiState>): Flow<Boolean> = uiState
    .map {
        it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.checked
    }
