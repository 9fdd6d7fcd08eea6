/*
 * Builds a request keyed by the customer number and turns each response line into a Row with an
 * alert number, currency pair code, amount, write flag and alert status. Lines that are too short
 * or fail to parse in a required field are dropped one by one, so one bad line does not fail the
 * whole parse.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPLAlertSettingList(customerNumber: String) : API() {

    init {
        // The customer number is stored unchecked in the inherited parameter map under the key
        // customerno.
        parameter["customerno"] = customerNumber
    }

    override fun name(): String {
        return "APIGetPLAlertSettingList"
    }

    /**
     * Appends to the caller's list rather than replacing it, and returns true even when every line
     * was skipped.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

        for (fields in lines) {

            // Rows with too few fields are skipped
            if (fields.size < 5) {
                continue
            }

            val alertNo = fields[0].convertToIntOrNull()
            val currencyPairCode = fields[1].convertToIntOrNull()
            val appraisalPLBookAmountSet = fields[2].convertToDouble()
            val amountWriteFlag = fields[3].convertToIntOrNull()
            val alertStatus = AlertStatusKbnCode.fromCodeString(fields[4])

            // The currency pair code is not checked, so a line such as 7,,1000,1 plus a valid
            // status code yields a Row whose currencyPairCode is null.
            if (alertNo == null || amountWriteFlag == null || alertStatus == null) {
                continue
            }

            val row = APIGetPLAlertSettingList.Row()
            row.alertNo = alertNo
            row.currencyPairCode = currencyPairCode
            row.appraisalPLBookAmountSet = appraisalPLBookAmountSet
            row.amountWriteFlag = amountWriteFlag
            row.alertStatus = alertStatus

            rows.add(row)

        }

        return true
    }

    class Row : BaseRow() {

        var alertNo: Int = 0
        /**
         * Nullable, unlike the other fields, because getRows copies an unparsable code through as
         * null.
         */
        var currencyPairCode: Int? = 0
        var appraisalPLBookAmountSet: Double = 0.0
        var amountWriteFlag: Int = 0
        var alertStatus: AlertStatusKbnCode = AlertStatusKbnCode.WATCHING

    }

}
