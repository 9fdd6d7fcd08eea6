/*
 * Base for APIs that fetch a configured URL directly. url is looked up by key through commonURL.
 * Subclasses override the text-based getRows and checkStatusCode, whose defaults both return
 * false, as does the list-based getRows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import java.net.MalformedURLException
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.ng.BaseRow

// 疑似APIとして直接HTTPGETするためのAPI
open class NGPseudoURLAPI : API() {
    override fun name(): String {
        return "NGPseudoURLAPI "
    }

    var url: String = ""

    fun commonURL(key: String): String {
        // A key missing from Addresses.URLs gives an empty url.
        return Addresses.URLs[key] ?: ""
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return false
    }

    @Throws(MalformedURLException::class)
    open fun getRows(text: String, rows: MutableList<BaseRow>): Boolean {
        return false
    }

    open fun checkStatusCode(code: Int): Boolean {
        return false
    }
}
