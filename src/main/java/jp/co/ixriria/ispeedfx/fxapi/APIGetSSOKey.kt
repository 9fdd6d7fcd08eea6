/*
 * Requests a key for a user name and system code, sending the enum's codeString as ssosystem.
 * Column 0 of each response line becomes a Row's key.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.SSOSystemCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSSOKey(username: String, ssosystem: SSOSystemCode) : API() {
    override fun name() = "APIGetSSOKey"

    init {
        parameter["j_username"] = username
        parameter["ssosystem"] = ssosystem.codeString
    }

    class Row : BaseRow() {
        var ssoKey = "" // SSOリンク用キー
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEachIndexed { _, line ->
            if (line.size < 1) {
                App.logI(name(), "*** invalid row ${line.toTypedArray().contentToString()}")
                return@forEachIndexed
            }
            rows.add(Row().apply {
                this.ssoKey = line[0] // SSOリンク用キー
            })
        }
        return true
    }
}
