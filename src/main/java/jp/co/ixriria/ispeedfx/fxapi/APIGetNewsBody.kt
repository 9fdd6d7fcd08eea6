/*
 * Requests one news body by code, source and date, and wraps the first field of each reply line in
 * a Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetNewsBody(bodyCode: String, source: NewsSourceCode, execDate: Long) : API() {

    override fun name(): String {
        return "APIGetNewsBody"
    }

    init {
        parameter["nsk"] = bodyCode
        parameter["attr"] = source.codeString
        // Only the date part is sent, through toStringYYYYMMDD, unlike the list request's
        // toStringYYYYMMDDHHMMSSIII bounds.
        parameter["nsd"] = execDate.toStringYYYYMMDD()
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            // Lines with no fields are logged and skipped; fields after the first are ignored.
            if (row.size < 1) {
                App.error(name(), "*** invalid row $row")
                continue
            }

            val mrow = Row().apply {
                newsBody = row[0]
            }

            rows.add(mrow)
        }

        return true
    }

    class Row : BaseRow() {
        var newsBody = ""
    }
}
