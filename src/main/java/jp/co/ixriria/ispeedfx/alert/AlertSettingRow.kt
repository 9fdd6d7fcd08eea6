/*
 * A list row that shows one currency pair's alerts as three parallel columns: status, bid/ask and
 * trigger condition, with one line per alert. onInitRow looks up the child views, and it must run
 * before records is assigned, because the records setter writes into those views. Each assignment
 * clears all three columns and builds new TextViews, so a reused row does not pile up old lines.
 * The fragment sizes rows with getHeightForRecordCount.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.foundation.extension.getLinearLayoutParam
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.toBidAsk
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class AlertSettingRow : NGListRow {

    companion object {
        /**
         * Each record takes 25dp, with a 50dp floor: 1 record gives 50dp, 4 give 100dp.
         */
        fun getHeightForRecordCount(count: Int): Int {
            val recordHeight = 25.dpToPx()
            return Math.max( 50.dpToPx(), recordHeight * count )
        }
    }

    var removeMark: ImageView? = null
    var currencyPairLabel: TextView? = null

    var statusArea: LinearLayout? = null
    var bidAskArea: LinearLayout? = null
    var conditionArea: LinearLayout? = null

    /**
     * Read only inside the records setter, so it must be set before records; the fragment does
     * this in that order.
     */
    var isEditing = false
    var records: List<APIGetAlertSettingList.Row> = listOf()
        set(value) {
            field = value
            // An empty list leaves the earlier content on screen.
            if (value.isEmpty()) return
            // The pair is found from the first record's code; an unknown code stops here with the
            // views unchanged.
            val currencyPair = symbol(value.first().currencyPairCode) ?:return

            // The remove mark is 20dp wide in edit mode and 0 wide, and so hidden, otherwise.
            removeMark?.getLinearLayoutParam()?.let { removeMarkLayoutParams ->
                removeMarkLayoutParams.width =
                    if (isEditing) {
                        20.dpToPx()
                    } else {
                        0
                    }
            }

            statusArea?.removeAllViews()
            bidAskArea?.removeAllViews()
            conditionArea?.removeAllViews()

            currencyPairLabel?.text = currencyPair.name

            value.forEach { record ->
                val status = TextView(context)
                val bidAsk = TextView(context)
                val condition = TextView(context)

                // On narrow displays the status text gets 13 in the default unit, and the 14dip
                // setting below is skipped for it.
                if (Device.isNarrowDisplay(context)) {
                    status.textSize = 13f
                }

                status.text = record.alertStatusType.labelString
                bidAsk.text = record.bidAsk.toBidAsk().labelString

                // The when covers both MoreLessCode values, so it needs no else branch.
                val templatePattern =
                    when (record.moreLess) {
                        MoreLessCode.MORE -> getLocalizedF("AlertRateConditionMore")
                        MoreLessCode.LESS -> getLocalizedF("AlertRateConditionLess")
                    }
                condition.text = String.format(templatePattern, record.triggerRate)

                // Only watching alerts get the active colour; every other status gets the inactive
                // colour.
                val stateColor = when (record.alertStatusType) {
                    AlertStatusKbnCode.WATCHING -> getSkinColor("ActiveAlertColor")
                    else -> getSkinColor("InactiveAlertColor")
                }
                status.setTextColor(stateColor)
                bidAsk.setTextColor(Skin.basic)
                condition.setTextColor(Skin.basic)

                bidAsk.gravity = Gravity.CENTER
                status.gravity = Gravity.CENTER
                condition.gravity = Gravity.CENTER
                bidAsk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                if (!Device.isNarrowDisplay(context)) status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)
                condition.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f)

                statusArea?.addView(status)
                bidAskArea?.addView(bidAsk)
                conditionArea?.addView(condition)

                // This runs after addView because the parent creates the default LinearLayout
                // params only then; weight 1 gives each line an equal share of its column.
                for (view in arrayOf(status, bidAsk, condition)) {
                    val layoutParam = view.layoutParams as? LinearLayout.LayoutParams
                    layoutParam?.let {
                        it.weight = 1f
                        view.layoutParams = layoutParam
                    }
                }
            }
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        removeMark = findViewById(R.id.remove)
        currencyPairLabel = findViewById(R.id.currency_pair)
        statusArea = findViewById(R.id.status_area)
        bidAskArea = findViewById(R.id.bid_ask_area)
        conditionArea = findViewById(R.id.condition_area)
    }

    /**
     * The label colour is set only here, because the records setter does not touch it.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()
        currencyPairLabel?.setTextColor(Skin.basic)
    }
}
