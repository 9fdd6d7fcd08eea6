/*
 * Requests price distribution ratios for one currency pair, sending the two selector codes and the
 * logged-in account's premium flag. The reply's first line is parsed as a HeaderRow holding the
 * update time. Each later line becomes a Row holding a rate and its sell and buy ratios.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPriceDistributionRatio(currencyPairCode: Int,
                                   orderPosition: Int,
                                   quantityPeople: Int) : API() {
    override fun name(): String {
        return "APIGetPriceDistributionRatio"
    }

    init {
        parameter["tkt"] = currencyPairCode.toString()
        parameter["orderpositionkbn"] = orderPosition.toString()
        parameter["quantitypeoplekbn"] = quantityPeople.toString()
        // When no account is logged in, the flag is sent as 0.
        parameter["premiumuserflag"] = (App.loginAccount?.premiumUserFlag ?: 0).toString()
    }

    class HeaderRow : BaseRow() {
        var updatedTime: Long = 0
    }

    class Row : BaseRow() {
        var rate: Double = Double.NaN
        var sellRatio: Double = Double.NaN
        var buyRatio: Double = Double.NaN
    }

    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // An empty reply is the only case that returns false, and it adds no rows.
        if (lines.isEmpty()) {
            return false
        }
        run {
            val line = lines[0];
            // An empty header line is skipped without stopping the loop, so the output may then
            // begin with a Row instead of a HeaderRow.
            if (line.size < 1) {
                // invalid row
            } else {
                val row = HeaderRow().apply {
                    this.updatedTime = NGDate.dateFromString(line[0])
                }
                rows.add(row)
            }
        }
        // Data lines start at index 1. Lines with fewer than 3 fields are dropped, and fields
        // beyond the third are ignored.
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.size < 3) {
                // invalid row
            } else {
                val row = Row().apply {
                    this.rate = line[0].convertToDouble()
                    this.sellRatio = line[1].convertToDouble()
                    this.buyRatio = line[2].convertToDouble()
                }
                rows.add(row)
            }
        }
        return true
    }
}
