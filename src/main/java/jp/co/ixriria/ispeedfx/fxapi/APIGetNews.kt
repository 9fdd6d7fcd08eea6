/*
 * Builds a news list request from optional filters and parses each reply line into a news row. The
 * init block adds a key only for each filter that is given, and always adds the premium user flag.
 * getRows checks each line's width and its two code fields before copying the columns into a Row.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDDHHMMSSIII
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsCategoryCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetNews(from: Long? = null,
                 to: Long? = null,
                 keyword: String? = null,
                 source: NewsSourceCode? = null,
                 exNewsCode: String? = null,
                 exSource: NewsSourceCode? = null,
                 exBodyDate: Long? = null) : API() {

    override fun name(): String {
        return "APIGetNews"
    }

    init {
        // Each time bound is formatted with toStringYYYYMMDDHHMMSSIII, and a null bound sends no
        // key.
        if (from != null)
            parameter["nfd"] = from.toStringYYYYMMDDHHMMSSIII()
        if (to != null)
            parameter["ntd"] = to.toStringYYYYMMDDHHMMSSIII()
        if (keyword != null)
            parameter["kwd"] = keyword
        if (source != null)
            parameter["attr"] = source.codeString
        // The ex. keys come from exNewsCode, exSource and exBodyDate and are set independently of
        // the other filters.
        if (exNewsCode != null)
            parameter["ex.nsk"] = exNewsCode
        if (exSource != null)
            parameter["ex.attr"] = exSource.codeString
        if (exBodyDate != null)
            parameter["ex.nsd"] = exBodyDate.toStringYYYYMMDDHHMMSSIII()

        // With no logged-in account, or no flag on it, the value sent is 0.
        parameter["premiumuserflag"] = (App.loginAccount?.premiumUserFlag ?: 0).toString()
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            // A line needs at least eleven fields; the twelfth is optional.
            if (row.size < 11) {
                App.error(name(), "*** invalid row $row")
                continue
            }

            val sourceCode = NewsSourceCode.fromCodeString(row[1])
            val catCode = NewsCategoryCode.fromCodeString(row[9])
            // A source or category code that maps to no known value drops the whole line after
            // logging it.
            if (sourceCode == null || catCode == null) {
                App.error(name(), "*** invalid row $row")
                continue
            }

            val mrow = Row()
            mrow.newsCode = row[0]
            mrow.source = sourceCode
            mrow.bodyDate = NGDate.dateFromString(row[2])
            mrow.execDate = NGDate.dateFromString(row[3])
            mrow.bodyCode = row[4]
            // Tabs in the headline become single spaces.
            mrow.newsHeader = row[5].replace("\t", " ")
            mrow.bodyDay = NGDate.dateFromString(row[6])
            mrow.bodyTime = NGDate.dateFromString(row[7])
            mrow.sourceName = row[8]
            mrow.genreCode = catCode
            mrow.genre = row[10]
            // A missing twelfth field or a non-integer value gives 0.
            mrow.redTextFlag = row.getOrNull(index = 11)?.convertToIntOrNull() ?: 0

            rows.add(mrow)
        }

        return true
    }

    /**
     * getRows sets every field from a fixed column, so these defaults never reach the list of
     * rows.
     */
    class Row : BaseRow() {
        var newsCode: String = ""
        var source: NewsSourceCode = NewsSourceCode.UNKNOWN
        var bodyDate: Long = 0L
        var execDate: Long = 0L
        var bodyCode = ""
        var newsHeader = ""
        var bodyDay: Long = 0L
        var bodyTime: Long = 0L
        var sourceName = ""
        var genreCode: NewsCategoryCode = NewsCategoryCode.WITH_NO_SPECIFICATION
        var genre = ""
        var redTextFlag = 0
    }
}
