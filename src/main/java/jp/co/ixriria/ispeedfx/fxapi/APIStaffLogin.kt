/*
 * Builds a staff login request that sends the operator ID and password as opid and oppassword;
 * getRows reads nothing from the response and returns true.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIStaffLogin(operatorID: String, operatorPassword: String) : API() {
    override fun name(): String {
        return "APIStaffLogin"
    }

    init {
        parameter.put("opid", operatorID)
        parameter.put("oppassword", operatorPassword)
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
