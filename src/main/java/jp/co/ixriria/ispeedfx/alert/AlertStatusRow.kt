/*
 * A list row view that shows one triggered alert. onInitRow looks up its child views, and setting
 * record writes the date, time, pair, side, message and rate into them. The message and rate get
 * their colour from the alert's direction. onUpdateSkin recolours only the neutral labels. If
 * record is set before onInitRow, the label references are still null, the ?. calls skip every
 * write, and the row stays blank until record is assigned again.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.toBidAsk
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHMS
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMD
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSituationList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class AlertStatusRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var record: APIGetAlertSituationList.Row? = null
        set(value) {
            field = value
            value?.let {
                dateLabel?.text = it.occuredDate.toStringYMD()
                timeLabel?.text = it.occuredDate.toStringHMS()
                // A pair code with no matching symbol shows the illegal-value placeholder.
                currencyPairLabel?.text = it.currencyPairCode.symbol()?.name ?: getIllegalValueString()
                bidAskLabel?.text = it.bidAsk.toBidAsk().labelString
                // The body carries the message and the rate separated by a literal "\n" sequence
                val messageSet = it.body.split("\\n")
                messageLabel?.text = messageSet.firstOrNull() ?: ""
                rateLabel?.text = messageSet.lastOrNull() ?: ""

                // MORE alerts use the positive colour and LESS alerts the negative one, applied to
                // both message and rate.
                val color = when (it.moreLess) {
                    MoreLessCode.MORE -> App.preferences.positiveColor
                    MoreLessCode.LESS -> App.preferences.negativeColor
                }

                messageLabel?.setTextColor(color)
                rateLabel?.setTextColor(color)
            }
        }

    var timeLabel: TextView? = null
    var dateLabel: TextView? = null
    var currencyPairLabel: TextView? = null
    var bidAskLabel: TextView? = null
    var messageLabel: TextView? = null
    var rateLabel: TextView? = null
    var removeButton: Button? = null

    override fun onInitRow() {
        super.onInitRow()
        timeLabel = findViewById(androidx.media.R.id.time)
        removeButton = findViewById(R.id.remove)
        currencyPairLabel = findViewById(R.id.currency_pair)
        dateLabel = findViewById(R.id.date)
        bidAskLabel = findViewById(R.id.bid_ask)
        messageLabel = findViewById(androidx.biometric.R.id.message)
        rateLabel = findViewById(R.id.rate)
    }

    /**
     * The message and rate labels are left out because the record setter colours them by
     * direction.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()
        dateLabel?.setTextColor(Skin.basic)
        timeLabel?.setTextColor(Skin.basic)
        bidAskLabel?.setTextColor(Skin.basic)
        currencyPairLabel?.setTextColor(Skin.basic)
    }
}
