/*
 * Builds a request for the customer's order-setting parameters and turns each response line into a
 * Row. The request can be narrowed to one currency pair. getRows logs and skips a line that has
 * fewer than five fields, or whose pair code or trade unit does not parse. Profit and loss
 * settings are read only from lines with at least nine fields, and the trail width only from a
 * tenth field. Rows are appended to the caller's list in response order.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.foundation.extension.convertToInt
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ProfitLossEnabledCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * ビジネス操作の種類：情報取得
 *　機能概要：顧客の注文設定パラメータを取得する　
 */
internal class APIGetCustParameter(currencyPairCode: Int? = null) : API() {
    /**
     * リクエスト
     */
    init {
        // With a null pair code no "tkt" entry is added, so the request is not narrowed to one
        // pair.
        currencyPairCode?.let{ // リクエストパラメータ
            parameter["tkt"] = it.toString()
        }
    }
    override fun name(): String = APIGetCustParameter::class.java.simpleName

    /**
     * レスポンス
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        lines.forEach { l->
            if(l.size < 5){ // 最低フィールド数
                App.shared.log.e(name(), "*** invalid row ${l.toTypedArray().contentToString()}")
                return@forEach // foreach continue
            }
            val currencyCode = l[0].convertToIntOrNull()
            val tradeUnit = OrderUnitKbnCode.fromCodeString(l[2])
            // A line without a usable pair code or trade unit is dropped, not kept with default
            // values.
            if(null == currencyCode || null == tradeUnit){
                App.shared.log.e(name(), "*** invalid row ${l.toTypedArray().contentToString()}")
                return@forEach
            }
            val row = Row().apply {
                this.currencyPairCode = currencyCode
                this.currencyPairName = l[1]
                this.tradeUnit = tradeUnit
                // A non-numeric amount is stored as 0, which makes the derived quantity 0.
                this.amountOfTrading = l[3].convertToInt(defaultValue = 0)
                this.slippage = l[4].convertToDouble()

                // 注文条件パラメータセットが含まれている場合のみ
                if(9 <= l.size){
                    val profitInitEnabled = ProfitLossEnabledCode.fromCodeString(l[5])
                    val lossInitEnabled = ProfitLossEnabledCode.fromCodeString(l[7])
                    if(null != profitInitEnabled && null != lossInitEnabled) {
                        this.profitInitEnabled = profitInitEnabled
                        this.lossInitEnabled = lossInitEnabled
                        // A value that fails to parse falls back to DEFAULT_PL_PIPS, 50.0, even
                        // when its flag was read.
                        this.profit = l[6].convertToDouble(defaultValue = DEFAULT_PL_PIPS)
                        this.loss = l[8].convertToDouble(defaultValue = DEFAULT_PL_PIPS)
                    }
                }
                // トレール幅
                this.trail = l.getOrNull(9)?.toDoubleOrNull()
            }
            rows.add(row)
        }

        // The result is true even when every line was skipped or the list was empty.
        return true
    }



    class Row : BaseRow() {
        var currencyPairCode: Int = 0 // 通貨ペアコード
        var currencyPairName: String = ""
        var tradeUnit: OrderUnitKbnCode = OrderUnitKbnCode.TRADE_UNIT_10000 // 取引数量の単位:10000
        var amountOfTrading: Int = 0 // 取引数:単位あたりの取引数
        var slippage: Double = 0.toDouble() // スリッページ
        var profitInitEnabled = ProfitLossEnabledCode.OFF
        var profit: Double = DEFAULT_PL_PIPS // 利食い
        var lossInitEnabled = ProfitLossEnabledCode.OFF
        var loss: Double = DEFAULT_PL_PIPS // 損切り
        var trail: Double? = null // トレール幅
    }
}
