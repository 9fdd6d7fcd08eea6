/*
 * Displays and edits one alert setting as a list row. The row has a bid/ask segmented control, a
 * trigger-rate input, an on/off switch, and estimated profit/loss labels for short and long
 * positions. onInitRow binds the child views and wires listeners that write user changes into the
 * bound `row` model. refresh then pushes the model back into the controls and, when a StreamingAPI
 * is set, recomputes P/L from its position quantities and average rates. The switch listener and
 * refresh share enabledSwitchIsChecked so that the callback fired by a programmatic switch update
 * is ignored. AlertEditListener hears about enable and trigger-rate changes.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule

class AlertEditRow : NGListRow {
    var bidAskSegmented: SegmentedControl? = null
    var rateInput: NumericInput? = null
    var enabledSwitch: SwitchCompat? = null
    /**
     * Last known switch state; refresh updates it before setting isChecked, so the resulting
     * check-change callback sees no difference and returns early.
     */
    var enabledSwitchIsChecked = false
    var estimatedPLTitle: TextView? = null
    var estimatedPLArea: ViewGroup? = null // onInitRow()で代入
    var estimatedPLShort: TextView? = null // onInitRow()で代入
    var estimatedPLLong: TextView? = null // onInitRow()で代入

    // 在庫評価損益表示等すべて含めてStreamingAPIを絡める
    var streamingAPI: StreamingAPI? = null
        set(value) {
            field = value
            refresh(false)
        }

    var alertEditListener: AlertEditListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        bidAskSegmented = findViewById(R.id.bid_ask)
        rateInput = findViewById(R.id.input)
        enabledSwitch = findViewById(R.id.enabled)
        estimatedPLTitle = findViewById(R.id.estimated_pl_title)
        estimatedPLArea = findViewById(R.id.estimated_pl)
        estimatedPLShort = findViewById(R.id.estimated_pl_short)
        estimatedPLLong = findViewById(R.id.estimated_pl_long)

        // Controls start disabled; refresh enables them only when the alert status is WATCHING.
        bidAskSegmented?.isEnabled = false
        rateInput?.isEnabled = false

        // Segment order here defines the index mapping used below and in refresh: 0 is BID, 1 is
        // ASK.
        bidAskSegmented?.items = listOf(BidAsk.BID.labelString, BidAsk.ASK.labelString)

        rateInput?.listener = object : NumericInput.Adapter() {
            // Supplies the current bid for the row's pair as the input's reference rate, or NaN
            // when no price is available.
            override fun onRequestCurrentRate(sender: NumericInput): Double {
                val rate = APIInvoker.shared.currentPrice(currencyPairCode)
                return rate?.bid ?: Double.NaN
            }

            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                val row = this@AlertEditRow.row
                row?.triggerRate = sender.value
                // Passes false so refresh does not overwrite the input's value while the user is
                // editing it.
                refresh(false)

                alertEditListener?.onChangeTriggerRate(this@AlertEditRow)
            }
        }

        enabledSwitch?.setOnCheckedChangeListener { _, _ ->
            if (enabledSwitch!!.isChecked == enabledSwitchIsChecked) return@setOnCheckedChangeListener
            enabledSwitchIsChecked = enabledSwitch!!.isChecked

            val row = this.row
            // On means WATCHING and off means OCCURED, and refresh derives the enabled state back
            // from this status.
            row?.alertStatusType =
                    if (enabledSwitchIsChecked) {
                        AlertStatusKbnCode.WATCHING
                    } else {
                        AlertStatusKbnCode.OCCURED
                    }
            if (enabledSwitchIsChecked) {
                val row2 = this.row
                val latestRow = APIInvoker.shared.currentPriceRow(currencyPairCode)
                val streamingAPI = this.streamingAPI
                // When enabling an alert with no trigger rate (NaN, as set on disable), this
                // forces BID and seeds the rate from the latest price row's bidHigh.
                if (latestRow != null && row2 != null && row2.triggerRate.isNaN()) {
                    row2.bidAsk = BidAskCode.BID
                    row2.triggerRate = latestRow.bidHigh
                }
            } else {
                // Disabling clears the rate, so a later re-enable triggers the seeding above.
                row?.triggerRate = Double.NaN
            }
            // Passes true so the input shows the seeded or cleared rate.
            refresh(true)

            alertEditListener?.onChangeEnabled(this@AlertEditRow)
        }


        bidAskSegmented?.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // Indices other than 0 or 1 leave bidAsk unchanged; no refresh or listener call
                // follows a side change.
                when (segmented.selectedIndex) {
                    0 -> row?.bidAsk = BidAskCode.BID
                    1 -> row?.bidAsk = BidAskCode.ASK
                }
            }
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        estimatedPLTitle?.setTextColor(Skin.basic)
        estimatedPLLong?.setTextColor(getSkinColor("StreamingLongPLForegroundColor"))
        estimatedPLLong?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongPLBackgroundColor))
        estimatedPLShort?.setTextColor(getSkinColor("StreamingShortPLForegroundColor"))
        estimatedPLShort?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortPLBackgroundColor))
    }

    // 画面更新:在庫や現在レートの状況に応じて画面更新
    fun refresh(needUpdateValue: Boolean = true) {
        // Without a bound row or a known symbol for its pair, nothing is updated.
        val row = row ?: return
        val symbol = symbol(row.currencyPairCode) ?: return

        val isWatching = row.alertStatusType == AlertStatusKbnCode.WATCHING
        bidAskSegmented?.isEnabled = isWatching
        rateInput?.isEnabled = isWatching
        enabledSwitchIsChecked = isWatching
        enabledSwitch?.isChecked = isWatching

        rateInput?.rule = NumericRule.CREATOR.rateRule(symbol.currencyPairCode)

        if (needUpdateValue)
            rateInput?.value = row.triggerRate
        bidAskSegmented?.selectedIndex = when (row.bidAsk) {
            BidAskCode.BID -> 0
            BidAskCode.ASK -> 1
        }

        // Without a StreamingAPI the P/L labels keep whatever text they already had.
        val streamingAPI = this.streamingAPI ?: return

        // P/L is computed only for a watching alert whose trigger rate is set (not NaN or 0.0).
        if (row.triggerRate.isNaN() || row.triggerRate == 0.0 || row.alertStatusType != AlertStatusKbnCode.WATCHING) return

        //計算 Short
        if (streamingAPI.sellPositionQuantity > 0) {
            // Short P/L is (average sell rate − trigger) × quantity; for example, 1000 sold at
            // 150.00 with a trigger of 149.50 gives 0.50 × 1000 = 500.
            val calledPrice = row.triggerRate
            val avgPrice = streamingAPI.sellAverageRate
            val plRate = avgPrice - calledPrice
            val plResult = plRate * streamingAPI.sellPositionQuantity
            estimatedPLShort?.text = plResult.comma
            estimatedPLShort?.setPLColor(plResult)
        }

        //計算 Long
        if (streamingAPI.buyPositionQuantity > 0) {
            // Long P/L is (trigger − average buy rate) × quantity; for example, 1000 bought at
            // 150.00 with a trigger of 149.50 gives −0.50 × 1000 = −500.
            val calledPrice = row.triggerRate
            val avgPrice = streamingAPI.buyAverageRate
            val plRate = calledPrice - avgPrice
            val plResult = plRate * streamingAPI.buyPositionQuantity
            estimatedPLLong?.text = plResult.comma
            estimatedPLLong?.setPLColor(plResult)
        }
    }

    /**
     * The bound alert model; refresh and all listeners read and write through it and do nothing
     * while it is null.
     */
    var row: APIGetAlertSettingList.Row? = null

    // 通貨ペア
    var currencyPairCode = 0
        set(value) {
            field = value
            // Resets the input's rate rule for the new pair; refresh sets it again from the row's
            // own pair.
            rateInput?.rule = NumericRule.CREATOR.rateRule(value)
        }

    /**
     * Called only after user-driven enable or trigger-rate changes; bid/ask changes are not
     * reported.
     */
    interface AlertEditListener {
        fun onChangeEnabled(row: AlertEditRow)

        fun onChangeTriggerRate(row: AlertEditRow)
    }
}
