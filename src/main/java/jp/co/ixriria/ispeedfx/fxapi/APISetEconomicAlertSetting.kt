/*
 * Builds the request parameters for the economic-indicator alert setting call and treats every
 * response as a success. The init block fills the inherited parameter map from the constructor
 * arguments in a fixed order: customer, flag and code values, then the optional country list, then
 * the channel codes. getRows only walks the returned lines and produces no Row objects.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * 経済指標アラート設定
 */
@Deprecated("")
class APISetEconomicAlertSetting(
        customerNumber: String,
        economicAlertFlag: Int,
        timingCode: Int,
        importanceCode: Int,
        countryCodeList: List<String>?,
        channel: TradeChannelCode = TradeChannelCode.SMART_PHONE,
        cnld: TradeChannelDetailCode = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String {
        return "APISetEconomicAlertSetting"
    }

    init {
        parameter.put("customerno", customerNumber)
        parameter.put("economicalertflag", economicAlertFlag.toString())
        parameter.put("timingcode", timingCode.toString())
        parameter.put("importancecode", importanceCode.toString())
        // Country codes get indexed keys that start at 1, so a two-code list yields
        // list[1].countrycode and list[2].countrycode. A null list adds no country keys, and an
        // empty list adds none either.
        if (countryCodeList != null) {
            var i = 1
            for (s in countryCodeList) {
                parameter.put("list[${i}].countrycode", s)
                i++
            }
        }
        parameter.put("cnl", channel.codeString)
        parameter.put("cnld", cnld.codeString)
    }

    class Row : BaseRow()

    /**
     * Adds nothing to rows and returns true for any input, including an empty line list.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (row in lines) {
            if (row.size < 0) {
                App.writeLog(name(), "*** invalid row ${row.toTypedArray().contentToString()}")
            }
        }
        return true
    }
}
