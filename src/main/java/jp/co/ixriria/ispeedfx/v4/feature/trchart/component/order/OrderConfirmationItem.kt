/*
 * Describes the rows of an order confirmation screen as a sealed family of immutable values, each
 * of which turns itself into a LabelValueData row on request. Callers build a list of these items
 * from order or position data, then call toLabelValueData with a Context when rendering; only then
 * are labels resolved from string resources and numbers formatted. Each subclass holds only raw
 * values (timestamps, codes, rates, quantities, amounts), so it can be compared and rebuilt
 * cheaply. Some subclasses also carry divider or visibility settings, which are passed straight
 * through to the produced row.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart.component.order

import android.content.Context
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.formatRate
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHM
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHMS
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextAsk
import jp.co.ixriria.ispeedfx.v4.theme.semanticTextBid
import jp.co.ixriria.ispeedfx.v4.ui.common.ChartStyle
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueData
import jp.co.ixriria.ispeedfx.v4.ui.common.LabelValueDivider

/**
 * Because the class is sealed, every row kind is one of the subclasses below, and a when over an
 * OrderConfirmationItem can be exhaustive without an else branch.
 */
sealed class OrderConfirmationItem {
    /**
     * 発注日時
     * @property orderDate 発注日時
     */
    data class OrderDate(
        val orderDate: Long
    ) : OrderConfirmationItem() {
        /**
         * Formats the order timestamp down to minutes, while ContractDate below formats down to
         * seconds.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.order_date),
                value = orderDate.toStringYMDHM()
            )
    }

    /**
     * 約定日時
     * @property contractDate 約定日時
     */
    data class ContractDate(
        val contractDate: Long
    ) : OrderConfirmationItem() {
        /**
         * Formats with seconds, unlike OrderDate, which stops at minutes.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.contract_date),
                value = contractDate.toStringYMDHMS()
            )
    }

    /**
     * 注文区分
     * @property orderKind 注文区分
     * @property isCorrectOrder 訂正注文かどうか
     * @property isCancelOrder 取消注文かどうか
     * @property noSuffix 接尾辞を付けないかどうか
     */
    data class OrderKind(
        val orderKind: jp.co.ixriria.ispeedfx.order.model.OrderKind,
        val isCorrectOrder: Boolean,
        val isCancelOrder: Boolean,
        val noSuffix: Boolean
    ) : OrderConfirmationItem() {
        /**
         * The text comes entirely from trLabelString, driven by the correction, cancel and
         * no-suffix flags, so the row itself adds only the label.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.order_kind),
                value = orderKind.trLabelString(
                    context,
                    isCorrectOrder,
                    isCancelOrder,
                    noSuffix
                )
            )
    }

    /**
     * 銘柄コード
     * @property currencyPairCode 銘柄コード
     */
    data class CurrencyPairCode(
        val currencyPairCode: Int
    ) : OrderConfirmationItem() {
        /**
         * When symbol finds nothing for the code, the value is an empty string instead of failing,
         * so the row still renders with just its label.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.currencyPair),
                value = symbol(currencyPairCode)?.name ?: ""
            )
    }

    /**
     * 売買区分
     * @property buySellCode 売買区分
     */
    data class BuySell(
        val buySellCode: BuySellCode
    ) : OrderConfirmationItem() {
        /**
         * The value text comes from the code's own label, and its colour is chosen from the
         * buy/sell side.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.buy_sell),
                value = buySellCode.labelString,
                textColor = with(buySellCode) {
                    // The when is an expression with no else, so adding another BuySellCode
                    // constant stops this from compiling until it is given a colour.
                    when (this) {
                        // A buy takes the ask-side text colour.
                        BuySellCode.BUY -> semanticTextAsk
                        // A sell takes the bid-side text colour.
                        BuySellCode.SELL -> semanticTextBid
                    }
                }
            )
    }

    /**
     * 執行条件*注文レート
     * @property executionCondition 執行条件
     * @property rate 注文レート
     * @property currencyPairCode 銘柄コード
     * @property labelVisible ラベルの表示可否
     * @property prefixDivider ラベルの前に表示するDivider
     * @property suffixDivider ラベルの後に表示するDivider
     */
    data class ExecutionConditionOrderRate(
        val executionCondition: ExecutionConditionCode,
        val rate: Double,
        val currencyPairCode: Int,
        val labelVisible: Boolean = true,
        val prefixDivider: LabelValueDivider? = null,
        val suffixDivider: LabelValueDivider? = null
    ) : OrderConfirmationItem() {
        /**
         * The rate is formatted by the currency pair's symbol, so its digits follow that pair; an
         * unknown pair code leaves the value empty.
         */
        override fun toLabelValueData(context: Context): LabelValueData {
            // When labelVisible is false the label is blank, which lets consecutive rate rows
            // share one label; the execution condition goes in labelValue as a sub-label, and both
            // dividers pass through unchanged, defaulting to none.
            val labelValueData = LabelValueData(
                label = if (labelVisible) context.getString(R.string.order_execution_condition_and_rate) else "",
                labelValue = executionCondition.labelString,
                value = symbol(currencyPairCode)?.formatPrice(rate) ?: "",
                prefixDivider = prefixDivider,
                suffixDivider = suffixDivider
            )

            // Returns the row exactly as built, with no further changes.
            return labelValueData
        }
    }

    /**
     * 注文数量
     * @property quantity 注文数量
     */
    data class OrderQuantity(
        val quantity: Long
    ) : OrderConfirmationItem() {
        /**
         * Uses getComma for digit grouping, so 1000000 is shown in comma-separated form, under the
         * on-order quantity label.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.on_order_quantity),
                value = quantity.getComma()
            )
    }

    /**
     * Same shape and formatting as OrderQuantity; only the label resource differs.
     */
    data class Quantity(
        val quantity: Long
    ) : OrderConfirmationItem() {
        /**
         * Comma-formats the quantity under the plain quantity label.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.quantity),
                value = quantity.getComma()
            )
    }

    /**
     * 期限
     * @property expiration 期限
     */
    data class ExpirationDate(
        val expiration: ExpirationCode
    ) : OrderConfirmationItem() {
        /**
         * Shows the expiration code's own label text unchanged.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.expiration_date),
                value = expiration.labelString
            )
    }

    /**
     * 執行条件*Trail
     * @property executionCondition 執行条件
     * @property trail トレール幅(pips)
     * @property suffixDivider ラベルの後に表示するDivider
     */
    data class ExecutionConditionTrail(
        val executionCondition: ExecutionConditionCode,
        val trail: Double,
        val suffixDivider: LabelValueDivider? = null
    ) : OrderConfirmationItem() {
        /**
         * The value is the trail width formatted with argument 1, followed directly by the pips
         * string with no space, while the sub-label is the fixed trail string.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.execution_condition_trail),
                value = "${trail.format(1)}${context.getString(R.string.pips)}",
                labelValue = context.getString(R.string.trail),
                suffixDivider = suffixDivider
            )
    }

    /**
     * 建玉数量
     * @property quantity 建玉数量
     */
    data class PositionQuantity(
        val quantity: Long
    ) : OrderConfirmationItem() {
        /**
         * Comma-formats the position quantity the same way as the other quantity rows.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.asspeed_position),
                value = quantity.getComma()
            )
    }

    /**
     * Unrealised profit or loss row, shown in yen.
     */
    data class Pl(
        val pl: Double
    ) : OrderConfirmationItem() {
        /**
         * pl.toLong() truncates toward zero, so -1234.9 becomes -1234 and 0.7 becomes 0; the text
         * and the colour both use this same truncated value, so a fraction below one yen shows and
         * is coloured as zero.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.asspeed_floating_pl),
                value = ChartStyle.getPlTextWithUnits(
                    context,
                    pl =  pl.toLong(),
                    currencyName = context.getString(R.string.yen)
                ),
                textColor = ChartStyle.getPlTextColor(pl.toLong())
            )
    }

    /**
     * 平均約定レート
     * @property rate 約定レート
     * @property currencyPairCode 銘柄コード
     */
    data class AverageContractRate(
        val rate: Double,
        val currencyPairCode: Int
    ) : OrderConfirmationItem() {
        /**
         * Passes plusIfPositive = true, so a positive value is shown with a leading plus sign,
         * formatted for the given currency pair.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.average_execution_rate),
                value = rate.formatRate(currencyPairCode = currencyPairCode, plusIfPositive = true)
            )
    }

    /**
     * 約定レート
     * @property rate 約定レート
     * @property currencyPairCode 銘柄コード
     */
    data class ContractRate(
        val rate: Double,
        val currencyPairCode: Int
    ) : OrderConfirmationItem() {
        /**
         * Formats the same way as AverageContractRate, including the plus sign for positive
         * values; only the label differs.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.execution_rate),
                value = rate.formatRate(currencyPairCode = currencyPairCode, plusIfPositive = true)
            )
    }

    /**
     * 合計評価損益
     * @property pl 合計評価損益
     */
    data class TotalPl(
        val pl: Double
    ) : OrderConfirmationItem() {
        /**
         * Same truncation and colouring as Pl, under the total profit and loss label.
         */
        override fun toLabelValueData(context: Context): LabelValueData =
            LabelValueData(
                label = context.getString(R.string.total_pl),
                value = ChartStyle.getPlTextWithUnits(
                    context,
                    pl =  pl.toLong(),
                    currencyName = context.getString(R.string.yen)
                ),
                textColor = ChartStyle.getPlTextColor(pl.toLong())
            )
    }

    /**
     * The single operation each subclass must provide; the Context is needed only to resolve
     * string resources.
     */
    abstract fun toLabelValueData(context: Context): LabelValueData
}
