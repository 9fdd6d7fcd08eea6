/*
 * Builds the request that authenticates with an SSO key and turns each response line into an
 * APILogin.Row, so callers get the same row shape as a login. Each line is checked before any
 * field is copied. Lines that fail the check are logged under name() and skipped rather than
 * failing the call, so getRows always returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.logE
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ApplicationKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.UnreadFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIWLAuthenticateSSOKey(ssokey : String, firstTimeFlag: Boolean?, channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID) : API() {

    override fun name(): String {
        return "WLAPIAuthenticateSSOKey"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (tokens in lines) {
            if (tokens.size < 10) {
                logE(name(), "*** invalid row ${Arrays.toString(tokens.toTypedArray())}")
                continue
            }
            // Field 3 must be an integer, but its value is only checked and never stored. A
            // non-numeric value such as "x" rejects the whole line.
            val number = tokens.getOrNull(3)?.toIntOrNull()
            val unreadFlag = UnreadFlagCode.fromCodeString(tokens[5])
            val impNotificationFlag = ImportantNotificationFlagCode.fromCodeString(tokens[6])
            val accountType = AccountTypeCode.fromCodeString(tokens[8])
            val npcKbn = ApplicationKbnCode.fromCodeString(tokens[9])
            // The line is also rejected if any of the four codes fails to parse. Fields after
            // index 9 are ignored.
            if (number == null || unreadFlag == null || impNotificationFlag == null ||
                    accountType == null || npcKbn == null) {
                logE(name(), "*** invalid row ${Arrays.toString(tokens.toTypedArray())}")
                continue
            }
            val row = APILogin.Row()
            row.customerCode = tokens[0]
            row.customerName = tokens[1]
            row.customerNo = tokens[2]
            row.corporationName = tokens[4]
            row.unreadFlag = unreadFlag
            row.importantNotificationFlag = impNotificationFlag
            row.preLoginTime = NGDate.dateFromString(tokens[7])
            row.accountType = accountType
            row.applicationKbn = npcKbn
            rows.add(row)
        }
        return true
    }

    init {
        ignorePause = true
        parameter["ssokey"] = ssokey
        // true becomes "1" and false becomes "0". A null value leaves the key out, and a null
        // channelDetail leaves out cnld in the same way.
        firstTimeFlag?.let { parameter["firsttimeflag"] =  if (it) "1" else "0"}
        channelDetail?.let { parameter["cnld"] =  it.codeString }
    }
}
