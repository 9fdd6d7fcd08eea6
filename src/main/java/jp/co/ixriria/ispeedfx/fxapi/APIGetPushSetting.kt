/*
 * Sends the customer number as customerno and turns each response line into a Row holding a single
 * flag. The parsing sits in the companion so it can run without an instance, and getRows simply
 * delegates to it.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPushSetting(customerNumber: String) : API() {
    override fun name() = "APIGetPushSetting "

    companion object {
        fun parseLines(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
            lines.forEachIndexed { _, line ->
                if (line.size < 0) {
                    App.logI(TAG, "*** invalid row ${line.toTypedArray().contentToString()}")
                    return@forEachIndexed
                }
                rows.add(Row().apply {
                    // The flag is set only when column 0 equals "1"; an empty line returns from
                    // apply early, so its row is still added with the flag false.
                    this.executionAlertFlag = (line.getOrNull(0) ?: return@apply) == "1" // 約定案内通知フラグ
                })
            }
            return true
        }
    }

    init {
        parameter["customerno"] = customerNumber
    }

    open class Row : BaseRow() {
        var executionAlertFlag = false // 約定案内通知フラグ
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>) = parseLines(lines, rows)
}
