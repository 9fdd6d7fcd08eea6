/*
 * Shows a date-picker dialog limited to the ten years up to App.baseDate, starting at the date
 * passed in the DATE argument. Quick-input segments move the picker to the base date or to the
 * first day of its week, month or year. OK posts InquiryFilterFromToRow.DatePickedEvent with the
 * picked date and this fragment's tag on the default EventBus, so the receiver can tell which
 * field asked; Cancel only closes. NGDate months are 1-based and DatePicker months 0-based, so
 * each crossing adds or subtracts one.
 */
package jp.co.ixriria.ispeedfx.ng

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.DatePicker

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.day
import jp.co.ixriria.ispeedfx.foundation.extension.firstOfWeek
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.month
import jp.co.ixriria.ispeedfx.foundation.extension.toDate
import jp.co.ixriria.ispeedfx.foundation.extension.year
import jp.co.ixriria.ispeedfx.inquiry.InquiryFilterFromToRow

import org.greenrobot.eventbus.EventBus

class DatePickerFragment: DialogFragment(), DatePickerDialog.OnDateSetListener {
    var datePicker: DatePicker? = null
    var quickInput: SegmentedControl? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Needs an attached activity, because the !! throws otherwise.
        val builder = AlertDialog.Builder(activity!!)
        val view = LayoutInflater.from(context).inflate(R.layout.view_date_picker, null)
        builder.setView(view)
        // The earliest pickable day is the base date's month and day ten years earlier; the latest
        // is the base date itself.
        val minDate = NGDate.make(App.baseDate.year() - 10, App.baseDate.month(), App.baseDate.day()).toDate().time
        val maxDate = NGDate.make(App.baseDate.year(), App.baseDate.month(), App.baseDate.day()).toDate().time

        datePicker = view.findViewById(R.id.date_picker)
        quickInput = view.findViewById(R.id.quick_input)
        datePicker?.let { picker ->
            picker.minDate = minDate
            picker.maxDate = maxDate

            arguments?.let { arg ->
                val date = arg.getLong(ArgumentKeys.DATE)
                picker.updateDate(date.year(), date.month() - 1, date.day())
            }
        }

        quickInput?.apply {
            setItems(listOf("Today".getLocalized(), "FirstOfWeek".getLocalized(), "FirstOfMonth".getLocalized(), "FirstOfYear".getLocalized()))
            setListener(object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    val bd = App.baseDate
                    // The indexes follow the order of the labels set above.
                    val (year, month, day) = when(segmented.selectedIndex) {
                        0 -> listOf(bd.year(), bd.month(), bd.day())
                        1 -> bd.firstOfWeek().let { listOf(it.year(), it.month(), it.day()) }
                        2 -> listOf(bd.year(), bd.month(), 1)
                        3 -> listOf(bd.year(), 1, 1)
                        else -> listOf(0, 0, 0)
                    }

                    // Resetting selectedIndex to null leaves no segment recorded as chosen, so
                    // only the picker keeps the result.
                    segmented.selectedIndex = null
                    datePicker?.updateDate(year, month - 1, day)
                }
            })
        }

        builder.setPositiveButton("OK".getLocalized(), object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val dp = datePicker ?: return
                // Without a tag the receiver could not match the event, so nothing is posted.
                val tag = tag ?: return
                val ed = InquiryFilterFromToRow.DatePickedEvent(NGDate.make(dp.year, dp.month + 1, dp.dayOfMonth), tag)
                EventBus.getDefault().post(ed)
            }
        })

        builder.setNegativeButton("Cancel".getLocalized(), object: DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
            }
        })

        return builder.create().apply {
            // Touches outside the dialog do not dismiss it.
            setCanceledOnTouchOutside(false)
            // Lays out the inflated content again once the dialog is shown.
            setOnShowListener { dialog -> view?.requestLayout() }
        }
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val s = "$year $month $dayOfMonth"
    }

    private fun updateSkin() {
    }
}
