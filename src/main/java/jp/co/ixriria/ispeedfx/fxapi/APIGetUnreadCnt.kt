package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

//===============================================================================
// 未読件数
//===============================================================================
class APIGetUnreadCnt(loginID: String? = null) : API() {

    override fun name(): String {
        return "APIGetUnreadCnt"
    }

    /**
     * lid is sent only when given; without it the server counts for the session's account.
     */
    init {
        loginID?.let {
            parameter["lid"] = it
        }
    }

    class Row : BaseRow() {
        var informationUnreadCount: Int = 0     // お知らせ未読件数
        var alertUnreadCount: Int = 0           // レートアラート未読件数
        var economicAlertUnreadCount: Int = 0   // 経済指標アラート未読件数
        var plAlertUnreadCount: Int = 0         // 損益アラート未読件数
    }

    /**
     * A line needs four integer counts; a shorter or non-numeric line is logged and skipped.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach {
            val counts = it.take(4).map { s -> s.convertToIntOrNull() }
            if (counts.size < 4 || counts.contains(null)) {
                App.writeLog(name(), "*** invalid row ${Arrays.toString(it.toTypedArray())}")
                return@forEach
            }
            val row = Row()
            row.informationUnreadCount = counts[0]!!
            row.alertUnreadCount = counts[1]!!
            row.economicAlertUnreadCount = counts[2]!!
            row.plAlertUnreadCount = counts[3]!!
            rows.add(row)
        }
        return true
    }
}
