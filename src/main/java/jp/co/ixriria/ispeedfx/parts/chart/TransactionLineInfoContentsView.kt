/*
 * Shows the details of one trading row (a position summary, a single position or an order-history
 * entry) as eight title/value text pairs plus up to three action buttons, all inflated from one
 * layout. Callers pass the same row to setInfoTitle, setInfoValue and setButton. Each of these
 * branches on the row's runtime type and on Device.isPortrait, so the same numbered slot can hold
 * a different field in each orientation, and titles and values must stay aligned by slot. Button
 * clicks go to buttonClickListener, chosen by the button's own label and, for the settlement
 * label, by the type field. Any other row type leaves every view unchanged.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.draw.TransactionType
import jp.co.ixriria.ispeedfx.dialogs.TransactionLineInfoDialog
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.symbol

/**
 * The views are looked up once in init and reused for every row shown. Each setter overwrites
 * text, colour and visibility on every call, so nothing from an earlier row of a different kind is
 * left behind.
 */
class TransactionLineInfoContentsView : FrameLayout {

    /**
     * Header slots 1 to 8. Their order on screen comes from the inflated layout, and the value
     * views with the same number sit under them.
     */
    lateinit var info1Title: TextView
    lateinit var info2Title: TextView
    lateinit var info3Title: TextView
    lateinit var info4Title: TextView
    lateinit var info5Title: TextView
    lateinit var info6Title: TextView
    lateinit var info7Title: TextView
    lateinit var info8Title: TextView

    /**
     * Value slots, paired by number with the title slots above. setInfoValue must fill the same
     * slot that setInfoTitle labelled for that field.
     */
    lateinit var info1value: TextView
    lateinit var info2value: TextView
    lateinit var info3value: TextView
    lateinit var info4value: TextView
    lateinit var info5value: TextView
    lateinit var info6value: TextView
    lateinit var info7value: TextView
    lateinit var info8value: TextView

    /**
     * Action buttons. setButton sets their labels, and setButtonInfo works out each click target
     * from that label.
     */
    lateinit var button1: Button
    lateinit var button2: Button
    lateinit var button3: Button

    /**
     * Read only when the settlement button is clicked, not when setButton runs. If it is null or
     * any value other than SUMMARY or LIST, that click does nothing.
     */
    var type: TransactionType? = null

    /**
     * Optional receiver for button actions. While it is null, clicks are ignored through the safe
     * calls.
     */
    var buttonClickListener: TransactionLineInfoDialog.ButtonClickListener? = null

    /**
     * Both constructors bind the views, so the view works the same whether it is built from XML or
     * in code.
     */
    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { init() }

    /**
     * Must run before any setter, because every lateinit view field is assigned here and reading
     * one earlier throws UninitializedPropertyAccessException.
     */
    private fun init() {

        // Passing attachToRoot = true adds the layout's children directly to this FrameLayout,
        // which is why the findViewById calls below can find them on this view.
        LayoutInflater.from(context).inflate(R.layout.view_transaction_line_info_contents, this, true)

        info1Title = findViewById(R.id.info1_title)
        info2Title = findViewById(R.id.info2_title)
        info3Title = findViewById(R.id.info3_title)
        info4Title = findViewById(R.id.info4_title)
        info5Title = findViewById(R.id.info5_title)
        info6Title = findViewById(R.id.info6_title)
        info7Title = findViewById(R.id.info7_title)
        info8Title = findViewById(R.id.info8_title)

        info1value = findViewById(R.id.info1_value)
        info2value = findViewById(R.id.info2_value)
        info3value = findViewById(R.id.info3_value)
        info4value = findViewById(R.id.info4_value)
        info5value = findViewById(R.id.info5_value)
        info6value = findViewById(R.id.info6_value)
        info7value = findViewById(R.id.info7_value)
        info8value = findViewById(R.id.info8_value)

        button1 = findViewById(R.id.button1)
        button2 = findViewById(R.id.button2)
        button3 = findViewById(R.id.button3)
    }

