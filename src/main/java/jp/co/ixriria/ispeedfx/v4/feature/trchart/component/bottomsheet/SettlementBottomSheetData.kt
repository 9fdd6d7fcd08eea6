package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

/**
 * Holds one position's pair code, buy/sell side, opening rate and quantity for display in the
 * settlement bottom sheet.
 */
data class SettlementBottomSheetData(
    val currencyPairCode: Int,
    val buySellCode: BuySellCode,
    val openRate: Double,
    val quantity: Int,
)
