/*
 * Projects each chart UI state emission onto the settlement buy color.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 約定 買 色を取り出す。
 */
internal fun ObserveSettlementBuyColorType(uiState: Flow<TrChartUiState>): Flow<ChartColorType> = uiState
    .map {
        // Uses the same settings group as the position colors and is re-emitted on every state
        // update.
        it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.settlementBuyColorType
    }
