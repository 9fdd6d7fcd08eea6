/*
 * Fetches a plain-text promotion setting from the Amazon or Android endpoint, picked once in init,
 * and parses the comma-separated body into one Row of order, login and interval counts. Status
 * codes from 400 to 599 are also accepted, so an error body still reaches getRows. There an empty
 * body gives a zero-filled Row and still counts as success.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPICheckDemoPromotionFlag(): NGPseudoURLAPI() {
    class Row(): BaseRow() {
        var orderCount: Int = 0
        var loginCount: Int = 0
        var interval: Int = 0
    }

    override fun name(): String =
            "CheckDemoPromotionFlag"

    init {
        if (App.isAmazonDevice)
            url = commonURL("DemoPromotionFlagAmazon")
        else
            url = commonURL("DemoPromotionFlagAndroid")
    }

    override fun HTTPMethod(): String = "GET"

    override fun checkStatusCode(sc: Int): Boolean {
        var flg = super.checkStatusCode(sc)
        if (!flg)
            if (sc in 400..599)
                flg = true
        return flg
    }

    /**
     * Whitespace is stripped first, so " order=3, login=5, interval=7 " becomes
     * order=3,login=5,interval=7 and yields 3, 5 and 7. Fields are matched by substring in that
     * order, and unknown fields are skipped. Fewer than three fields fails the parse.
     */
    override fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        var plainText = text.replace("\\s".toRegex(), "")

        if (plainText.length == 0) {
            rows.add(Row())
            return true
        }

        val ary = plainText.split(",")

        if (ary.size < 3) {
            return false
        }

        val row = Row()
        for (i in ary.indices) {
            if (ary[i].contains("order"))
                row.orderCount = ary[i].replace("order=", "").convertToInt()
            else if (ary[i].contains("login"))
                row.loginCount = ary[i].replace("login=", "").convertToInt()
            else if (ary[i].contains("interval")) {
                row.interval = ary[i].replace("interval=", "").convertToInt()
            }
        }
        rows.add(row)
        return true
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }
}
