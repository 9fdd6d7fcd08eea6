/*
 * Projects each chart UI state emission onto its position buy color.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ポジション 買 色を取り出す。
 */
internal fun ObservePositionBuyColorType(uiState: Flow<TrChartUiState>): Flow<ChartColorType> = uiState
    .map {
        // Emits again on every state update, even when this color is unchanged.
        it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.positionBuyColorType
    }
