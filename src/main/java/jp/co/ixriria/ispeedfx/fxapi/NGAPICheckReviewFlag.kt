/*
 * Fetches review-prompt data from the Amazon or Android endpoint chosen in init, and accepts
 * 400–599 statuses so error bodies are still parsed. getRows strips whitespace, splits on commas
 * and fills one Row with order and login counts plus the server's version. It also flags whether
 * that version equals the one fixed in the code.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPICheckReviewFlag(): NGPseudoURLAPI() {
    class Row(): BaseRow() {
        var orderCount: Int = 0
        var loginCount: Int = 0
        var latestVersion: String = ""
        var isLatestVersion: Boolean = false
    }

    override fun name(): String =
            "NGAPICheckReviewFlag"

    init {
        if (App.isAmazonDevice) {
            url = commonURL("ReviewInfoURLAmazon")
        } else {
            url = commonURL("ReviewInfoURLAndroid")
        }
    }

    override fun HTTPMethod(): String =
            "GET"

    override fun checkStatusCode(sc: Int): Boolean {
        var flg = super.checkStatusCode(sc)
        if (!flg)
            if (sc in 400..599)
                flg = true
        return flg
    }

    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        var plainText = text.replace("\\s".toRegex(), "")

        // An empty body counts as success with a default Row: zero counts, an empty version and
        // isLatestVersion false.
        if (plainText.length == 0) {
            rows.add(Row())
            return true
        }

        val ary = plainText.split(",")

        if (ary.size < 3) {
            return false
        }

        val row = Row()
        // Fields are matched by substring in the order order, login, version; unknown fields are
        // skipped and a repeated key overwrites the earlier value. For example, version=2.23.3
        // sets isLatestVersion true, while version=2.24.0 leaves it false.
        for (i in ary.indices) {
            if (ary[i].contains("order"))
                row.orderCount = ary[i].replace("order=", "").convertToInt()
            else if (ary[i].contains("login"))
                row.loginCount = ary[i].replace("login=", "").convertToInt()
            else if (ary[i].contains("version")) {
                var s = ary[i].replace("version=", "")
                row.latestVersion = s
                // サーバと比較し最新版かどうかフラグを設定
                row.isLatestVersion = "2.23.3" == s
            }
        }
        rows.add(row)
        return true
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }
}
