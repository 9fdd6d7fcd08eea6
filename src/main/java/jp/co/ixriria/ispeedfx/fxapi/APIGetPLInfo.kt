/*
 * Requests profit and loss figures for one customer and period, and turns each response line into
 * a Row. Each response line arrives already split into string fields. The constructor fills the
 * inherited parameter map once, so the request parameters are fixed at construction. getRows then
 * copies fields 0 to 14 by position onto a Row and appends it to the caller's list.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPLInfo(
  customerNumber: String,
  termTypePl: Int, /* 1:当月, 2:先月 */
  currencyPairCode: Int? = null /* 通貨ペアコード */
) : API() {
  override fun name(): String = "APIGetPLInfo"

  init {
    parameter.put("customerno", customerNumber)
    parameter.put("termtypepl", termTypePl.toString())
    // tkt is sent only when a currency pair code is given; with null the request carries just
    // customerno and termtypepl.
    currencyPairCode?.let { parameter.put("tkt", it.toString()) }
  }

  /**
   * One Row per accepted response line. Every money and count field is a Double, so counts such as
   * contractNumberProfit also arrive as Double.
   */
  class Row : BaseRow() {
    /** 基準日 YYYYMMDD */
    var basicDate: String = ""

    /** 値洗い損益 */
    var realPL: Double = 0.0

    /** スワップ損益 */
    var swapPL: Double = 0.0

    /** 円決裁損益合計(利益の合計) */
    var closeProfit: Double = 0.0
    /** 円決裁損益合計(利益の最大値) */
    var maxProfit: Double = 0.0
    /** 円決裁損益合計(利益の平均値) */
    var averageProfit: Double = 0.0
    /** 契約数量合計(利益の合計) */
    var contractQuantityProfit: Double = 0.0
    /** 約定件数合計(利益の合計) */
    var contractNumberProfit: Double = 0.0
    /** スワップ損益(利益の合計) */
    var swapProfit: Double = 0.0

    /** 円決裁損益合計(損失の合計) */
    var closeLoss: Double = 0.0
    /** 円決裁損益合計(損失の最大値) */
    var maxLoss: Double = 0.0
    /** 円決裁損益合計(損失の平均値) */
    var averageLoss: Double = 0.0
    /** 契約数量合計(損失の合計) */
    var contractQuantityLoss: Double = 0.0
    /** 約定件数合計(損失の合計) */
    var contractNumberLoss: Double = 0.0
    /** スワップ損益(損失の合計) */
    var swapLoss: Double = 0.0
  }

  /**
   * Returns true in every case, even when all lines were rejected, so bad lines show up only in
   * the log. A line with fewer than 15 fields, e.g. 14, is logged and skipped, and later lines are
   * still parsed. Fields past index 14 are ignored.
   */
  override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {

    val log = App.shared
    lines.forEach { line ->
      if (line.size < 15) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
        return@forEach
      }

      val row = Row()
      row.basicDate = line[0]
      row.realPL = line[1].convertToDouble()
      row.swapPL = line[2].convertToDouble()
      row.closeProfit = line[3].convertToDouble()
      row.maxProfit = line[4].convertToDouble()
      row.averageProfit = line[5].convertToDouble()
      row.contractQuantityProfit = line[6].convertToDouble()
      row.contractNumberProfit = line[7].convertToDouble()
      row.swapProfit = line[8].convertToDouble()
      row.closeLoss = line[9].convertToDouble()
      row.maxLoss = line[10].convertToDouble()
      row.averageLoss = line[11].convertToDouble()
      row.contractQuantityLoss = line[12].convertToDouble()
      row.contractNumberLoss = line[13].convertToDouble()
      row.swapLoss = line[14].convertToDouble()
      rows.add(row)
    }
    return true
  }
}
