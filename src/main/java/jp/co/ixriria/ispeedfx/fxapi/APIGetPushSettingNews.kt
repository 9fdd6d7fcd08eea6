/*
 * Sends customerno and turns each response line into a one-flag Row. The companion parser holds
 * the logic so it can be reused without a request object, and getRows calls through to it
 * unchanged.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPushSettingNews(customerNumber: String) : API() {
    override fun name() = "APIGetPushSettingNews "

    companion object {
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            lines.forEachIndexed { _, line ->
                if (line.size < 0) {
                    App.logI(TAG, "*** invalid row ${line.toTypedArray().contentToString()}")
                    return@forEachIndexed
                }
                rows.add(Row().apply {
                    // Any value other than "1" gives false, and a line with no columns still adds
                    // a Row with the default false.
                    this.newsPushFlag = (line.getOrNull(0) ?: return@apply) == "1"
                })
            }
            return true
        }
    }

    init {
        parameter["customerno"] = customerNumber
    }

    open class Row : BaseRow() {
        var newsPushFlag = false // ニュースプッシュフラグ
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>) = parseLines(lines, rows)
}
