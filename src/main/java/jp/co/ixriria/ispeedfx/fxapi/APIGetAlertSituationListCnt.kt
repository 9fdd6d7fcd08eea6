/*
 * Fetches a count of alert situations and returns it as a Row holding alertCount. Each line's
 * first field is parsed as an Int, and empty lines or non-numeric counts are logged and skipped.
 * rows may therefore stay empty while getRows still returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.util.Arrays

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetAlertSituationListCnt : API() {
    override fun name(): String {
        return "APIGetAlertSituationListCnt"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { line ->

            if (line.count() < 1) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }

            // Only the first field is read, and any later fields are ignored.
            val count = line[0].convertToIntOrNull()
            if (count == null) {
                App.simpleLog(name(), "*** invalid row " + Arrays.toString(line.toTypedArray()));
                return@forEach
            }
            val r = Row()
            r.alertCount = count
            rows.add(r)
        }
        return true
    }

    class Row : BaseRow() {
        var alertCount: Int = 0
    }
}
