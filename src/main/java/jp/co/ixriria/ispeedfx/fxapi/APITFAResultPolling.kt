/*
 * Polls for a TFA result and turns each response line into a Row of customer, corporation,
 * notification and login fields. The constructor sends both channel codes on every request and
 * each other value only when it is non-null. parseLines skips lines with fewer than ten fields and
 * reads fields 0–9 by position. It treats later fields as optional, keeping the Row default when
 * one is absent, and appends one Row per accepted line in input order.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.util.Log
import java.util.Arrays

import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ApplicationKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.UnreadFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APITFAResultPolling(customerNumber:String? = null, smschangeflag: String? = null,
                          cnl : TradeChannelCode, cnld : TradeChannelDetailCode,
                          sessionid: String? = null, bvsessionid: String? = null) : API() {
    companion object {

        // Line by line parsing
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

            for ( line in lines ) {
                // Fields 0 through 9 are read below with plain indexing, so a shorter line is
                // logged and skipped rather than indexed out of range.
                if ( line.count() <10 ) { // << incorrect value
                    Log.d(API.TAG, "*** invalid row ${Arrays.toString(line.toTypedArray())}")
                    continue
                }
                val row = Row()

                row.customerCode = line[0]
                row.customerName = line[1]
                row.customerNo = line[2]
                row.corporationCode = CorporationCode.fromCodeString(line[3])
                row.corporationName = line[4]
                // An unrecognized code string keeps the Row default through the elvis fallback.
                // corporationCode has no fallback and can end up null.
                row.unreadFlag = UnreadFlagCode.fromCodeString(line[5])?:row.unreadFlag
                row.importantNotificationFlag = ImportantNotificationFlagCode.fromCodeString(line[6])?:row.importantNotificationFlag
                row.preLoginTime = NGDate.dateFromString(line[7])
                row.accountType = AccountTypeCode.fromCodeString(line[8])?:row.accountType
                row.applicationKbn = ApplicationKbnCode.fromCodeString(line[9])?:row.applicationKbn
                // getOrNull yields null past the end of a short line, so the default stays. A flag
                // is true only for the exact string "1"; "0", "true" or an empty field all give
                // false.
                row.tfaFlag = line.getOrNull(10)?.equals("1")?:row.tfaFlag
                // A countdown field that is not an integer, such as an empty string, leaves
                // countdown at 0.
                row.countdown = line.getOrNull(11)?.toIntOrNull()?:row.countdown
                row.rank = line.getOrNull(12)?:row.rank
                row.loginID = line.getOrNull(13)?:row.loginID
                row.passwordChangePrompt = line.getOrNull(14)?.equals("1")
                    ?:row.passwordChangePrompt
                row.bankAccountFlag = line.getOrNull(15)?.equals("1")
                   ?:row.bankAccountFlag
                row.autoAuthFlag = line.getOrNull(16)?.equals("1")
                   ?:row.autoAuthFlag
                // The value at index 18 goes through toInt, so a field that is present must parse
                // as an integer; for example "2" sets 2.
                row.premiumUserFlag = line.getOrNull(18)?.toInt()?:row.premiumUserFlag

                rows.add(row)
            }

            return true
        }
    }

    /**
     * The trailing numbers give each value's response column. The initial values are the fallbacks
     * parseLines keeps when a column is missing or not recognized.
     */
    open class Row : BaseRow() {
        var customerCode = ""         // 0
        var customerName = ""         // 1
        var customerNo = ""           // 2
        var corporationCode : CorporationCode? = null  // 3
        var corporationName = ""      // 4
        var unreadFlag = UnreadFlagCode.NOT_EXISTS_UNREAD_NOTIFICATION            // 5
        var importantNotificationFlag = ImportantNotificationFlagCode.NOT_EXISTS_IMPORTANT_NOTIFICATION         // 6
        var preLoginTime:Long = 0     // 7
        var accountType = AccountTypeCode.RETAIL               // 8
        var applicationKbn = ApplicationKbnCode.LEVERAGE_COURCE         // 9
        var tfaFlag = false           // 10
        var countdown = 0             // 11
        var rank = ""                 // 12
        var loginID = ""              // 13
        var passwordChangePrompt = false   // 14
        var bankAccountFlag = false   // 15
        var autoAuthFlag = false      // 16

        var premiumUserFlag = 0

    }

    override fun name(): String {
        return "APITFAResultPolling "
    }

    /**
     * customerNumber is sent under the lid key, not customerno as in the other requests.
     */
    init {
      //      cnl, cnld, lid, smschangeflag, sessionid, bvsessionid
        customerNumber?.let { parameter.put("lid", it) }
        smschangeflag?.let { parameter.put("smschangeflag", "" + it) }
        cnl.let { parameter.put("cnl", it.codeString) }
        cnld.let { parameter.put("cnld", it.codeString) }
        sessionid?.let { parameter.put("sessionid", "" + it) }
        bvsessionid?.let { parameter.put("bvsessionid", "" + it) }
    }

    // Line by line parsing
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return parseLines(lines, rows)
    }
}