    /**
     * Labels the eight header slots for the row type. Every title stays VISIBLE, and unused slots
     * get empty text instead of being hidden, so each slot keeps its place in the layout.
     */
    fun setInfoTitle(row: BaseRow) {

        if (row is APIGetPositionSummary.Row) {
            // In portrait, slot 4 is left blank and the profit and swap columns start at slot 5.
            // Landscape packs the same titles into slots 1 to 5.
            if (Device.isPortrait(this.context)) {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("PositionQuantity"), Skin.sectionHeaderText)
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("AverageRate"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("InquiryPL"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, getLocalized("TotalSwap"), Skin.sectionHeaderText)
                setTextViewInfo(info7Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, "", Skin.sectionHeaderText)
            } else {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("PositionQuantity"), Skin.sectionHeaderText)
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("AverageRate"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, getLocalized("InquiryPL"), Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("TotalSwap"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info7Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, "", Skin.sectionHeaderText)
            }
        } else if (row is APIGetPositionList.Row) {
            if (Device.isPortrait(this.context)) {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("PositionQuantity"), Skin.sectionHeaderText)
                // Individual positions show the execution rate here, while summaries show the
                // average rate in the same slot.
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("ExecRate"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("InquiryPL"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, getLocalized("TotalSwap"), Skin.sectionHeaderText)
                // Contract date is in slot 7 in portrait but slot 6 in landscape. setInfoValue
                // puts execDate in the matching slot for each orientation.
                setTextViewInfo(info7Title, View.VISIBLE, getLocalized("ContractDate"), Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, "", Skin.sectionHeaderText)
            } else {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("PositionQuantity"), Skin.sectionHeaderText)
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("ExecRate"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, getLocalized("InquiryPL"), Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("TotalSwap"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, getLocalized("ContractDate"), Skin.sectionHeaderText)
                setTextViewInfo(info7Title, View.VISIBLE, "", Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, "", Skin.sectionHeaderText)
            }
        } else if (row is APIGetOrderHistory.Row) {
            // Order history uses the same eight titles in both orientations, so the two branches
            // only repeat each other.
            if (Device.isPortrait(this.context)) {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("TradeType"), Skin.sectionHeaderText)
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("AmountOfOrder"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, getLocalized("OrderRate"), Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("OrderDate"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, getLocalized("OrderPattern"), Skin.sectionHeaderText)
                setTextViewInfo(info7Title, View.VISIBLE, getLocalized("OrderKubun"), Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, getLocalized("OrderExpiration"), Skin.sectionHeaderText)
            } else {
                setTextViewInfo(info1Title, View.VISIBLE, getLocalized("BuySell"), Skin.sectionHeaderText)
                setTextViewInfo(info2Title, View.VISIBLE, getLocalized("TradeType"), Skin.sectionHeaderText)
                setTextViewInfo(info3Title, View.VISIBLE, getLocalized("AmountOfOrder"), Skin.sectionHeaderText)
                setTextViewInfo(info4Title, View.VISIBLE, getLocalized("OrderRate"), Skin.sectionHeaderText)
                setTextViewInfo(info5Title, View.VISIBLE, getLocalized("OrderDate"), Skin.sectionHeaderText)
                setTextViewInfo(info6Title, View.VISIBLE, getLocalized("OrderPattern"), Skin.sectionHeaderText)
                setTextViewInfo(info7Title, View.VISIBLE, getLocalized("OrderKubun"), Skin.sectionHeaderText)
                setTextViewInfo(info8Title, View.VISIBLE, getLocalized("OrderExpiration"), Skin.sectionHeaderText)
            }
        }
    }

