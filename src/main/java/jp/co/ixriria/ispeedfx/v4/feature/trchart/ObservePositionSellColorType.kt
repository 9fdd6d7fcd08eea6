/*
 * Projects each chart UI state emission onto its position sell color.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ポジション 売 色を取り出す。
 */
internal fun ObservePositionSellColorType(uiState: Flow<TrChartUiState>): Flow<ChartColorType> = uiState
    .map {
        // Collectors get a value for every state update, whether or not it changed.
        it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.positionSellColorType
    }
