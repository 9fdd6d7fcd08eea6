/*
 * Converts a SettlementPosition into SettlementBottomSheetData by copying four fields of its
 * wrapped position row: pair code, buy/sell type, open rate and position amount.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import jp.co.ixriria.ispeedfx.order.SettlementPosition

fun SettlementPosition.toSettlementBottomSheetData(): SettlementBottomSheetData {
    return SettlementBottomSheetData(
        currencyPairCode = position.currencyPairCode,
        buySellCode = position.buySellType,
        openRate = position.openRate,
        quantity = position.positionAmount,
    )
}
