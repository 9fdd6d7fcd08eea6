/*
 * Requests account information, optionally filtered by simulation flag and leverage course, and
 * turns the response lines into rows. The first line must describe the margin state and becomes
 * one MarginRow; any failure there stops parsing and returns false. Each following line becomes a
 * CurrencyBalanceRow, and a malformed one is logged and skipped without failing the call. Callers
 * therefore find the MarginRow first in rows, followed by zero or more currency balances in
 * response order.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.util.Log

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.LeverageCourseCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MarginCallStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MarginStatusCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SimulationFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

// 口座情報を取得する

class APIGetAccountInfo(simulationFlag: SimulationFlagCode? = null, leverageCourse: LeverageCourseCode? = null) : API() {

    /**
     * Holds the account-wide margin figures from the first response line; each var maps to a fixed
     * field index in getRows, and marginStatus is computed there from orderLevel and the ratio
     * thresholds rather than copied from the response.
     */
    class MarginRow : BaseRow() {
        var preAlarmRatio = 0.0
        var alarmRatio = 0.0
        var losscutRatio = 0.0
        var leverageCource = 0.0
        var marginStatus = MarginStatusCode.NORMAL
        var marginReceived = 0.0
        var noSetPL = 0.0
        var noSetSwap = 0.0
        var deposit = 0.0
        var payment = 0.0
        var noClosedPL = 0.0
        var netAssets = 0.0
        var cashFlow = 0.0
        var margin = 0.0
        var orderedMargin = 0.0
        var totalMargin = 0.0
        var orderPower = 0.0
        var orderLevel = 0.0
        var preAlarmCash = 0.0
        var alarmCash = 0.0
        var losscutCash = 0.0
        var losscutB = 0.0
        var losscutA = 0.0
        var losscutC = 0.0
        var losscutD = 0.0
        var losscutE = 0.0
        /**
         * This default is always replaced when getRows accepts a line, because field 26 must parse
         * to a valid code.
         */
        var marginCallStatus = MarginCallStatusCode.FORBIDDEN
        var leverage = 0.0
        var marginRatio = 0.0
        var plBookTotalTheDay = 0.0              // 当日分評価損益
        var swapTotalTheDay = 0.0            // 当日分スワップポイント
    }

    /**
     * One of these is built for each currency line after the first; fields 0 to 10 are required,
     * and field 11 (the rate timestamp) is optional.
     */
    class CurrencyBalanceRow : BaseRow() {
        var currency = CurrencyCode.USD       // 通貨コード
        var balance = 0.0                     // 残高
        var balanceYen = 0.0                  // 円換算残高
        var rateYen = 0.0                     // 通貨円レート
        var marginReceived = 0.0              // 評価損益（未確定）
        var deposit = 0.0                     // 入金
        var payment = 0.0                     // 出金
        var noSetPL = 0.0                     // 決済損益
        var noSetSwap = 0.0                   // 決済損益(スワップポイント)
        var otherCashFlow = 0.0               // その他
        var currencyPairYen = 0               // 通貨ペア
        var rateYenDate = 0L                  // 通貨円レート更新時刻
    }

    override fun name(): String = "APIGetAccountInfo "
    
    /**
     * Only non-null arguments are sent, so omitting either one leaves that key out of the request
     * parameters entirely.
     */
    init {
        simulationFlag?.let {
            parameter["sfg"] = it.codeString
        }

        leverageCourse?.let {
            parameter["lvc"] = it.codeString
        }
    }

    /**
     * Returns false only when the first line is absent or invalid, and then rows gets nothing,
     * because the MarginRow is added only after all of its checks pass.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>) : Boolean {

        val row = MarginRow()

        if (lines.isEmpty()) {
            App.LogMessage(name(), "*** invalid row", level = Log.ERROR)
            return false
        }

        lines[0].let {
            // plBookTotalTheDay / swapTotalTheDay are read from indexes 29 and 30
            if (it.size < 31) {
                App.LogMessage(name(), "*** invalid row", level = Log.ERROR)
                return false
            }
            // Field 4 must parse to a MarginStatusCode for the line to be accepted, but the stored
            // marginStatus is recomputed below from orderLevel.
            val marginStatus = MarginStatusCode.fromStringCode(it[4])
            val marginCallStatus = MarginCallStatusCode.fromCodeString(it[26])
            if (marginStatus == null || marginCallStatus == null) {
                App.LogMessage(name(), "*** invalid row ${it.toTypedArray().contentToString()}", level = Log.ERROR)
                return false
            }
            row.preAlarmRatio = it[0].convertToDouble()
            row.alarmRatio = it[1].convertToDouble()
            row.losscutRatio = it[2].convertToDouble()
            row.leverageCource = it[3].convertToDouble()
            row.marginReceived = it[5].convertToDouble()
            row.noSetPL = it[6].convertToDouble()
            row.noSetSwap = it[7].convertToDouble()
            row.deposit = it[8].convertToDouble()
            row.payment = it[9].convertToDouble()
            row.noClosedPL = it[10].convertToDouble()
            row.netAssets = it[11].convertToDouble()
            row.cashFlow = it[12].convertToDouble()
            row.margin = it[13].convertToDouble()
            row.orderedMargin = it[14].convertToDouble()
            row.totalMargin = it[15].convertToDouble()
            row.orderPower = it[16].convertToDouble()
            row.orderLevel = it[17].convertToDouble()
            row.preAlarmCash = it[18].convertToDouble()
            row.alarmCash = it[19].convertToDouble()
            row.losscutCash = it[20].convertToDouble()
            row.losscutB = it[21].convertToDouble()
            row.losscutA = it[22].convertToDouble()
            row.losscutC = it[23].convertToDouble()
            row.losscutD = it[24].convertToDouble()
            row.losscutE = it[25].convertToDouble()
            row.marginCallStatus = marginCallStatus
            row.leverage = it[27].convertToDouble()
            row.marginRatio = it[28].convertToDouble()
            row.plBookTotalTheDay = it[29].convertToDouble()
            row.swapTotalTheDay = it[30].convertToDouble()

            // Status bands compare orderLevel with the thresholds: with preAlarmRatio 150 and
            // alarmRatio 100, 160 gives NORMAL, 120 gives PRE_ALERT and 80 gives ALERT; a NaN
            // orderLevel counts as NORMAL, and if no branch matches, the default NORMAL stays.
            if (row.orderLevel.isNaN()) {
                row.marginStatus = MarginStatusCode.NORMAL
            }
            else if (row.orderLevel >= row.preAlarmRatio) {
                row.marginStatus = MarginStatusCode.NORMAL
            }
            else if ((row.alarmRatio <= row.orderLevel) && (row.orderLevel < row.preAlarmRatio)) {
                row.marginStatus = MarginStatusCode.PRE_ALERT
            }
            else if (row.orderLevel < row.alarmRatio) {
                row.marginStatus = MarginStatusCode.ALERT
            }
            // Negative net assets override any band chosen above, so INSUFFICIENT wins even when
            // orderLevel looks healthy.
            if (row.netAssets < 0.0) {
                row.marginStatus = MarginStatusCode.INSUFFICIENT
            }
            rows.add(row)
        }

        // Currency lines are independent: a bad one is logged and skipped with return@let, which
        // leaves only this iteration, so the loop goes on and the method still returns true.
        for (i in 1 until lines.size) {
            lines[i].let {
                if (it.size < 11) {
                    App.LogMessage(name(), "*** invalid row ${it.toTypedArray().contentToString()}", level = Log.ERROR)
                    return@let
                }
                val row2 = CurrencyBalanceRow()
                val currency = CurrencyCode.fromCodeString(it[0])
                // Field 10 must be an integer, and together with a known currency code it is
                // required for the row to be kept.
                val pairYen = it[10].convertToIntOrNull()
                if (currency == null || pairYen == null) {
                    App.LogMessage(name(), "*** invalid row ${it.toTypedArray().contentToString()}", level = Log.ERROR)
                    return@let
                }
                row2.currency = currency // 通貨コード
                row2.balance = it[1].convertToDouble() // 残高
                row2.balanceYen = it[2].convertToDouble() // 円換算残高
                row2.rateYen = it[3].convertToDouble() // 通貨円レート
                row2.marginReceived = it[4].convertToDouble() // 評価損益（未確定）
                row2.deposit = it[5].convertToDouble() // 入金
                row2.payment = it[6].convertToDouble() // 出金
                row2.noSetPL = it[7].convertToDouble() // 決済損益
                row2.noSetSwap = it[8].convertToDouble() // 決済損益（スワップポイント）
                row2.otherCashFlow = it[9].convertToDouble() // その他
                row2.currencyPairYen = pairYen // 通貨ペア(JPY)
                // A line with only 11 fields passes an empty string here instead of indexing past
                // the end.
                row2.rateYenDate = NGDate.dateFromString(it.getOrNull(11) ?: "") // 通貨円レート更新時刻

                rows.add(row2)
            }
        }
        return true
    }
}
