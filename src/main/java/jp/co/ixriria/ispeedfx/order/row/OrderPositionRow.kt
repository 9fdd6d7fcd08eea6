/*
 * Shows one open position's contract date, open rate and order/position amounts, and estimates its
 * profit or loss for a given quantity and quote. onInitRow binds the views, sets the localized
 * titles, sets the expected P/L group's visibility and unit, then reassigns position so a value
 * set earlier is rendered. The position setter fills the labels through the pair's Symbol, and
 * updateExpectedPL reads the stored position, computes the raw price difference times quantity and
 * passes it through BL.calcExpectedPL. Skin updates recolor the titles and values but not the P/L
 * text, whose color comes from setPLColor.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.BL
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHMS
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * 建玉を表すOrderRow
 */
class OrderPositionRow : OrderRow {
    /**
     * コンストラクタ
     */
    constructor(context: Context) : super(context)
    /**
     * コンストラクタ
     */
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    /**
     * コンストラクタ
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    var contractDateTitleLabel: TextView? = null
    var contractDateLabel: TextView? = null
    var contractRateTitleLabel: TextView? = null
    var contractRateLabel: TextView? = null
    var quantityTitleLabel: TextView? = null
    var quantityLabel: TextView? = null
    var grp_expected_pl: LinearLayout? = null
    var expected_pl_unit: TextView? = null
    var expected_pl: TextView? = null

    override fun onInitRow() {
        super.onInitRow()

        contractDateTitleLabel = findViewById(R.id.contract_date_title)
        contractRateTitleLabel = findViewById(R.id.contract_rate_title)
        quantityTitleLabel = findViewById(R.id.quantity_title)
        contractDateLabel = findViewById(R.id.contract_date)
        contractRateLabel = findViewById(R.id.contract_rate)
        quantityLabel = findViewById(R.id.quantity)
        grp_expected_pl = findViewById(R.id.grp_expected_pl)
        expected_pl_unit = findViewById(R.id.expected_pl_unit)
        expected_pl = findViewById(R.id.expected_pl)

        contractDateTitleLabel?.text = getLocalized("ContractDate")
        contractRateTitleLabel?.text = getLocalized("ExecRate")
        // The title joins two localized names with a slash, matching the
        // "orderAmount/positionAmount" text that the position setter writes.
        quantityTitleLabel?.text = getLocalized("OrderAmount") + "/" + getLocalized("PositionAmount")

        // 地域が"hk"の場合のみ予想損益を表示する
        when ("hk") {
            "hk" -> {
                grp_expected_pl?.visibility = View.VISIBLE
                expected_pl_unit?.text = Def.BOOK_CCY_NAME
            }
            else -> {
                grp_expected_pl?.visibility = View.GONE
            }
        }

        // Reassigning position reruns its setter, so a position set before the views were found is
        // written into the labels now.
        position = position
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        contractDateTitleLabel?.setTextColor(Skin.basic)
        contractRateTitleLabel?.setTextColor(Skin.basic)
        quantityTitleLabel?.setTextColor(Skin.basic)
        contractDateLabel?.setTextColor(Skin.basic)
        contractRateLabel?.setTextColor(Skin.basic)
        quantityLabel?.setTextColor(Skin.basic)
    }

    /**
     * ポジション
     */
    var position: APIGetPositionList.Row? = null
        set(value) {
            field = value

            val symbolVal: Symbol? =
                if (value != null) symbol(currencyPairCode = value.currencyPairCode) else null
            // If the position is null or no Symbol is found for its currency pair code, the labels
            // keep their previous text rather than being cleared.
            if (value != null && symbolVal != null) {
                contractDateLabel?.text = value.execDate.toStringYMDHMS()
                contractRateLabel?.text = symbolVal.formatPrice(value.openRate)
                quantityLabel?.text =
                    "${getComma(value.orderAmount)}/${getComma(value.positionAmount)}"
            }
        }

    /**
     * 指定した売買数のときの建玉評価額を更新する
     * @param quantity 数量
     * @param bid Bid
     * @param ask Ask
     */
    fun updateExpectedPL(quantity: Int, bid: Double, ask: Double) {
        val p=position ?: return  // 建玉未設定の場合は何もしない

        // A buy is valued at the bid and a sell at the ask; for example a buy opened at 100.00
        // with bid 100.50 and quantity 1000 gives (100.50 - 100.00) * 1000 = 500, and a sell
        // opened at 100.00 with ask 99.80 gives (100.00 - 99.80) * 1000 = 200.
        val expectedPL: Double = when(p.buySellType) {
            BuySellCode.BUY -> (bid - p.openRate) * quantity
            BuySellCode.SELL -> (p.openRate - ask) * quantity
        }

        // The raw difference and the pair code go to BL.calcExpectedPL; when it returns null the
        // label shows getIllegalValueString() instead of a number.
        val plText=expectedPL.let{
            BL.calcExpectedPL(p.currencyPairCode, it)?.let { itPl ->
                getComma(itPl)
            }
        } ?: getIllegalValueString()
        expected_pl?.text = plText
        // The color is chosen from the raw difference, not from the value BL.calcExpectedPL
        // returned.
        expected_pl?.setPLColor(expectedPL)
    }
}
