/*
 * Fetches the passkey appeal setting with GET and reads its reset_date value into one Row. getRows
 * always adds the row and returns true, even when parsing fails.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetPassKeyAppealSetting : NGPseudoURLAPI() {
    companion object {
        private const val TAG = "NGAPIGetPassKeyAppealSetting"

        private const val KEY_URL = "PassKeyAppealSetting"
        private const val RESET_DATE = "reset_date"
    }

     init {
         url = commonURL(KEY_URL)
     }


    override fun name(): String {
        return TAG
    }

    override fun HTTPMethod(): String {
        return "GET"
    }

    /**
     * ex. reset_date=30
     */
    public override fun getRows(text:String, rows:MutableList<BaseRow>):Boolean {
        val row = Row()
        try {
            // Input is comma-separated key=value pairs, and keys are matched without trimming, so
            // "a=1,reset_date= 30" gives 30. A later reset_date overrides an earlier one.
            val elements = text.split(",")
            elements.forEach {
                val splitElements = it.split("=")
                if(splitElements[0] == RESET_DATE) {
                    row.resetDate = splitElements[1].trim().convertToInt()
                }
            }
        } catch (e: Exception) {
            // 解析に失敗した場合は既定値のまま
        }
        rows.add(row)
        return true
    }

    override fun checkStatusCode(code: Int): Boolean {
        return 400 <= code && code < 600
    }

    open class Row : BaseRow() {
        var resetDate = 0
    }

}
