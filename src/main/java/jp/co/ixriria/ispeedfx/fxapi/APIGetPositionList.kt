/*
 * Requests a list of open positions with optional filters and parses the reply into one HeaderRow
 * followed by position Rows, all in a single BaseRow list. The first response line holds the
 * count. Every later line is one position with 16 required fields plus up to three optional ones.
 * Extension functions store a Row in an Android Bundle and restore it, give the amount still free
 * for new orders, and sum yen P&L and swap over a list of rows.
 */
package jp.co.ixriria.ispeedfx.fxapi

import android.os.Bundle

import java.io.Serializable

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYYYYMMDD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIGetPositionList(
  /** 通貨ペアコード */
  currencyPairCode: Int? = null,
  /** 売買コード */
  buySell: BuySellCode? = null,
  /** YYYYMMDD */
  from: Long? = null,
  /** YYYYMMDD */
  to: Long? = null,
  /** 約定番号 */
  execNumber: String? = null,
  /** 取得件数 */
  outputCount: Int? = null
) : API() {
  override fun name(): String = "APIGetPositionList"

  /**
   * Serializable, so a Row can be passed whole; toBundle and assignFromBundle offer a
   * field-by-field path instead.
   */
  class Row : BaseRow(), Serializable {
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
    /** 約定金額(通貨単位) */
    var initialAmount: Int = 0
    /**
     * Filled from column 7; getOrderableAmount subtracts orderAmount from it.
     */
    var positionAmount: Int = 0
    /** 未決済注文金額(通貨単位) */
    var orderAmount: Int = 0
    /** 建値(pips) */
    var openRate: Double = 0.0
    /** 現在値(pips) */
    var rate: Double = 0.0
    /** 評価損益(pips) */
    var floatingPL: Double = 0.0
    /** 評価損益(円) */
    var bookFloatingPL: Double = 0.0
    /** 累積スワップ */
    var totalSwap: Double = 0.0
    /** レート(円) */
    var bookRate: Double = 0.0
    /** 約定代金 */
    var margin: Double = 0.0
    /** 約定日時(NY)(YYYYMMDD) */
    var execNYDate: Long = 0
    /**
     * plPips and netPL come from the optional columns 17 and 18, and they stay 0.0 when the line
     * is shorter.
     */
    var plPips: Double = 0.0
    var netPL: Double = 0.0
    /** チェックボックス 0ならオフ */
    var checkBox: Int = 0
  }

  /**
   * Carries only the count from the first response line. Unlike Row, it is not Serializable.
   */
  class HeaderRow : BaseRow() {
    /** 件数 */
    var positionCount: Int = 0
  }

  /**
   * No argument is required; with every argument null, this block adds nothing to parameter.
   */
  init {
    currencyPairCode?.let { parameter.put("tkt", it.toString()) }
    buySell?.let { parameter.put("bbt", it.codeString) }
    from?.let { parameter.put("nfd", it.toStringYYYYMMDD()) }
    to?.let { parameter.put("ntd", it.toStringYYYYMMDD()) }
    execNumber?.let { parameter.put("execno", it) }
    outputCount?.let { parameter.put("cnt", it.toString()) }
  }

  override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
    val log = App.shared

    // An empty response is the only case that returns false, and nothing is added to rows then.
    if (lines.isEmpty()) {
      log.e("*** invalid response")
      return false
    }

    // If the first line is empty, no HeaderRow is added, yet the data lines below are still
    // parsed. So rows[0] is a HeaderRow only when the header line could be read.
    lines[0].let { line ->
      if (line.size < 1) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
      } else {
        val row = HeaderRow()
        row.positionCount = line[0].convertToInt()
        rows.add(row)
      }
    }

    // Position data starts at index 1, so a one-line response yields just the header and still
    // returns true.
    for (i in 1 until lines.size) {
      val line = lines[i]
      if (line.size < 16) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
        continue
      }
      val buySellCode = BuySellCode.fromCodeString(line[3])
      if (buySellCode == null) {
        log.e("*** invalid row ${line.toTypedArray().contentToString()}")
        continue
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
      row.bookFloatingPL = line[12].convertToDouble()
      row.totalSwap = line[13].convertToDouble()
      row.bookRate = line[14].convertToDouble()
      row.margin = line[15].convertToDouble()
      // getOrNull keeps 16-field lines valid: a 17-field line sets execNYDate, while plPips and
      // netPL keep 0.0.
      line.getOrNull(16)?.let { row.execNYDate = NGDate.dateFromString(it) }
      line.getOrNull(17)?.let { row.plPips = it.convertToDouble() }
      line.getOrNull(18)?.let { row.netPL = it.convertToDouble() }
      rows.add(row)
    }
    return true
  }
}

