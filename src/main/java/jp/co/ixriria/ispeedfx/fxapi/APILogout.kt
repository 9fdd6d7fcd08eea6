/*
 * Builds the logout request, adding each identifier to the inherited parameter map only when it is
 * given, and keeps an optional callback in logoutHandler for other code to invoke.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

// ログアウト
class APILogout(
    customerNumber: String? = null,
    customerCode: String? = null,
    operatorID: String? = null,
    handler: (() -> Unit)? = null,
) : API() {
    var logoutHandler: (() -> Unit)? = null

    override fun name(): String {
        return "APILogout "
    }

    /**
     * The response body is ignored, and every call reports success.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

    init {
        customerNumber?.let {
            parameter["customerno"] = customerNumber
        }
        customerCode?.let {
            parameter["clientcd"] = customerCode
        }
        operatorID?.let {
            parameter["opid"] = operatorID
        }
        logoutHandler = handler
    }
}
