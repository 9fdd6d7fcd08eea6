/*
 * Adds no request parameters and ignores response lines; getRows always reports success.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIResetDemoAccount : API() {
    override fun name(): String = "APIResetDemoAccount"
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>) = true
}
