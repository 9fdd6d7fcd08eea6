/*
 * Provides a filter row of preset period buttons. Each `Button` child's tag string serves two
 * purposes: as a localization key it gives the button's label, and as a preset key it is matched
 * when the button is clicked. A click sets `filter.from` and `filter.to` relative to
 * `App.baseDate` and then tells the filter listener. Children that are not Buttons are skipped.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.firstOfLlastMonth
import jp.co.ixriria.ispeedfx.foundation.extension.firstOfMonth
import jp.co.ixriria.ispeedfx.foundation.extension.firstOfWeek
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.month
import jp.co.ixriria.ispeedfx.foundation.extension.year
import jp.co.ixriria.ispeedfx.foundation.extension.yesterday

class InquiryFilterDatePresetRow : InquiryFilterRow {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    override fun onUpdateFilter() {
        super.onUpdateFilter()

        // Updates the enabled state only. Labels and click handlers are set once in `onInitRow`.
        for (i in 0 until childCount) {
            (getChildAt(i) as? Button)?.apply {
                setEnabled(!(filter?.isOnlyEditable ?: false))
            }
        }
    }

    override fun onInitRow() {
        super.onInitRow()

        for (i in 0 until childCount) {
            (getChildAt(i) as? Button)?.apply {
                setEnabled(!(filter?.isOnlyEditable ?: false))
                val tag = tag as? String
                text = tag?.getLocalized()
                setOnClickListener {
                    // The base date is read on each click, not when the row is set up, so presets
                    // follow changes to `App.baseDate`.
                    val baseDate = App.baseDate

                    // A tag not listed here leaves the dates unchanged, but the listener is still
                    // notified.
                    when (this.tag) {
                        "Today" -> {
                            filter?.from = baseDate
                            filter?.to = baseDate
                        }

                        "ThisWeek" -> {
                            // Covers the period from the start of the base date's week through the
                            // base date itself.
                            filter?.from = baseDate.firstOfWeek()
                            filter?.to = baseDate
                        }

                        "ThisMonth" -> {
                            // Starts on day 1 of the base date's month and ends on the base date.
                            filter?.from = NGDate.make(baseDate.year(), baseDate.month(), 1)
                            filter?.to = baseDate
                        }

                        "ThisYear" -> {
                            filter?.from = NGDate.make(baseDate.year(), 1, 1)
                            filter?.to = baseDate
                        }

                        "Yesterday" -> {
                            filter?.from = baseDate.yesterday()
                            filter?.to = baseDate.yesterday()
                        }

                        "LastMonth" -> {
                            // Covers the whole previous month. The end is the day before the first
                            // of the current month, so for a base date in month 3 the range runs
                            // from day 1 to the last day of month 2, whatever that month's length.
                            filter?.from = baseDate.firstOfLlastMonth()
                            filter?.to = baseDate.firstOfMonth().yesterday()
                        }

                        "LastYear" -> {
                            // Covers the whole previous calendar year, from day 1 of month 1 to
                            // day 31 of month 12.
                            filter?.from = NGDate.make(baseDate.year() - 1, 1, 1)
                            filter?.to = NGDate.make(baseDate.year() - 1, 12, 31)
                        }

                    }

                    // Notifies the listener even when `filter` is null and nothing was set.
                    filterListener?.onFilterChanged(this@InquiryFilterDatePresetRow)
                }
            }
        }

    }

}
