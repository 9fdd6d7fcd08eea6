/*
 * Shows one fired profit-and-loss alert as a list row. Assigning `record` splits the occurrence
 * timestamp into a date label and a time label. It also builds a message from the currency pair
 * name, the signed amount and a localized "reached" text. `onInitRow` binds the remove button and
 * labels, and the owning fragment attaches the delete handler to the button. `onUpdateSkin` gives
 * the three labels the basic skin colour.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPLAlertSituationList
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class ProfitAndLossAlertStatusRow : NGListRow {

    public var record: APIGetPLAlertSituationList.Row? = null
        set(value) {
            field = value
            // A null record is stored but the labels keep their previous text.
            if (value == null) return

            // The string is read by position: characters 0–3, 4–5 and 6–7 make the date, and 8–9
            // and 10–11 make the time. A string shorter than 14 characters makes `substring`
            // throw.
            val occurDate = value.occurDate
            val occurYear = occurDate.substring(0, 4)
            val occurMonth = occurDate.substring(4, 6)
            val occurDay = occurDate.substring(6, 8)
            val occurHour = occurDate.substring(8, 10)
            val occurMinute = occurDate.substring(10, 12)
            val occurSecond = occurDate.substring(12, 14)
            this.dayLabel?.text = "$occurYear/$occurMonth/$occurDay"
            this.timeLabel?.text = "$occurHour:$occurMinute"

            val symbol = Symbols.symbols[value.currencyPairCode] as? Symbol
            // An unknown currency pair code falls back to the localized "All" label.
            val timePointName = symbol?.name ?: "All".getLocalized()
            // Only positive amounts get "+". `toInt()` drops the fraction, so 2500.9 becomes
            // "+2,500" plus the book currency name, assuming `getComma` adds separators.
            val appraisalPlBookAmountNotification: String = (if (value.appraisalPLBookAmountNotification > 0.0) "+" else if (value.appraisalPLBookAmountNotification < 0) "" else "") + "${ value.appraisalPLBookAmountNotification.toInt().getComma() }${ Def.BOOK_CCY_NAME }"
            val message = "$timePointName $appraisalPlBookAmountNotification " + "plAlertStatusReached".getLocalized()
            this.messageLabel?.text = message
        }
    /**
     * Holds no click handling of its own; the fragment sets the listener when it binds the row.
     */
    var removeButton: Button? = null
    var dayLabel: TextView? = null
    var timeLabel: TextView? = null
    var messageLabel: TextView? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        this.removeButton = this.findViewById(R.id.profit_and_loss_alert_status_remove)
        this.dayLabel = this.findViewById(R.id.profit_and_loss_alert_status_day)
        this.timeLabel = this.findViewById(R.id.profit_and_loss_alert_status_time)
        this.messageLabel = this.findViewById(R.id.profit_and_loss_alert_status_message)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        this.dayLabel?.setTextColor(Skin.basic)
        this.timeLabel?.setTextColor(Skin.basic)
        this.messageLabel?.setTextColor(Skin.basic)
    }

}