/**
 * Amount still open to new orders, e.g. positionAmount 50000 minus orderAmount 20000 gives 30000.
 */
fun APIGetPositionList.Row.getOrderableAmount(): Int {
    return this.positionAmount - this.orderAmount
}

/**
 * Stores the 19 parsed fields under their property names, with buySellType as its codeString;
 * checkBox is not stored.
 */
fun APIGetPositionList.Row.toBundle(): Bundle {
    return Bundle().apply {
        putString("execNumber", execNumber)
        putInt("currencyPairCode", currencyPairCode)
        putString("currencyPairName", currencyPairName)
        putString("buySellType", buySellType.codeString)
        putString("buySellName", buySellName)
        putLong("execDate", execDate)
        putInt("initialAmount", initialAmount)
        putInt("positionAmount", positionAmount)
        putInt("orderAmount", orderAmount)
        putDouble("openRate", openRate)
        putDouble("rate", rate)
        putDouble("floatingPL", floatingPL)
        putDouble("bookFloatingPL", bookFloatingPL)
        putDouble("totalSwap", totalSwap)
        putDouble("bookRate", bookRate)
        putDouble("margin", margin)
        putLong("execNYDate", execNYDate)
        putDouble("plPips", plPips)
        putDouble("netPL", netPL)
    }
}

/**
 * A null bundle changes nothing, and any key missing from the bundle leaves the current value in
 * place. The buy or sell string must map through fromCodeString, otherwise the !! throws.
 */
fun APIGetPositionList.Row.assignFromBundle(bundle: Bundle?) {
    if (bundle == null) return

    execNumber = bundle.getString("execNumber", execNumber)
    currencyPairCode = bundle.getInt("currencyPairCode", currencyPairCode)
    currencyPairName = bundle.getString("currencyPairName", currencyPairName)
    buySellType = BuySellCode.fromCodeString(bundle.getString("buySellType", buySellType.codeString))!!
    buySellName = bundle.getString("buySellName", buySellName)
    execDate = bundle.getLong("execDate", execDate)
    initialAmount = bundle.getInt("initialAmount", initialAmount)
    positionAmount = bundle.getInt("positionAmount", positionAmount)
    orderAmount = bundle.getInt("orderAmount", orderAmount)
    openRate = bundle.getDouble("openRate", openRate)
    rate = bundle.getDouble("rate", rate)
    floatingPL = bundle.getDouble("floatingPL", floatingPL)
    bookFloatingPL = bundle.getDouble("bookFloatingPL", bookFloatingPL)
    totalSwap = bundle.getDouble("totalSwap", totalSwap)
    bookRate = bundle.getDouble("bookRate", bookRate)
    margin = bundle.getDouble("margin", margin)
    execNYDate = bundle.getLong("execNYDate", execNYDate)
    plPips = bundle.getDouble("plPips", plPips)
    netPL = bundle.getDouble("netPL", netPL)
}


val List<APIGetPositionList.Row>.bookTotalPl: Long
    get() {
        // An empty list gives 0. The sum stays Double until toLong, which truncates
        // toward zero and turns NaN into 0, e.g. 1200.7 + -0.2 gives 1200.
        return this.map { it.bookFloatingPL }.fold(0.0) { acc, d -> acc.plus(d) }.toLong()
    }

val List<APIGetPositionList.Row>.totalSwap: Long
    get() {
        // Sums totalSwap the same way bookTotalPl sums bookFloatingPL, with the same truncation to
        // Long.
        return this.map { it.totalSwap }.fold(0.0) { acc, d -> acc.plus(d) }.toLong()
    }
