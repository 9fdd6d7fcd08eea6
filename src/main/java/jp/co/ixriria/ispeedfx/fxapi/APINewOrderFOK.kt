/*
 * Builds a fill-or-kill new order request and reads its result lines. The primary constructor
 * fills the order fields. The secondary constructor first runs the primary one, then adds optional
 * settlement fields under kc. keys, so order fields are always set before close fields. Both steps
 * look up the currency pair's symbol; when none exists they log and add nothing, which leaves the
 * request without order fields. getRows turns each response line into a result flag and message.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.Trail

// 共通API 新規注文FOK
class APINewOrderFOK(
    currencyPairCode: Int,
    amount: Int,
    buySell: BuySellCode,
    rate: Double,
    slippage: Double,
    channel: TradeChannelCode? = null,
    channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID
) : API() {
    override fun name(): String {
        return "APINewOrderFOK"
    }

    /**
     * A line needs at least two fields and a recognized result code in field 0; anything else is
     * logged and skipped. True is returned even when no row is added.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        for (line in lines) {
            if (line.size < 2) {
                App.log(name(), "*** invalid row " + line.toTypedArray().contentToString())
                continue
            } else {
                val resultFlag = OrderResultFlagCode.fromCodeString(line[0])
                if (resultFlag == null) {
                    App.log(name(), "*** invalid row " + line.toTypedArray().contentToString())
                    continue
                }
                val row = Row()
                row.resultFlag = resultFlag
                row.message = line[1]
                rows.add(row)
            }
        }
        return true
    }

    /**
     * The FAILURE default is always replaced by the parsed flag before a row is added.
     */
    class Row : BaseRow() {
        var resultFlag = OrderResultFlagCode.FAILURE
        var message = ""
    }

    /**
     * Because the delegation runs the init block first, a missing symbol is logged twice, and the
     * early return skips every close field.
     */
    constructor(
        currencyPairCode: Int,
        amount: Int,
        buySell: BuySellCode,
        rate: Double,
        slippage: Double,
        channel: TradeChannelCode? = null,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID,
        closeType: OrderTypeCode? = null,
        closeLimit: Double? = null,
        closeStop: Double? = null,
        closeLimitPips: Double? = null,
        closeStopPips: Double? = null,
        closeTrailPips: Double? = null,
        closeExpiration: ExpirationCode? = null
    ) : this(
        currencyPairCode,
        amount,
        buySell,
        rate,
        slippage,
        channel,
        channelDetail
    ) {
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.log(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
            return
        }
        closeType?.let {
            parameter["kc.type"] = it.codeString
        }
        closeLimit?.let {
            // Absolute limit and stop prices use the symbol's price formatting, while the pips
            // distances below use format(1) and the trail uses Trail.format.
            parameter["kc.srp"] = symbol.formatPrice(it)
        }
        closeStop?.let {
            parameter["kc.grp"] = symbol.formatPrice(it)
        }
        closeLimitPips?.let {
            parameter["kc.spips"] = it.format(1)
        }
        closeStopPips?.let {
            parameter["kc.gpips"] = it.format(1)
        }
        closeExpiration?.let {
            parameter["kc.dat"] = it.codeString
        }
        closeTrailPips?.let {
            parameter["kc.trn"] = Trail.format(it)
        }
    }

    init {
        val symbol = currencyPairCode.symbol()
        if (symbol == null) {
            App.log(TAG, "*** invalid currencyPairCode code: $currencyPairCode")
        } else {
            parameter["tkt"] = currencyPairCode.toString()
            parameter["thn"] = amount.toString()
            parameter["bbt"] = buySell.codeString
            parameter["gnp"] = symbol.formatPrice(rate)
            parameter["slp"] = slippage.format(1)
            channel?.let {
                parameter["cnl"] = it.codeString
            }
            channelDetail?.let {
                parameter["cnld"] = it.codeString
            }
            // apiVersion is inherited from API and is sent only when the symbol lookup succeeds.
            parameter["version"] = apiVersion
        }
    }
}
