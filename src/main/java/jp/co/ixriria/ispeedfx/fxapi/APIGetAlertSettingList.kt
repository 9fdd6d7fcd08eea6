/*
 * Requests the alert settings list, optionally limited to one currency pair sent as parameter
 * "tkt", and turns each response line into a Row. getRows walks every line, logs and skips any
 * line that has fewer than six fields or whose pair code, alert number, status, bid/ask or
 * more/less field fails to parse, and appends the rest to rows. Fields arrive as pair, alert
 * number, status, bid/ask, trigger rate, more/less, so the more/less value is read from index 5
 * before the rate at index 4. It returns true however many lines were skipped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/// アラート設定の一覧を取得する
//戻り値は通貨ペア・アラートNo.・アラート状態区分・売買区分・トリガーレート・以上か以下か
class APIGetAlertSettingList(currencyPairCode: Int? = null) : API() {
    override fun name(): String {
        return "APIGetAlertSettingList"
    }

    init {
        // The parameter is added only when a pair code is given; null leaves the request
        // unfiltered.
        currencyPairCode?.let {
            parameter.put("tkt", it.toString())
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { line ->
            if (line.count() < 6) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            val r = Row()
            val currencyPairCode = line[0].convertToIntOrNull()
            val frontNumber = line[1].convertToIntOrNull()
            val alertStatusType = AlertStatusKbnCode.fromCodeString(line[2])
            val bidAsk = BidAskCode.fromCodeString(line[3])
            val moreLess = MoreLessCode.fromCodeString(line[5])
            // The trigger rate at index 4 is not part of this check; it goes through
            // convertToDouble as is.
            if (currencyPairCode == null || frontNumber == null ||
                alertStatusType == null || bidAsk == null || moreLess == null) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            r.currencyPairCode = currencyPairCode
            r.frontNumber = frontNumber
            r.alertStatusType = alertStatusType
            r.bidAsk = bidAsk
            r.triggerRate = line[4].convertToDouble()
            r.moreLess = moreLess

            rows.add(r)
        }
        return true
    }

    /**
     * These defaults are placeholders, because getRows sets every field before it adds a Row.
     */
    class Row: BaseRow() {
        var currencyPairCode: Int = 0
        var frontNumber: Int = 0
        var triggerRate: Double = 0.0
        var alertStatusType: AlertStatusKbnCode = AlertStatusKbnCode.WATCHING
        var bidAsk: BidAskCode = BidAskCode.BID
        var moreLess: MoreLessCode = MoreLessCode.MORE
    }
}
