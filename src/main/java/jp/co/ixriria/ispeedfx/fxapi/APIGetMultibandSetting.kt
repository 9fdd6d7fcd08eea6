/*
 * Requests band settings for a set of currency pairs and parses each reply line into a five-field
 * row. It is marked as a polling request whose network errors are ignored.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToLong
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetMultibandSetting: API {

    override fun name(): String {
        return "APIGetMultibandSetting "
    }

    constructor(currencyPairCodes: List<Int>?) : super() {
       currencyPairCodes?.let {
           // Keys are one-based; for example, codes [3, 7] give tka[1].tkt=3 and tka[2].tkt=7, and
           // a null list sends no pair keys.
           for ((i, tkt) in it.withIndex()) {
               val idx = i + 1
               parameter["tka[$idx].tkt"] = "$tkt"
           }
       }

        isPollingAPI = true
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            // Lines shorter than five fields are logged and skipped; any extra fields are ignored.
            if (row.size < 5) {
                App.error(name(), "*** invalid row $row")
                continue
            }

            val mrow = Row(row.toTypedArray())
            rows.add(mrow)
        }

        return true
    }

    override fun ignoreNetworkError(): Boolean {
        return true
    }

    class Row(row: Array<String>) : BaseRow() {
        val currencyPairCode: Int = row[0].convertToInt()
        val bandID: Int = row[1].convertToInt()
        val maxQuantity: Long = row[2].convertToLong()
        val bidSpread: Double = row[3].convertToDouble()
        val askSpread: Double = row[4].convertToDouble()
    }
}
