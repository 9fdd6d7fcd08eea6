/*
 * Builds a sub-account info request and turns each response line into a Row of account-open flags
 * and dates. The constructor fills the inherited parameter map: company code and login id always,
 * and customer number and binary-op detail flag only when they are given. getRows hands the lines
 * to the companion parseLines, which adds a Row for each valid line and skips the rest.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

@Suppress("UNUSED")
class APIGetSubAccountInfo(
        corporationCode: CorporationCode,
        loginId: String,
        customerNumber: String? = null,
        binaryOpDetailFlag: String? = null) : API() {

    override fun name() : String  {
        return "APIGetSubAccountInfo"
    }

    init {
        parameter["companycd"] = corporationCode.codeString
        parameter["lid"] = loginId

        // A null optional argument leaves its key out of the request entirely rather than sending
        // an empty value.
        if (customerNumber != null) {
            parameter["customerno"] = customerNumber
        }

        if (binaryOpDetailFlag != null) {
            parameter["binaryopdetailflag"] = binaryOpDetailFlag
        }
    }

    // sub account open flags and dates
    open class Row : BaseRow() {
        var mt4AccountOpenFlag : Boolean = false // mt4 account opened
        var mt4AccountOpenDate : Long = 0        // MT4口座新規建日
        var boAccountOpenFlag : Boolean = false  // BO account opened
        var boAccountOpenDate : Long = 0         // BO口座新規建日
        var secCfdAccountOpenFlag : Boolean = false // SecCFD account opened
        var secCfdAccountOpenDate : Long = 0    // SecCFD口座新規建日
        var comCfdAccountOpenFlag : Boolean = false // ComCFD account opened
        var comCfdAccountOpenDate : Long = 0    // ComCFD口座新規建日
        var boTestPassedFlag : String = ""       // バイナリーOP検定合格済みフラグ
        var boDepositHistoryFlag : Boolean = false   // バイナリーOP入金実績フラグ
        var boTrailingStopDate : Long = 0   // BOトレール新規建日
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }

    companion object {
        /**
         * Public in the companion so lines can be parsed without an instance; it always returns
         * true, even when every line was rejected.
         */
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            for (row in lines) {
                // A line with fewer than 8 columns is rejected and logged under API.TAG, so
                // indices 0 to 7 are always present below.
                if (row.size < 8) {
                    App.logE(API.TAG, "*** invalid row ${row.toTypedArray().contentToString()}")
                    continue
                }

                val r = Row()
                // A flag is true only for the exact text "1", so "0", "true" or a blank cell all
                // give false.
                r.mt4AccountOpenFlag = row.getOrNull(0)?.equals("1") ?: r.mt4AccountOpenFlag
                r.mt4AccountOpenDate = row.getOrNull(1)?.let { NGDate.dateFromString(it) } ?: r.mt4AccountOpenDate
                r.boAccountOpenFlag = row.getOrNull(2)?.equals("1") ?: r.boAccountOpenFlag
                r.boAccountOpenDate = row.getOrNull(3)?.let { NGDate.dateFromString(it) } ?: r.boAccountOpenDate
                r.secCfdAccountOpenFlag = row.getOrNull(4)?.equals("1") ?: r.secCfdAccountOpenFlag
                r.secCfdAccountOpenDate = row.getOrNull(5)?.let { NGDate.dateFromString(it) } ?: r.secCfdAccountOpenDate
                r.comCfdAccountOpenFlag = row.getOrNull(6)?.equals("1") ?: r.comCfdAccountOpenFlag
                r.comCfdAccountOpenDate = row.getOrNull(7)?.let { NGDate.dateFromString(it) } ?: r.comCfdAccountOpenDate
                // Columns 8 to 10 may be missing, and getOrNull then keeps the Row defaults, so an
                // 8-column line yields boTestPassedFlag "", boDepositHistoryFlag false and
                // boTrailingStopDate 0.
                r.boTestPassedFlag = row.getOrNull(8) ?: r.boTestPassedFlag
                r.boDepositHistoryFlag = row.getOrNull(9)?.equals("1") ?: r.boDepositHistoryFlag
                r.boTrailingStopDate = row.getOrNull(10)?.let { NGDate.dateFromString(it) } ?: r.boTrailingStopDate

                rows.add(r)
            }

            return true
        }
    }
}
