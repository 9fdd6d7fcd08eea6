/*
 * Requests a customer's profit/loss alert occurrences and converts each response line into a Row
 * with an occurrence number, date text, currency pair code and notified amount. Only the
 * occurrence number is required; the other fields are kept raw or given fallbacks.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPLAlertSituationList(customerNumber: String) : API() {

    init {
        parameter["customerno"] = customerNumber
    }

    override fun name(): String {
        return "APIGetPLAlertSituationList"
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

        for (fields in lines) {

            // Rows with too few fields are skipped
            if (fields.size < 4) {
                continue
            }

            val occurNumber = fields[0].convertToIntOrNull()
            // The date is kept as raw text, with no parsing or format check.
            val occurDate = fields[1]
            val currencyPairCode = fields[2].convertToIntOrNull()
            val appraisalPLBookAmountNotification = fields[3].convertToDouble()

            // Only a missing or unparsable occurrence number drops the line.
            if (occurNumber == null) {
                continue
            }

            val row = APIGetPLAlertSituationList.Row()
            row.occurNumber = occurNumber
            row.occurDate = occurDate
            row.currencyPairCode = currencyPairCode ?: 0
            row.appraisalPLBookAmountNotification = appraisalPLBookAmountNotification

            rows.add(row)

        }

        return true
    }

    class Row : BaseRow() {

        var occurNumber: Int = 0
        var occurDate: String = ""
        var currencyPairCode: Int = 0
        var appraisalPLBookAmountNotification: Double = 0.0

    }

}
