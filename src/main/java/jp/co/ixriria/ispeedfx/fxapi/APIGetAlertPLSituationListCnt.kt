/*
 * Requests an alert count for the given customer number; each non-empty response line yields a Row
 * holding that count from its first field.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.util.Log

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetAlertPLSituationListCnt(customerNumber: String) : API() {

    class Row : BaseRow() {
        var alertCount = 0                    // 警告件数
    }

    override fun name(): String = "APIGetAlertPLSituationListCnt"

    init {
        parameter["customerno"] = customerNumber
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>) : Boolean {
        for (f in lines) {
            // Lines without fields are logged and skipped rather than failing the call; true is
            // returned regardless, so an empty result means no usable line.
            if (f.size < 1) {
                App.LogMessage(name(), "*** invalid row ${f.toTypedArray().contentToString()}", level = Log.ERROR)
                continue
            }
            val row = Row()
            row.alertCount = f[0].convertToInt()      // 警告件数
            rows.add(row)
        }
        return true
    }
}
