/*
 * Binds one economic-calendar alert record to a list row. Assigning record fills the day, time and
 * message labels. The message is built from three parts: a country name looked up in the settings
 * fragment's default country list, the event name, and a timing label. onInitRow must run before a
 * record is set, because until then the labels are null and the writes are skipped; onUpdateSkin
 * recolors the same three labels.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.fxapi.APIGetEconomicAlertSituationList
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class EconomicCalendarAlertStatusRow : NGListRow {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var removeButton: Button? = null
    var dayLabel: TextView? = null
    var timeLabel: TextView? = null
    var messageLabel: TextView? = null

    internal var record: APIGetEconomicAlertSituationList.Row? = null
        set(value) {
            // Setting null only clears the stored record, so the labels keep whatever the previous
            // record wrote.
            field = value
            if (value == null)
                return

            // occurDate is laid out as yyyyMMddHHmmss
            val occurDate = value.occurDate
            // occurDate must hold at least 14 characters or substring throws: characters 0-3 give
            // the year, 4-5 the month, 6-7 the day, 8-9 the hour, 10-11 the minute and 12-13 the
            // seconds.
            val year = occurDate.substring(0, 4)
            val month = occurDate.substring(4, 6)
            val day = occurDate.substring(6, 8)
            val hour = occurDate.substring(8, 10)
            val minute = occurDate.substring(10, 12)

            val second = occurDate.substring(12, 14)

            // The day shows as year/month/day and the time as hour:minute, so seconds are never
            // displayed.
            dayLabel?.text = "$year/$month/$day"
            timeLabel?.text = "$hour:$minute"

            val code = value.countryCode
            var countryName = ""
            var timingName = ""
            // The loop never stops at a match, so if several items share the currency code the
            // last one wins. With no match the name stays empty and the message begins with a
            // space.
            for (item in EconomicCalendarAlertSettingFragment().defaultCountryAlertList) {
                if (item.cur == code) {
                    countryName = item.name
                }
            }

            val tcode = value.timingCode
            // Only these four timing codes map to a label; any other code leaves timingName empty
            // and the message ends with a space.
            if (tcode == EconomicCalendarAlertSettingFragment.TimingCode.BEFORE_1MIN.code) {
                timingName = "1分前"
            } else if (tcode == EconomicCalendarAlertSettingFragment.TimingCode.BEFORE_5MIN.code) {
                timingName = "5分前"
            } else if (tcode == EconomicCalendarAlertSettingFragment.TimingCode.BEFORE_10MIN.code) {
                timingName = "10分前"
            } else if (tcode == EconomicCalendarAlertSettingFragment.TimingCode.BEFORE_30MIN.code) {
                timingName = "30分前"
            }
            messageLabel?.text = "$countryName ${value.economicName} $timingName"
        }

    override fun onInitRow() {
        super.onInitRow()
        // The label setters use safe calls, so a view missing from the layout is just left unset.
        removeButton = this.findViewById(R.id.economic_calendar_alert_status_remove) as Button?
        dayLabel = this.findViewById(R.id.economic_calendar_alert_status_day) as TextView?
        timeLabel = this.findViewById(R.id.economic_calendar_alert_status_time) as TextView?
        messageLabel = this.findViewById(R.id.economic_calendar_alert_status_message) as TextView?
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        dayLabel?.setTextColor(Skin.basic)
        timeLabel?.setTextColor(Skin.basic)
        messageLabel?.setTextColor(Skin.basic)
    }
}
