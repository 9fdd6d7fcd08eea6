/*
 * Models what the bottom sheet can show as a closed set of immutable states, each carrying the
 * position, order or settlement data it needs. Because the class is sealed, a when expression over
 * these states is exhaustive without an else branch.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

sealed class TrChartBottomSheetUiState {

    /**
     * newRow defaults to null, so a state built from row alone holds only one row.
     */
    data class PositionSingle(
        val row: APIGetPositionList.Row,
        val newRow: APIGetPositionList.Row? = null
    ) : TrChartBottomSheetUiState()

    data class PositionSummary(
        val row: APIGetPositionSummary.Row,
        val newRow: APIGetPositionSummary.Row? = null
    ) : TrChartBottomSheetUiState()

    data class OrderConfirmation(
        val orderWithMessage: TrChartOrderWithMessage,
        val isCorrect: Boolean,
        val positionSummaryRow: APIGetPositionSummary.Row? = null
    ) : TrChartBottomSheetUiState()

    data class OrderDetail(
        val tempOrder: TempOrder,
        val positionSummaryRow: APIGetPositionSummary.Row? = null
    ) : TrChartBottomSheetUiState()

    /**
     * rows has no default and is nullable, so callers must pass it, and null stays distinct from
     * an empty list.
     */
    data class SettlementStreaming(
        val position: SettlementPosition,
        val rows: List<APIGetPositionList.Row>?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartBottomSheetUiState()

    /**
     * Holds several positions, and pairs them with summary rows rather than the position-list rows
     * used by SettlementStreaming.
     */
    data class AllSettlement(
        val positions: List<SettlementPosition>,
        val rows: List<APIGetPositionSummary.Row>?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartBottomSheetUiState()
}
