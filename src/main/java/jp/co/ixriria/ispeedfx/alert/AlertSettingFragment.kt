/*
 * Lists alert settings grouped by currency pair, fetching them with APIGetAlertSettingList each
 * time the fragment starts and on pull-to-refresh. onReceiveResult groups the response into
 * records, keyed by pair code, and keeps the codes in first-seen order in currencyPairCodes.
 * reloadData then drives rowLayoutID, numberOfRows, heightForRow and onSetupRow, which all read
 * those two collections, so one list row stands for one pair. The isEditing flag switches between
 * two modes: in normal mode a tapped row opens the edit screen through RelayActivity, and in edit
 * mode a tapped row deletes that pair's alerts. invokeID ties each response to the latest request.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIDelAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.NoResultsRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class AlertSettingFragment: NGListFragment() {

    override val layoutID = R.layout.fragment_alert_setting
    override val useFloatingFooter = true

    /**
     * Pull-to-refresh is offered only outside edit mode; onPullToRefresh also ends a pull at once
     * while editing.
     */
    override val usePullToRefresh: Boolean
        get() = !isEditing

    /**
     * The setter reloads the list on every assignment, even of the same value, so that onSetupRow
     * passes the new flag on to each visible row.
     */
    var isEditing = false
        set(value) {
            field = value
            reloadData(true)
        }

    /**
     * ID of the fetch still in flight, or 0 once its result or error has been handled; any
     * response carrying another ID is ignored.
     */
    private var invokeID = 0

    /**
     * Separates "not loaded yet" from "loaded but empty": before the first result an empty list
     * shows zero rows, not the no-results row.
     */
    private var isFetched = false

    /**
     * Pair codes in the order first seen in the response; a row index is an index into this list.
     */
    private val currencyPairCodes = mutableListOf<Int>()
    private val records = mutableMapOf<Int, MutableList<APIGetAlertSettingList.Row>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header labels are recoloured to the skin's section header colour, since the layout alone
        // does not know the skin.
        val header = view.findViewById<LinearLayout>(R.id.header)
        header?.let { container ->
            (0 until container.childCount).forEach {
                val child = container.getChildAt(it)
                if (child is TextView) {
                    child.setTextColor(Skin.sectionHeaderText)
                }
            }
        }

        // Tapping add opens the symbol picker; its choice comes back in onDialogResult under the
        // same tag.
        view.findViewById<Button>(androidx.appcompat.R.id.add)?.also { button ->
            button.setTextColor(Skin.sectionHeaderText)
            button.setOnClickListener {
                SymbolSelectDialog.newInstance(-1).show(childFragmentManager, "SymbolSelectDialog")
            }
        }
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)
        val context = context ?: return
        when (tag) {
            "SymbolSelectDialog" -> {
                // A dismissed picker gives no result and opens nothing.
                if (result == null) return
                val currencyPairCode = result.getInt("result")
                val args = Bundle()
                args.putInt(ArgumentKeys.CURRENCY_PAIR_CODE, currencyPairCode)
                startActivity(RelayActivity.createIntent(context, RelayTarget.ALERT_EDIT, args))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Fetching again on every start makes changes made on the relay screen show up when the
        // user returns.
        refresh()
    }

    override fun rowLayoutID(index: Int): Int {
        // For example, a fetch that returns no rows gives a single row with the no-results layout;
        // before any fetch completes, the alert-row layout is used.
        return if (isFetched && currencyPairCodes.isEmpty()) R.layout.row_no_results else R.layout.row_alert_setting
    }

    override fun numberOfRows(): Int {
        return if (isFetched && currencyPairCodes.isEmpty()) {
            1 // NoResults
        } else {
            currencyPairCodes.size
        }
    }

    override fun heightForRow(index: Int): Int {
        if (isFetched && currencyPairCodes.isEmpty()) {
            return GenericRow.rowHeight
        }
        // An index past the list gives a height of 0 rather than failing.
        val currencyPairCode = currencyPairCodes.getOrNull(index) ?: return 0
        // The height follows the pair's record count: 3 records give max(50dp, 75dp) = 75dp.
        return records[currencyPairCode]?.size?.let { AlertSettingRow.getHeightForRecordCount(it) } ?: 0
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        // The no-results row needs no data.
        if (row is NoResultsRow) return
        (row as? AlertSettingRow)?.also { alertRow ->
            currencyPairCodes.getOrNull(index)?.also { currencyPairCode ->
                records[currencyPairCode]?.also { rows ->
                    alertRow.isEditing = isEditing
                    alertRow.records = rows
                }
            }
        }
    }

    private fun refresh() {
        // Storing the new ID makes any earlier request that is still in flight count as stale.
        invokeID = invokeAPI(APIGetAlertSettingList())
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Responses to superseded requests are dropped, so an old result can't overwrite a newer
        // one.
        if (api.invokeID != invokeID) return
        endPullToRefresh()
        invokeID = 0
        // Both collections are rebuilt from scratch, so the response fully replaces what was
        // shown.
        records.clear()
        currencyPairCodes.clear()
        result.rows.forEach { row ->
            if (row is APIGetAlertSettingList.Row) {
                // For example, rows with pair codes 5, 3, 5 give records {5: [first, third], 3:
                // [second]} and currencyPairCodes [5, 3].
                val list = records[row.currencyPairCode] ?: mutableListOf<APIGetAlertSettingList.Row>().also {
                    records[row.currencyPairCode] = it
                    currencyPairCodes.add(row.currencyPairCode)
                }
                list.add(row)
            }
        }
        // Set before the reload so that an empty result already shows the no-results row.
        isFetched = true
        reloadData(true)
    }

    override fun onError(api: API, error: String) {
        // Only the current request clears the pending state, but the error message is shown for
        // stale requests too.
        if (api.invokeID == invokeID) {
            endPullToRefresh()
            invokeID = 0
        }
        showErrorMessage(error)
    }

    override fun onSelectRow(index: Int) {
        if (isEditing) {
            // The index is resolved inside the confirm callback, after the user answers.
            showOkCancelMessage(getLocalized("MSG_1800")) { ok ->
                if (ok) {
                    val currencyPairCode = currencyPairCodes.getOrNull(index) ?: return@showOkCancelMessage
                    val api = APIDelAlertSettingList(currencyPairCode)
                    showProgress()
                    // The list is fetched again once the delete completes, whether it failed or
                    // not.
                    api.invoke { _, _, error ->
                        dismissProgress()
                        error?.let { showErrorMessage(it) }
                        refresh()
                    }
                }
            }
        } else {
            // In normal mode the tapped pair's code is passed to the edit screen as an argument.
            val context = context ?: return
            val currencyPairCode = currencyPairCodes.getOrNull(index) ?: return
            val fragment = AlertEditFragment()
            val args = Bundle()
            args.putInt(ArgumentKeys.CURRENCY_PAIR_CODE, currencyPairCode)
            fragment.arguments = args
            startActivityForResult(RelayActivity.createIntent(context, RelayTarget.ALERT_EDIT, args), 0)
        }
    }

    override fun leftBarButtons() = listOf(
        BarButtonDefinition(NGToolbar.BarButtonType.BACK)
    )

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return if (isEditing) {
            // Edit mode turns the right button into an emphasised remove-all button.
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("AllRemove")))
        } else {
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Edit")))
        }
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        // In edit mode the back button only leaves edit mode and redraws the toolbar; outside it,
        // the screen closes.
        if (isEditing) {
            isEditing = false
            (parentFragment as? NGFragment)?.refreshToolBar()
            SiteCatalyst.shared.track("setting:alert:setting:list", "setting")
        } else {
            finish()
        }
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (isEditing) {
            showOkCancelMessage(getLocalized("MSG_1801")) { ok ->
                if (ok) {
                    // Passes null rather than a pair code; this runs behind the remove-all button,
                    // unlike the per-row delete.
                    val api = APIDelAlertSettingList(null)
                    showProgress()
                    api.invoke { _, _, error ->
                        dismissProgress()
                        error?.let { showErrorMessage(it) }
                        refresh()
                    }
                    // Edit mode ends at once, without waiting for the delete callback; the
                    // callback's refresh then reloads the list again.
                    isEditing = false
                    (parentFragment as? NGFragment)?.refreshToolBar()

                }
            }
        } else {
            // Entering edit mode also redraws the parent's toolbar so that the remove-all button
            // appears.
            isEditing = true
            (parentFragment as? NGFragment)?.refreshToolBar()
            SiteCatalyst.shared.track("setting:alert:setting:list:edit", "setting")
        }
    }

    override fun onPullToRefresh() {
        if (isEditing) {
            // A pull started while editing is closed without fetching.
            endPullToRefresh()
        } else {
            refresh()
        }
    }

}
