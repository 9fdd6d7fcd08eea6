/*
 * Turns each response line into a Row holding three setting codes. A line becomes a Row only if it
 * has at least three columns and all three codes parse. Any other line is logged and skipped. The
 * method returns true even for empty input or when no line is valid, so callers must check rows
 * rather than the result.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ASStreamingPermittedFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.LeaveOrderAutoCancelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PositionChoiceOrderCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetASStreamingSetting(customerNumber: String): API() {
    override fun name(): String {
        return "APIGetASStreamingSetting"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (columnsList in lines) {
            // Only columns 0 to 2 are read, and any extra columns are ignored.
            if (columnsList.size < 3) {
                App.w(name(), "*** invalid row ${Arrays.toString(columnsList.toTypedArray())}")
                continue
            }
            val permission = ASStreamingPermittedFlagCode.fromCodeString(columnsList[0])
            val poco = PositionChoiceOrderCode.fromCodeString(columnsList[1])
            val laco = LeaveOrderAutoCancelCode.fromCodeString(columnsList[2])
            // If any one of the three codes fails to parse, the whole line is dropped, even when
            // the other two codes are valid.
            if (permission == null || poco == null || laco == null) {
                App.w(name(), "*** invalid row ${Arrays.toString(columnsList.toTypedArray())}")
                continue
            }
            val row = Row()
            row.permission           = permission
            row.positionChoiceOrder  = poco
            row.leaveOrderCancelRule = laco

            rows.add(row)
        }
        return true
    }

    /**
     * The defaults FORBIDDEN, FIFO and ALL are overwritten for every Row that getRows adds.
     */
    class Row: BaseRow() {
        var permission = ASStreamingPermittedFlagCode.FORBIDDEN
        var positionChoiceOrder = PositionChoiceOrderCode.FIFO
        var leaveOrderCancelRule = LeaveOrderAutoCancelCode.ALL
    }

    /**
     * Only customerno is set here. The interval and polling fields keep whatever values API gives
     * them.
     */
    init {
        parameter["customerno"] = customerNumber
    }
}
