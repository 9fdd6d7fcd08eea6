/*
 * Settlement-order header row showing a currency pair with bid and ask prices, a validation
 * message, and one amount line that holds either order power or profit/loss. Child views are bound
 * by id in onInitRow. Before that, each reference is null, so the setters below do nothing through
 * their safe calls. isCorrectOrder switches only the amount title. Callers then fill the value
 * with setOrderPower or setPL, which both write the same label.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.resetPL
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.price_label.SimplePriceLabel

/**
 * 決済注文ヘッダ行
 */
class OrderSettlementHeaderRow : OrderRow {

    /**
     * All nullable because findViewById returns null when the id is absent from the row's layout;
     * each one can also be replaced through the accessor pairs at the end of the class.
     */
    private var validatorLabel: TextView? = null
    private var currencyPairView: TextView? = null
    private var bidLabel : SimplePriceLabel? = null
    private var askLabel : SimplePriceLabel? = null
    private var orderPowerTitleLabel: TextView? = null
    private var orderPowerLabel: TextView? = null
    private var orderPowerUnitLabel: TextView? = null



    /**
     * The initializer does not run this setter, so the title keeps its layout text until a value
     * is assigned. True gives the localized OrderPower title, false the ProfitLoss title. The
     * amount itself is not touched here.
     */
    var isCorrectOrder : Boolean = true
        set(value) {
            field = value

            if (value) {
                orderPowerTitleLabel?.text = "OrderPower".getLocalized()
            } else {
                orderPowerTitleLabel?.text = "ProfitLoss".getLocalized()
            }
        }




    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        validatorLabel = findViewById(R.id.validate)
        currencyPairView = findViewById(R.id.currency_pair)
        bidLabel = findViewById(R.id.bid)
        askLabel = findViewById(R.id.ask)
        orderPowerTitleLabel = findViewById(R.id.order_power_title)
        orderPowerLabel = findViewById(R.id.order_power)
        orderPowerUnitLabel = findViewById(R.id.order_power_unit)
        // Filled once from Def.BOOK_CCY_NAME and not changed anywhere else in this class.
        orderPowerUnitLabel?.text = Def.BOOK_CCY_NAME

        bidLabel?.useAutoIndicator = true
        askLabel?.useAutoIndicator = true

    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        validatorLabel?.setTextColor(ContextCompat.getColor(context, R.color.OrderValidationMessage))
        currencyPairView?.setTextColor(Skin.basic)
        bidLabel?.apply { updateSkin() }
        askLabel?.apply { updateSkin() }
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerLabel?.setTextColor(Skin.basic)
        orderPowerUnitLabel?.setTextColor(Skin.basic)
    }

    /**
     * 通貨ペアコードから各ラベルに設定してください
     */
    fun setData(currencyPairCode: Int, bid: Double, ask: Double) {
        // When symbol returns null for the code, nothing changes and the previous pair name and
        // prices stay on screen. Digits are assigned before the prices so they are already in
        // place when setPrice runs.
        symbol(currencyPairCode)?.let {
            currencyPairView?.text = it.name
            bidLabel?.decimalDigits = it.decimalDigits
            askLabel?.decimalDigits = it.decimalDigits
            bidLabel?.setPrice(bid)
            askLabel?.setPrice(ask)
        }
    }

    /**
     * 注文余力を設定してください
     */
    fun setOrderPower(orderPower: Double) {
        // Writes the same label as setPL, so whichever of the two runs last decides both its text
        // and its colouring.
        orderPowerLabel?.text = orderPower.getComma()
        orderPowerLabel?.resetPL()
    }

    /**
     * 損益を設定してください
     */
    fun setPL(pl: Double) {
        orderPowerLabel?.text = pl.getComma()
        orderPowerLabel?.setPLColor(pl)
    }

    /**
     * Replacing a view through these setters does not rerun onUpdateSkin, so a swapped-in view
     * keeps its own colours until the next skin update.
     */
    fun getValidatorLabel(): TextView? {
        return validatorLabel
    }

    fun setValidatorLabel(validatorLabel: TextView?) {
        this.validatorLabel = validatorLabel
    }

    fun getBidLabel(): SimplePriceLabel? {
        return bidLabel
    }

    fun setBidLabel(bidLabel: SimplePriceLabel?) {
        this.bidLabel = bidLabel
    }

    fun getAskLabel(): SimplePriceLabel? {
        return askLabel
    }

    fun setAskLabel(askLabel: SimplePriceLabel?) {
        this.askLabel = askLabel
    }


    fun getOrderPowerTitleLabel(): TextView? {
        return orderPowerTitleLabel
    }

    fun setOrderPowerTitleLabel(orderPowerTitleLabel: TextView?) {
        this.orderPowerTitleLabel = orderPowerTitleLabel
    }

    fun getOrderPowerLabel(): TextView? {
        return orderPowerLabel
    }

    fun setOrderPowerLabel(orderPowerLabel: TextView?) {
        this.orderPowerLabel = orderPowerLabel
    }

    fun getOrderPowerUnitLabel(): TextView? {
        return orderPowerUnitLabel
    }

    fun setOrderPowerUnitLabel(orderPowerUnitLabel: TextView?) {
        this.orderPowerUnitLabel = orderPowerUnitLabel
    }

    fun getCurrencyPairView(): TextView? {
        return currencyPairView
    }

    fun setCurrencyPairView(currencyPairView: TextView?) {
        this.currencyPairView = currencyPairView
    }

}
