/*
 * Sends a request named "WLAPIGetSSOKey" that carries a company code and a client code. It turns
 * each response line into an APIGetSSOKey.Row whose ssoKey is the first column.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorporationCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class WLAPIGetSSOKey(corporationCode: CorporationCode, clientcd: String) : API() {
    override fun name(): String {
        return "WLAPIGetSSOKey"
    }
    init {
        parameter["companycd"] = corporationCode.codeString
        parameter["clientcd"] = clientcd
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for(cols in lines) {
            // A line with no columns is logged and skipped. The method still returns true even if
            // every line was skipped.
            if( cols.size < 1 ) {
                App.writeLog(name(), "*** invalid row ${cols.toTypedArray().contentToString()}")
                continue
            }
            val row = APIGetSSOKey.Row()
            row.ssoKey = cols[0]
            rows.add(row)
        }
        return true
    }
}