    /**
     * Fills the value slots to match the titles set by setInfoTitle for the same row and
     * orientation. For example, a portrait summary puts floatingPLBook in info5, under the
     * InquiryPL title, while landscape puts it in info4.
     */
    fun setInfoValue(row: BaseRow) {

        if (row is APIGetPositionSummary.Row) {

            // symbol may return null. The later symbol!! calls then throw NullPointerException, so
            // the row's currencyPairCode must be one that symbol can resolve.
            val symbol = symbol(row.currencyPairCode)
            // Only BUY gets the buy colour. Every other code, including any unexpected one, gets
            // the sell colour.
            val infoColor = if(row.buySellType == BuySellCode.BUY) {
                Skin.buy
            } else {
                Skin.sell
            }

            if (Device.isPortrait(this.context)) {

                // No gravity is passed here, so the LEFT default applies, which matches the
                // explicit LEFT in the landscape branch.
                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor)
                setTextViewInfo(info2value, View.VISIBLE, getComma(row.positionAmount), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info3value, View.VISIBLE, symbol!!.formatPrice(row.averageOpenRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info4value, View.VISIBLE, "", Color.parseColor("#FFFFFF"))
                // Profit and swap values are coloured by App.preferences.getColorForValue, using
                // the same number that is shown.
                setTextViewInfo(info5value, View.VISIBLE, getComma(row.floatingPLBook), App.preferences.getColorForValue(row.floatingPLBook), Gravity.RIGHT)
                setTextViewInfo(info6value, View.VISIBLE, getComma(row.totalSwap), App.preferences.getColorForValue(row.totalSwap), Gravity.RIGHT)
                // Empty slots are still set to empty text and white, so a view reused after an
                // order-history row does not keep that row's old text.
                setTextViewInfo(info7value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info8value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
            } else {

                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor, Gravity.LEFT)
                setTextViewInfo(info2value, View.VISIBLE, getComma(row.positionAmount), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info3value, View.VISIBLE, symbol!!.formatPrice(row.averageOpenRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                // In landscape, every field moves up one slot because there is no blank slot 4.
                setTextViewInfo(info4value, View.VISIBLE, getComma(row.floatingPLBook), App.preferences.getColorForValue(row.floatingPLBook), Gravity.RIGHT)
                setTextViewInfo(info5value, View.VISIBLE, getComma(row.totalSwap), App.preferences.getColorForValue(row.totalSwap), Gravity.RIGHT)
                setTextViewInfo(info6value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info7value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info8value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
            }

        } else if (row is APIGetPositionList.Row) {

            val symbol = symbol(row.currencyPairCode)
            val infoColor = if(row.buySellType == BuySellCode.BUY) {
                Skin.buy
            } else {
                Skin.sell
            }

            if (Device.isPortrait(this.context)) {

                // Same layout as the summary branch, but this row type names its fields
                // differently (openRate, bookFloatingPL).
                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor)
                setTextViewInfo(info2value, View.VISIBLE, getComma(row.positionAmount), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info3value, View.VISIBLE, symbol!!.formatPrice(row.openRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info4value, View.VISIBLE, "", Color.parseColor("#FFFFFF"))
                setTextViewInfo(info5value, View.VISIBLE, getComma(row.bookFloatingPL), App.preferences.getColorForValue(row.bookFloatingPL), Gravity.RIGHT)
                setTextViewInfo(info6value, View.VISIBLE, getComma(row.totalSwap), App.preferences.getColorForValue(row.totalSwap), Gravity.RIGHT)
                // The execution date is formatted with toStringMDHM and goes under the
                // ContractDate title in slot 7.
                setTextViewInfo(info7value, View.VISIBLE, row.execDate.toStringMDHM(), Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info8value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
            } else {

                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor, Gravity.LEFT)
                setTextViewInfo(info2value, View.VISIBLE, getComma(row.positionAmount), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info3value, View.VISIBLE, symbol!!.formatPrice(row.openRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info4value, View.VISIBLE, getComma(row.bookFloatingPL), App.preferences.getColorForValue(row.bookFloatingPL), Gravity.RIGHT)
                setTextViewInfo(info5value, View.VISIBLE, getComma(row.totalSwap), App.preferences.getColorForValue(row.totalSwap), Gravity.RIGHT)
                // In landscape, the date moves to slot 6 to match the ContractDate title there.
                setTextViewInfo(info6value, View.VISIBLE, row.execDate.toStringMDHM(), Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info7value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info8value, View.VISIBLE, "", Color.parseColor("#FFFFFF"), Gravity.LEFT)
            }

        } else if (row is APIGetOrderHistory.Row) {

            // The same symbol!! rule applies: an unresolvable currencyPairCode throws when
            // orderRate is formatted below.
            val symbol = symbol(row.currencyPairCode)
            // Order-history rows keep their side in buySell, not buySellType as the position rows
            // do.
            val infoColor = if(row.buySell == BuySellCode.BUY) {
                Skin.buy
            } else {
                Skin.sell
            }

            if (Device.isPortrait(this.context)) {

                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor)
                // The text fields use the LEFT default, and only the amount and rate are
                // right-aligned.
                setTextViewInfo(info2value, View.VISIBLE, row.tradeTypeName, Color.parseColor("#FFFFFF"))
                setTextViewInfo(info3value, View.VISIBLE, getComma(row.amountOfOrder), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info4value, View.VISIBLE, symbol!!.formatPrice(row.orderRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info5value, View.VISIBLE, row.orderDate.toStringMDHM(), Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info6value, View.VISIBLE, row.orderPatternName, Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info7value, View.VISIBLE, row.execConditionName, Color.parseColor("#FFFFFF"), Gravity.LEFT)
                setTextViewInfo(info8value, View.VISIBLE, row.expirationDateName, Color.parseColor("#FFFFFF"), Gravity.LEFT)
            } else {

                // The landscape branch fills the same slots as portrait. Where gravity is left
                // out, the LEFT default gives the same alignment as the explicit LEFT above, so
                // both orientations render the same.
                setTextViewInfo(info1value, View.VISIBLE, row.buySellName, infoColor)
                setTextViewInfo(info2value, View.VISIBLE, row.tradeTypeName, Color.parseColor("#FFFFFF"))
                setTextViewInfo(info3value, View.VISIBLE, getComma(row.amountOfOrder), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info4value, View.VISIBLE, symbol!!.formatPrice(row.orderRate), Color.parseColor("#FFFFFF"), Gravity.RIGHT)
                setTextViewInfo(info5value, View.VISIBLE, row.orderDate.toStringMDHM(), Color.parseColor("#FFFFFF"));
                setTextViewInfo(info6value, View.VISIBLE, row.orderPatternName, Color.parseColor("#FFFFFF"))
                setTextViewInfo(info7value, View.VISIBLE, row.execConditionName, Color.parseColor("#FFFFFF"))
                setTextViewInfo(info8value, View.VISIBLE, row.expirationDateName, Color.parseColor("#FFFFFF"))
            }
        }
    }

    /**
     * Sets the buttons for the row type. Summaries and orders hide the middle button with GONE,
     * which removes its space. Position lists use INVISIBLE on the outer two, which keeps their
     * space. Each call also replaces the click listeners through setButtonInfo.
     */
    fun setButton(row: BaseRow) {

        if (row is APIGetPositionSummary.Row) {

            // The label set here is what later sends the click to onClickSelectSettlementAll.
            setButtonInfo(button1, View.VISIBLE, getLocalized("AllSettlement"))
            setButtonInfo(button2, View.GONE, "")
            setButtonInfo(button3, View.VISIBLE, getLocalized("SettlementOrderTitle"))

        } else if (row is APIGetPositionList.Row) {

            setButtonInfo(button1, View.INVISIBLE, "")
            // The same settlement label appears here as on the summary's third button. Which
            // callback it fires depends on the type field, not on this row.
            setButtonInfo(button2, View.VISIBLE, getLocalized("SettlementOrderTitle"))
            setButtonInfo(button3, View.INVISIBLE, "")

        } else if (row is APIGetOrderHistory.Row) {

            setButtonInfo(button1, View.VISIBLE, getLocalized("OrderCorrect"))
            setButtonInfo(button2, View.GONE, "")
            setButtonInfo(button3, View.VISIBLE, getLocalized("OrderCancel"))
        }
    }

    /**
     * gravity is nullable with a LEFT default. Leaving it out gives LEFT, but passing null
     * explicitly throws at the !! below.
     */
    fun setTextViewInfo(textView: TextView, visibility: Int, value: String, color: Int, gravity: Int? = Gravity.LEFT) {
        textView.visibility = visibility
        textView.text = value
        textView.setTextColor(color)
        textView.gravity = gravity!!
    }

    /**
     * Replaces the button's click listener each time it is called. The listener keeps this title
     * and compares it with getLocalized results when the click happens, so the localized strings
     * must give the same text at click time as when the label was set.
     */
    fun setButtonInfo(button: Button, visibility: Int, title: String) {

        button.visibility = visibility
        button.text = title
        button.setOnClickListener {

            // The comparisons are tried in order. A title that matches none of the four labels
            // makes the click do nothing.
            if (title == getLocalized("AllSettlement")) {
                buttonClickListener?.onClickSelectSettlementAll()
            } else if (title == getLocalized("SettlementOrderTitle")) {

                // The settlement label leads to two different callbacks. SUMMARY calls
                // onClickSelectSettlementStreaming and LIST calls onClickSettlementStreaming, so
                // the caller has to set type to match the row passed to setButton.
                when (type) {
                    TransactionType.SUMMARY -> buttonClickListener?.onClickSelectSettlementStreaming()
                    TransactionType.LIST -> buttonClickListener?.onClickSettlementStreaming()
                    else -> {}
                }

            } else if (title == getLocalized("OrderCorrect")) {
                // Order correction and cancellation are only labelled for order-history rows, on
                // button1 and button3.
                buttonClickListener?.onClickOrderCorrect()
            } else if (title == getLocalized("OrderCancel")) {
                buttonClickListener?.onClickOrderCancel()
            }
        }
    }
}
