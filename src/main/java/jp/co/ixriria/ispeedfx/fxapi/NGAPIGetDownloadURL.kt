/*
 * Requests a download URL with GET, choosing the Amazon or Android commonURL key from
 * App.isAmazonDevice, and parses the plain-text reply into one Row holding the URL.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

 class NGAPIGetDownloadURL : NGPseudoURLAPI() {

     override fun HTTPMethod(): String {
         return "GET"
     }

    override fun name(): String {
        return "NGAPIGetDownloadURL"
    }



    init {
        val url = if(App.isAmazonDevice) {
            commonURL("DownloadAmazon")
        } else {
            commonURL("DownloadAndroid")
        }

        this.url = url
    }

    override fun initialRetryCount(): Int {
        return 1
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    // 戻りデータはテキスト形式だがレコードは１行のみ
    // テキストはURLのみの構成
    /**
     * @param text 戻りデータのテキスト形式
     */
    override fun getRows(text: String, rows: MutableList<BaseRow>) : Boolean {
        // An empty reply adds no row and reports failure.
        if(text.count() == 0) {
            return false
        }

        val row = Row()
        // Every whitespace character is removed, including inner ones and line breaks, so " abc\n"
        // becomes "abc".
        row.url = text.replace("""\s""".toRegex(),"")

        rows.add(row)

        return true
    }

    class Row : BaseRow() {
        var url = ""
    }
}
