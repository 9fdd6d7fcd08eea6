/*
 * Fetches the emergency notice text and parses it into exactly one Row with a flag, title and
 * message. getRows always adds that row and returns true, and initialRetryCount allows no retries.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetEmergencyInfo : NGPseudoURLAPI() {

    override fun name(): String {
        return "NGAPIGetEmergencyInfo"
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    init {
        this.url = commonURL("EmergencyInfo")
    }
    // リトライ禁止
    override fun initialRetryCount(): Int {

        return 0
    }

    override fun isBootProcessAPI(): Boolean {
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        // Accepts status codes from 400 through 599 inclusive.
        return 400 <= code && code < 600 
    }

    public override fun getRows(text: String, rows: MutableList<BaseRow>) : Boolean {
        var row = Row()

        try {
            val responseValues = text.split("\n")
            var message: String = ""
            var maintenanceMode = false;
            // フラグ行とタイトル行は本文に含めない
            var flagIndex = 0
            var titleIndex = 0
            for (i: Int in 0..responseValues.count() - 1) {
                if (maintenanceMode) {
                    if (i != flagIndex
                        && i != titleIndex) {
                        message += responseValues[i]
                        if (i != responseValues.count() - 1) {
                            message += "\n"
                        }
                    }
                }
                // Only the first [control] line counts. The next line is the flag, which is 0 when
                // conversion gives null, and the line after it is the title. Every later line,
                // including any further [control] line, is joined with newlines into the message,
                // so lines x, [control], 1, T, a, b give flag 1, title T and message a\nb.
                if (responseValues[i] == "[control]" && !maintenanceMode) {
                    flagIndex = i + 1
                    titleIndex = i + 2
                    row.emergencyFlag = responseValues[flagIndex].convertToIntOrNull() ?: 0
                    row.emergencyTitle = responseValues[titleIndex]
                    maintenanceMode = true
                }
            }
            row.emergencyMessage = message
        } catch (e: Exception) {
            row.emergencyFlag = 0
            row.emergencyTitle = ""
            row.emergencyMessage = ""
        }
        // A notice with neither a title nor a message always gets flag 0, whatever the flag line
        // said.
        if (row.emergencyTitle == "" && row.emergencyMessage == "") {
            row.emergencyFlag = 0
        }
        rows.add(row)
        return true
    }

    class Row : BaseRow() {
        var emergencyFlag: Int? = 0
        var emergencyTitle: String = ""
        var emergencyMessage: String = ""
    }
}
