/*
 * Builds a proxy login request from a client code, an optional password and operator credentials,
 * and turns each response line into a login row. The constructor puts the inputs into the
 * inherited parameter collection under fixed keys. getRows then reads fields by position, converts
 * five of them to code enums, and adds a row only when all five convert. Rows reuse the login
 * call's row type.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AccountTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ApplicationKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ImportantNotificationFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.UnreadFlagCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * The password key is written only when a password is given, so a null password sends no
 * j_password entry.
 */
class APIProxyLogin(username: String, password: String? = null, operatorID: String, operatorPassword: String) : API() {
    class Row : APILogin.Row()
    override fun name(): String = "APIProxyLogin"
    init {
        parameter.put("clientcd", username)
        password?.let {
            parameter.put("j_password", it)
        }
        parameter.put("opid", operatorID)
        parameter.put("oppassword", operatorPassword)
    }

    /**
     * Always returns true: bad lines are logged and skipped rather than failing the whole
     * response. A line needs at least ten fields because index 9 is the last field read.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (line in lines) {
            if (line.size < 10) {
                App.writeLog(name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                continue
            }
            val corporationCode = CorporationCode.fromCodeString(line[3])
            val unreadFlag = UnreadFlagCode.fromCodeString(line[5])
            val importantNotificationFlag = ImportantNotificationFlagCode.fromCodeString(line[6])
            val accountType = AccountTypeCode.fromCodeString(line[8])
            val applicationKbnCode = ApplicationKbnCode.fromCodeString(line[9])
            if (corporationCode != null && unreadFlag != null && importantNotificationFlag != null && accountType != null && applicationKbnCode != null) {
                val row = Row()
                row.customerCode = line[0]
                row.customerName = line[1]
                row.customerNo = line[2]
                row.corporationCode = corporationCode
                row.corporationName = line[4]
                row.unreadFlag = unreadFlag
                row.importantNotificationFlag = importantNotificationFlag
                row.preLoginTime = NGDate.dateFromString(line[7])
                row.accountType = accountType
                row.applicationKbn = applicationKbnCode
                rows.add(row)
                continue
            }
            App.writeLog(name(), "*** invalid row ${line.toTypedArray().contentToString()}")
        }
        return true
    }
}
