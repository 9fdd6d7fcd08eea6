/*
 * Shows and edits one end of a date range filter, the from date or the to date depending on
 * itemType. A click on the date button opens a DatePickerFragment tagged "from" or "to". The
 * picked date comes back as a DatePickedEvent over EventBus, which the row receives while it is
 * attached to a window. Because both date rows are registered, each event reaches both, and only
 * the row whose itemType matches the tag stores the date. Picking a date or clearing it writes the
 * filter's from or to field and notifies filterListener.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMD
import jp.co.ixriria.ispeedfx.inquiry.model.ContractInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryFilter
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.DatePickerFragment
import jp.co.ixriria.ispeedfx.ng.NGEventType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @brief 期間.
 */
class InquiryFilterFromToRow : InquiryFilterRow {

    //----------------------------------------------------------------
    // 変数定義
    //----------------------------------------------------------------

    //! 日付選択ボタン.
    var dateButton: Button? = null

    //! クリアボタン.
    var clearButton: Button? = null

    //----------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------

    //! コンストラクタ.
    constructor(context: Context) : super(context)

    //! コンストラクタ.
    constructor(
        context: Context,
        attrs: AttributeSet?
    ) : super(context, attrs)

    //! コンストラクタ.
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr)

    //! @copydoc InquiryFilterRow.onAttachedToWindow
    override fun onAttachedToWindow() {
        // Registering here and unregistering in onDetachedFromWindow means the row receives
        // DatePickedEvent only while it is attached to a window.
        super.onAttachedToWindow()

        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        EventBus.getDefault().unregister(this)
    }

    //----------------------------------------------------------------
    // Overrides (InquiryFilterRow)
    //----------------------------------------------------------------

    //! @copydoc InquiryFilterRow.onInitRow
    override fun onInitRow() {
        super.onInitRow()

        // Find views.
        dateButton = findViewById(R.id.date)
        // Both buttons are looked up by id inside the inflated row layout; if a view is missing,
        // the safe calls below leave that button unset.
        clearButton = findViewById(R.id.clear)

        // 設定.
        dateButton?.text = illegalValueString
        // The date button shows a placeholder until onUpdateFilter fills in the real value.
        clearButton?.text = "NoSpecified".getLocalized()

        // リスナ設定.
        dateButton?.setOnClickListener {
            // No picker is shown unless the context is an AppCompatActivity, since the dialog
            // needs its supportFragmentManager.
            val activity = context as? AppCompatActivity ?: return@setOnClickListener
            val fragmentManager = activity.supportFragmentManager ?: return@setOnClickListener

            // 現在値を取得. 値が無い場合は省略する.
            val fragment = DatePickerFragment()
            // When the field has no date yet, the picker gets no arguments and chooses its own
            // starting date.
            getDate()?.let {
                val arguments = Bundle()
                arguments.putLong(ArgumentKeys.DATE, it)
                fragment.arguments = arguments
            }

            // 表示.
            fragment.show(
                fragmentManager,
                if (itemType == InquiryFilterRowSet.ItemType.FROM) "from" else "to"
            )
        }
        clearButton?.setOnClickListener {
            // Clearing stores null in the field, which onUpdateFilter then shows as the
            // placeholder.
            setDate(null)
        }
    }

    //! @copydoc InquiryFilterRow.onUpdateFilter
    override fun onUpdateFilter() {
        // A stored value is formatted with toStringYMD; a missing one falls back to the same
        // placeholder set in onInitRow.
        dateButton?.setText(
            getDate()?.let { it.toStringYMD() } ?: illegalValueString
        )

        // filterから表記を取得.
        var titleFrom = ""
        // Titles stay empty unless the filter is an order or contract filter, and the two subtypes
        // use different label keys.
        var titleTo = ""
        filter.let {
            when (it) {
                is OrderInquiryFilter -> {
                    titleFrom = "InquiryFilterFrom".getLocalized()
                    titleTo = "InquiryFilterTo".getLocalized()
                }
                is ContractInquiryFilter -> {
                    titleFrom = "InquiryFilterContractFrom".getLocalized()
                    titleTo = "InquiryFilterContractTo".getLocalized()
                }
            }
        }
        // Item types other than FROM and TO get a null title.
        getTitleTextView()?.text = when (itemType) {
            InquiryFilterRowSet.ItemType.FROM -> titleFrom
            InquiryFilterRowSet.ItemType.TO -> titleTo
            else -> null
        }

        // 編集可能のみ指定時は期間フィルタを無効にする.
        if (filter?.isOnlyEditable == true) {
            // Both buttons are turned off while only editable items are wanted, and turned back on
            // otherwise.
            dateButton?.isEnabled = false
            clearButton?.isEnabled = false
        } else {
            dateButton?.isEnabled = true
            clearButton?.isEnabled = true
        }
    }

    //----------------------------------------------------------------
    // Date setter/getter
    //----------------------------------------------------------------

    //! 選択日付取得.
    private fun getDate(): Long? =
        when (itemType) {
            // For FROM and TO, the row reads the matching field of the shared filter; any other
            // item type reads null.
            InquiryFilterRowSet.ItemType.FROM -> filter?.from
            InquiryFilterRowSet.ItemType.TO -> filter?.to
            else -> null
        }

    //! 日付値設定.
    private fun setDate(value: Long?) {
        // For an item type other than FROM or TO nothing is written, but the listener is still
        // notified.
        when (itemType) {
            InquiryFilterRowSet.ItemType.FROM -> filter?.from = value
            InquiryFilterRowSet.ItemType.TO -> filter?.to = value
            else -> {}
        }

        // 変更通知.
        filterListener?.onFilterChanged(this)
    }

    //----------------------------------------------------------------
    // Date picked handler (EventBus)
    //----------------------------------------------------------------

    //! 日付選択イベントを受け取る.
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun onEvent(event: DatePickedEvent) {
        // Both date rows receive every event, so the tag and the itemType must match; otherwise a
        // "from" date would also be written into the TO row.
        when {
            event.tag == "from" && itemType == InquiryFilterRowSet.ItemType.FROM ->
                setDate(event.date)
            event.tag == "to" && itemType == InquiryFilterRowSet.ItemType.TO ->
                setDate(event.date)
        }
    }

    //----------------------------------------------------------------
    // EventBus event object
    //----------------------------------------------------------------

    //! 日付選択イベント.
    class DatePickedEvent(
        val date: Long,
        val tag: String
    ) : BaseEvent(NGEventType.DATE_PICKED)
}
