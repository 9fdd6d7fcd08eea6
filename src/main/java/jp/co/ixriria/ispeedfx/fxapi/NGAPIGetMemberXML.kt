/*
 * Fetches the member XML with GET from the MemberXML commonURL key, with initialRetryCount 1, and
 * stores the reply text unchanged in a single Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetMemberXML: NGPseudoURLAPI() {
    override fun HTTPMethod(): String {
        return "GET"
    }

    init {
        this.url = commonURL("MemberXML")
    }

    override fun initialRetryCount(): Int {
        return 1
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    // 戻りデータはテキスト形式だがレコードは１行のみ
    /**
     * @param text 戻りデータのテキスト形式
     */
    override fun getRows(text: String, rows: MutableList<BaseRow>) : Boolean {
        // An empty reply adds no row and returns false.
        if(text.count() == 0) {
            return false
        }

        var row = Row()

        row.xml = text

        rows.add(row)

        return true
    }

    class Row : BaseRow() {
        var xml = ""
    }
}
