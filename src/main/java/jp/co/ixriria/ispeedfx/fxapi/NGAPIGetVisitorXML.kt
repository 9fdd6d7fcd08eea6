/*
 * Fetches the visitor XML with GET and stores the raw, unparsed body in a single Row. An empty
 * body returns false and adds no row. initialRetryCount is 1, and the class reports itself as a
 * boot-process API.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetVisitorXML : NGPseudoURLAPI() {
    init {
        this.url = commonURL("VisitorXML")
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        if (text.isEmpty()) return false

        val row = Row()
        row.xml = text
        rows.add(row)
        return true
    }

    override fun initialRetryCount(): Int {
        return 1
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    class Row : BaseRow() {
        var xml: String = ""
    }
}
