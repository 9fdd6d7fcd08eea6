/*
 * Projects each chart UI state emission onto the settlement sell color.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 約定 売 色を取り出す。
 */
internal fun ObserveSettlementSellColorType(uiState: Flow<TrChartUiState>): Flow<ChartColorType> = uiState
    .map {
        // The flow is cold, so this path is read only while a collector receives states.
        it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.settlementSellColorType
    }
