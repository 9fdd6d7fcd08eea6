/*
 * Shows an alert-status panel on My Page, using three row slots (rowCount). start() requests the
 * alert situation list. onReceiveResult() keeps each returned Row under its position in records
 * and then either shows the no-results state or calls reloadRows(). onSetupRow() builds an
 * AlertStatusRow for each slot index that has a record and places it at that slot's rect. Tapping
 * a row passes its index to onSelectRow, and the detail link opens the alert status screen through
 * Commander.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.alert.AlertStatusRow
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSituationList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import kotlin.math.max

class MyPageAlertView : MyPageBaseListView {

    /**
     * Describes the panel: a 2 by 3 grid item that uses the mypage_item_alert layout, is shown
     * only to logged-in members, and has "alert" as its siteCatalyst value.
     */
    class Item : MyPageItem() {
        override val title: String
            get() = getLocalized("MyPageAlert")

        override val siteCatalyst: String
            get() = "alert"

        override val gxSize: Int
            get() = 2

        override val gySize: Int
            get() = 3

        override val layoutID: Int
            get() = R.layout.mypage_item_alert

        override val loginOnly: Boolean
            get() = true

        override val memberLoginOnly: Boolean
            get() = true
    }

    /**
     * Holds result rows keyed by their position in the last response. A position whose element is
     * not an APIGetAlertSituationList.Row gets no key, which leaves a gap in the keys.
     */
    var records: MutableMap<Int, APIGetAlertSituationList.Row> = mutableMapOf()
    var invokeID = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun start() {
        super.start()

        invokeID = invokeAPI(APIGetAlertSituationList())
    }

    override fun stop() {
        super.stop()
        invokeID = 0
    }

    override val rowCount: Int
        get() = 3

    /**
     * An index without a record returns early, after removing any earlier view under that tag.
     */
    override fun onSetupRow(index: Int, rowRect: Rect) {
        val tag = "alert_$index"
        val alertRow = records[index] ?: run {
            findViewWithTag<View>(tag)?.removeFromParent()
            return
        }
        val inflater = LayoutInflater.from(context)
        // The row is inflated without a parent, so it has no layout params until addView gives it
        // FrameLayout defaults, which are then adjusted below.
        val row = inflater?.inflate(R.layout.row_alert_status, null)
        if (row is AlertStatusRow) {
            // A new row is built on every setup, so any earlier view under the same tag is removed
            // first to keep slots from stacking duplicates.
            findViewWithTag<View>(tag)?.removeFromParent()
            row.setTag(tag)
            addView(row)
            row.onInitRow()
            row.updateSkin()
            row.record = alertRow
            // The row's remove button is taken out of the view in this panel.
            row.removeButton?.removeFromParent()
            (row.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
                params.leftMargin = rowRect.left
                params.topMargin = rowRect.top
                // The row takes its position from the slot rect's left, top and height, and its
                // width fills the panel.
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = rowRect.height()
                row.layoutParams = params
            }
            row.listener = object : NGListRow.Listener {
                override fun onSelectRow(sender: NGListRow) {
                    // The slot index reported here is the same as the record's key in records.
                    this@MyPageAlertView.onSelectRow(index)
                }

                override fun onLongPressRow(sender: NGListRow) {
                    // NOP
                }

                override fun onDeselectCommand(sender: NGListRow) {
                    // NOP
                }
            }
        }
    }

    override val itemTitle: String get() {
        return getLocalized("MyPageAlert")
    }

    override val detailLinkTitle: String get() {
        return getLocalized("ListTitle")
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // The loop runs to at least 3 and covers every response row. With 2 rows, indexes 0 to 2
        // are visited, getOrNull returns null at 2, and records ends as {0, 1}.
        records.clear()
        (0 until max(result.rows.size, 3)).forEach { index ->
            (result.rows.getOrNull(index) as? APIGetAlertSituationList.Row)?.let { alertRow ->
                records[index] = alertRow
            }
        }
        // A response with no usable rows shows the no-results state instead of reloading rows.
        if (records.isEmpty()) {
            showNoResults()
        } else {
            reloadRows()
        }
    }

    override fun onSelectDetail() {
        Commander.runCommand("open ${NGFXViews.alertStatus}")
    }

    override fun needCurrencyPairFilter(): Boolean {
        return false
    }
}
