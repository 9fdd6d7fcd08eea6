/*
 * Requests the list of alerts that have fired, sending occurno only when an occurrence number is
 * given, and maps each response line to a Row. Fields are read as occurrence number, date, pair
 * code, bid/ask, more/less and message body. A line is logged and skipped if it has fewer than six
 * fields or any of the first five fails to parse, and the date counts as failed when
 * NGDate.dateFromString returns illegalTime. getRows returns true even when every line is skipped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.illegalTime
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//発生したアラートの一覧を取得する。occuredNumberを指定した場合はoccurnoパラメータとして送る。
class APIGetAlertSituationList(occuredNumber: Int? = null) : API() {
    override fun name(): String {
        return "APIGetAlertSituationList "
    }

    init {
        occuredNumber?.let {
            parameter.put("occurno", it.toString())
        }
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { line ->
            if (line.count() < 6) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            val occuredNumber = line[0].convertToIntOrNull()
            val occuredDate = NGDate.dateFromString(line[1])
            val currencyPairCode = line[2].convertToIntOrNull()
            val bidAsk = BidAskCode.fromCodeString(line[3])
            val moreLess = MoreLessCode.fromCodeString(line[4])
            // For example, a line whose date field does not parse yields illegalTime and is
            // dropped even when its other fields are valid.
            if (occuredNumber == null || occuredDate == illegalTime || currencyPairCode == null || bidAsk == null || moreLess == null) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            val r = Row()
            r.occuredNumber = occuredNumber
            r.occuredDate = occuredDate
            r.currencyPairCode = currencyPairCode
            r.bidAsk = bidAsk
            r.moreLess = moreLess
            // The body at index 5 is stored without a check, so an empty string is kept.
            r.body = line[5]

            rows.add(r)
        }
        return true
    }

    class Row : BaseRow() {
        var currencyPairCode: Int = 0
        /**
         * Holds the Long produced by NGDate.dateFromString for the occurrence time.
         */
        var occuredDate: Long = 0
        var occuredNumber: Int = 0
        var bidAsk: BidAskCode = BidAskCode.BID
        var moreLess: MoreLessCode = MoreLessCode.MORE
        var body: String =""

    }
}
