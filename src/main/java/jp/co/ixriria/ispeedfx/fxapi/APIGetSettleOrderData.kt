/*
 * Requests settlement data for a list of positions and parses a reply whose first line is a header
 * and whose later lines are details. One HeaderRow is added first, then one BodyRow for each valid
 * detail line. A bad header makes the whole parse fail, while a bad detail line is only logged and
 * dropped.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ConvPtnCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetSettleOrderData(positionNumbers: List<String>) : API() {
    override fun name() = "APIGetSettleOrderData"

    init {
        // Keys are numbered from 1, so ["A","B"] sends tga[1].tgk=A and tga[2].tgk=B; an empty
        // list sends no position keys.
        positionNumbers.forEachIndexed { i, s ->
            parameter["tga[${i + 1}].tgk"] = s
        }
    }

    class HeaderRow : BaseRow() {
        var currencyPairCode = 0 // 通貨ペアコード
        var buySellType = BuySellCode.BUY // 売買種別
        var bidRate = 0.0 // 照会日付時スプレッド bid
        var askRate = 0.0 // 照会日付時スプレッド ask
        var bidDate = 0L // 照会日付時スプレッド bid 日時
        var askDate = 0L // 照会日付時スプレッド ask 日時
        var convSymbolCode1st = 0 // 円転換 1st 通貨ペアコード
        var convBid1st = 0.0 // 円転換 1st bid
        var convAsk1st = 0.0 // 円転換 1st ask
        var convPattern1st = ConvPtnCode.NO_CONV // 円転換 1st 計算パターン
        var convSymbolCode2nd = 0 // 円転換 2nd 通貨ペアコード
        var convBid2nd = 0.0 // 円転換 2nd bid
        var convAsk2nd = 0.0 // 円転換 2nd ask
        var convPattern2nd = ConvPtnCode.NO_CONV // 円転換 2nd 計算パターン
    }

    class BodyRow : BaseRow() {
        var execDate = 0L // 約定日時
        var initialAmount = 0 // 建玉枚数
        var positionAmount = 0 // 保有枚数
        var orderAmount = 0 // 発注枚数
        var openRate = 0.0 // 建玉レート
        var floatingPL = 0.0 // 保有レート算出による評価損益
        var bookFloatingPL = 0.0 // 帳簿評価損益
    }

    /**
     * 返済注文情報取得
     *  1行目はヘッダ行、2行目以降は明細行
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        // An empty reply returns false and adds nothing to rows.
        if (lines.isEmpty()) return false
        val headerLine = lines[0]
        // The header needs columns 0 to 13: pair code, side, bid/ask rates, then bid/ask dates.
        // After that come two groups of conversion pair code, bid, ask and pattern.
        if (headerLine.size < 14) return false
        val headerRow = HeaderRow()
        val currencyPairCode = headerLine[0].convertToIntOrNull()
        val buySellType = BuySellCode.fromCodeString(headerLine[1])
        val convSymbolCode1st = headerLine[6].convertToIntOrNull()
        val convPattern1st = ConvPtnCode.fromCodeString(headerLine[9])
        val convSymbolCode2nd = headerLine[10].convertToIntOrNull()
        val convPattern2nd = ConvPtnCode.fromCodeString(headerLine[13])
        // Only the int and enum columns are null-checked here; the rate and date columns go
        // straight through their converters.
        if (currencyPairCode == null || buySellType == null ||
            convSymbolCode1st == null || convPattern1st == null ||
            convSymbolCode2nd == null || convPattern2nd == null
        ) {
            App.logI(name(), "*** invalid row ${headerLine.toTypedArray().contentToString()}")
            return false
        }
        headerRow.apply {
            this.currencyPairCode = currencyPairCode
            this.buySellType = buySellType
            bidRate = headerLine[2].convertToDouble()
            askRate = headerLine[3].convertToDouble()
            bidDate = NGDate.dateFromString(headerLine[4])
            askDate = NGDate.dateFromString(headerLine[5])
            this.convSymbolCode1st = convSymbolCode1st
            convBid1st = headerLine[7].convertToDouble()
            convAsk1st = headerLine[8].convertToDouble()
            this.convPattern1st = convPattern1st
            this.convSymbolCode2nd = convSymbolCode2nd
            convBid2nd = headerLine[11].convertToDouble()
            convAsk2nd = headerLine[12].convertToDouble()
            this.convPattern2nd = convPattern2nd
        }
        // The header goes in before any body row, so on success it is the first row this call
        // adds.
        rows.add(headerRow)

        // The loop starts at 1 to skip the header line; a header-only reply still returns true
        // with just the HeaderRow.
        for (i in 1 until lines.size) {
            lines[i].let { l ->
                if (l.size < 7) {
                    App.logI(name(), "*** invalid row ${l.toTypedArray().contentToString()}")
                    return@let
                }
                val r = BodyRow()
                val initialAmount = l[1].convertToIntOrNull()
                val positionAmount = l[2].convertToIntOrNull()
                val orderAmount = l[3].convertToIntOrNull()
                // All three amounts must parse as ints. If any one fails, the line is logged and
                // dropped rather than added with zeros.
                if (initialAmount != null && positionAmount != null && orderAmount != null) {
                    r.apply {
                        execDate = NGDate.dateFromString(l[0])
                        this.initialAmount = initialAmount
                        this.positionAmount = positionAmount
                        this.orderAmount = orderAmount
                        openRate = l[4].convertToDouble()
                        floatingPL = l[5].convertToDouble()
                        bookFloatingPL = l[6].convertToDouble()
                    }
                    rows.add(r)
                } else {
                    App.logI(name(), "*** invalid row ${l.toTypedArray().contentToString()}")
                }
            }
        }
        // The result is true even when every body line was dropped.
        return true
    }
}
