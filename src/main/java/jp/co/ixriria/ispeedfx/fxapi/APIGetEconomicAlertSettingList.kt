/*
 * Requests one customer's economic-alert settings and splits the response into one header and a
 * list of country entries. The first line must hold three integer fields: alert flag, timing code
 * and importance code. If it does not, getRows returns false and adds nothing. Otherwise the
 * HeaderRow is appended first, followed by one BodyRow per remaining line.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * ビジネス操作の種類：情報取得
 *　機能概要：経済指標アラート機能の有効/無効、対象国の設定を取得する　
 */
internal class APIGetEconomicAlertSettingList(customerNumber: String) : API() {
    /**
     * リクエスト
     */
    init {
        parameter["customerno"] = customerNumber
    }
    override fun name(): String = APIGetEconomicAlertSettingList::class.java.simpleName

    /**
     * レスポンス
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines[0].let {
            // A short header returns false without logging, unlike the parse failure below.
            if (it.size < 3) {
                return false
            }
            val headerRow = HeaderRow()
            val alertFlag = it[0].convertToIntOrNull()
            val timingCode = it[1].convertToIntOrNull()
            val importanceCode = it[2].convertToIntOrNull()
            if(null == alertFlag || null == timingCode || null == importanceCode){
                App.shared.log.e(name(), "*** invalid row ${it.toTypedArray().contentToString()}")
                return false
            }
            headerRow.apply {
                this.economicAlertFlag = alertFlag
                this.timingCode = timingCode
                this.importanceCode = importanceCode
            }
            // The header goes in before any body rows, so a consumer can take the first appended
            // row as the HeaderRow.
            rows.add(headerRow)

            (0 until (lines.size - 1)).forEach {i-> // 先頭行抜く
                val l = lines[i + 1]
                BodyRow().also{
                    // Only the first field of a body line is used; any others are ignored.
                    it.countryCode = l[0]
                    rows.add(it)
                }
            }

            return true

        }
    }

    class HeaderRow : BaseRow() {
        var economicAlertFlag: Int = 0 // 経済指標アラート有効フラグ
        var timingCode: Int = 0
        var importanceCode: Int = 0
    }
    class BodyRow: BaseRow(){
        var countryCode: String = "" // 国コード
    }
}
