/*
 * Requests the positions for one execution number and parses each response line into a Row. The
 * request can be narrowed by currency pair, buy or sell side, and a from/to date range. Each
 * optional filter is added to the inherited parameter map only when it is non-null. getRows keeps
 * a line only when it has at least 16 fields and its column 3 maps to a BuySellCode; the other
 * fields are read by fixed position.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPosition(
  /** 約定番号 */
  execNumber: String,
  /** 通貨ペアコード */
  currencyPairCode: Int? = null,
  /** 売買コード */
  buySell: BuySellCode? = null,
  /** YYYYMMDD */
  from: Long? = null,
  /** YYYYMMDD */
  to: Long? = null
) : API() {
  override fun name(): String = "APIGetPosition"

  /**
   * Fields mirror response columns 0 to 15 in declaration order. buySellType holds BUY only until
   * getRows sets it from column 3.
   */
  class Row : BaseRow() {
    /** 約定番号 */
    var execNumber: String = ""
    /** 通貨ペア コード */
    var currencyPairCode: Int = 0
    /** 通貨ペア名 */
    var currencyPairName: String = ""
    /** 売買コード */
    var buySellType: BuySellCode = BuySellCode.BUY
    /** 売買名称 */
    var buySellName: String = ""
    /** 約定日(YYYYMMDD) */
    var execDate: Long = 0
    /** 約定金額(万通貨単位) */
    var initialAmount: Int = 0
    /** ポジション金額(万通貨単位) */
    var positionAmount: Int = 0
    /** 未決済注文金額(万通貨単位) */
    var orderAmount: Int = 0
    /** 建値(pips) */
    var openRate: Double = 0.0
    /** 現在値(pips) */
    var rate: Double = 0.0
    /** 評価損益(pips) */
    var floatingPL: Double = 0.0
    /** 評価損益(円) */
    var floatingPLYen: Double = 0.0
    /** 累積スワップ */
    var totalSwap: Double = 0.0
    /** レート(円) */
    var rateYen: Double = 0.0
    /** 約定代金 */
    var margin: Double = 0.0
  }

  init {
    parameter.put("execno", execNumber)
    currencyPairCode?.let { parameter.put("tkt", it.toString()) }
    // bbt carries the code's codeString, the same form that fromCodeString reads back in getRows.
    buySell?.let { parameter.put("bbt", it.codeString) }
    from?.let { parameter.put("nfd", it.toStringYYYYMMDD()) }
    // Both dates go out through toStringYYYYMMDD, as nfd and ntd, and either one may be given
    // alone.
    to?.let { parameter.put("ntd", it.toStringYYYYMMDD()) }
  }

  override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
    val log = App.shared
    lines.forEach { line ->
      if (line.size < 16) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
        return@forEach
      }
      // An unknown buy or sell code drops the whole line instead of falling back to BUY, so a
      // parsed Row never holds a side the response did not carry.
      val buySellCode = BuySellCode.fromCodeString(line[3])
      if (buySellCode == null) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
        return@forEach
      }
      val row = Row()
      row.execNumber = line[0]
      row.currencyPairCode = line[1].convertToInt()
      row.currencyPairName = line[2]
      row.buySellType = buySellCode
      row.buySellName = line[4]
      row.execDate = NGDate.dateFromString(line[5])
      row.initialAmount = line[6].convertToInt()
      row.positionAmount = line[7].convertToInt()
      row.orderAmount = line[8].convertToInt()
      row.openRate = line[9].convertToDouble()
      row.rate = line[10].convertToDouble()
      row.floatingPL = line[11].convertToDouble()
      row.floatingPLYen = line[12].convertToDouble()
      row.totalSwap = line[13].convertToDouble()
      row.rateYen = line[14].convertToDouble()
      row.margin = line[15].convertToDouble()
      rows.add(row)
    }
    // Always true; rejected lines are reported only through the log.
    return true
  }
}
