/*
 * Requests one customer's list of economic-alert occurrences. Each response line with at least
 * five fields becomes a Row, and shorter lines are logged and skipped. Rows keep the response
 * order, and the call reports success regardless of how many lines were skipped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * ビジネス操作の種類：情報取得
 *　機能概要：経済指標アラートの状況一覧を取得する　
 */
internal class APIGetEconomicAlertSituationList(customerNumber: String) : API() {
    /**
     * リクエスト
     */
    init {
        parameter["customerno"] = customerNumber
    }
    override fun name(): String = APIGetEconomicAlertSituationList::class.java.simpleName

    /**
     * レスポンス
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { l->
            if(l.size < 5){ // 最低フィールド数
                App.shared.log.e(name(), "*** invalid row ${l.toTypedArray().contentToString()}")
                return@forEach // foreach continue
            }
            // Fields are taken by position: number, date, country code, indicator name and timing
            // code. Anything past index 4 is ignored.
            Row().also{
                it.occurNumber = l[0].convertToInt()
                it.occurDate = l[1]
                it.countryCode = l[2]
                it.economicName = l[3]
                it.timingCode = l[4].convertToInt()
                rows.add(it)
            }
        }
        // The result is true even when every line was skipped or the list was empty.
        return true
    }

    class Row : BaseRow() {
        var occurNumber = 0
        var occurDate = ""
        var countryCode = ""
        var economicName = ""
        var timingCode = 0
    }
}
