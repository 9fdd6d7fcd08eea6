/*
 * Requests system data and reads one timestamp from the response.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSystemData : API() {

    override fun name() : String {
        return "APIGetSystemData"
    }

    class Row : BaseRow() {
        var time : Long = 0
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // Only the first cell of the first line is used; an empty response returns false and adds
        // no Row.
        val timeText = lines.firstOrNull()?.firstOrNull()

        if (timeText == null)
            return false

        val r = Row()
        r.time = NGDate.dateFromString(timeText)
        rows.add(r)

        return true
    }
}
