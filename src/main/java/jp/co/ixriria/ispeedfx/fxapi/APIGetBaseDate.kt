/*
 * Fetches the base date and stores it per line as the Long from NGDate.dateFromString, skipping
 * only empty lines. ignoreNetworkError returns true for this request, and getRows returns true
 * even when no row was added.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetBaseDate : API() {
    override fun name(): String {
        return "APIGetBaseDate"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { line ->
            if (line.count() < 1) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            val r = Row()
            // The parsed value is stored without being compared to illegalTime.
            r.baseDate = NGDate.dateFromString(line[0])
            rows.add(r)
        }
        return true
    }

    override fun ignoreNetworkError(): Boolean {
        return true
    }
    class Row : BaseRow() {
        var baseDate: Long = 0
    }
}
