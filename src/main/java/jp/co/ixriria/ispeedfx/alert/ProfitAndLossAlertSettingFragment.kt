/*
 * Lists the customer's profit-and-loss alert settings and lets the user add one, open one for
 * editing, delete one or delete all. onStart and pull-to-refresh call refresh(), which stores the
 * invokeID of the list request. onReceiveResult and onError drop any reply whose ID does not
 * match, so only the latest request changes the screen. isEditing turns row taps from opening a
 * setting into deleting it and swaps the toolbar buttons. The parent fragment builds the toolbar
 * from these buttons, so each mode change is followed by refreshToolBar on the parent.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIDelPLAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPLAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.NoResultsRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ProfitAndLossAlertSettingFragment : jp.co.ixriria.ispeedfx.ng.listview.NGListFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header is looked up as nullable, so a layout without it is tolerated; only TextView
        // children are recoloured.
        view.findViewById<LinearLayout?>(R.id.profit_and_loss_alert_setting_header)?.also { layout ->
            for (index in 0 until layout.childCount) {
                (layout.getChildAt(index) as? TextView)?.also { tv ->
                    tv.setTextColor(Skin.sectionHeaderText)
                }
            }
        }

        view.findViewById<Button?>(R.id.profit_and_loss_alert_setting_add)?.also { button ->
            button.setTextColor(Skin.sectionHeaderText)
            button.setOnClickListener {
                // The unit setting screen is opened without a bundle, unlike onSelectRow, which
                // passes the chosen alert's values.
                startActivityForResult(
                    RelayActivity.createIntent(
                        requireContext(),
                        RelayTarget.PL_ALERT_UNIT_SETTING),
                    0
                )
            }
        }
    }

    override val layoutID: Int = R.layout.fragment_profit_and_loss_alert_setting
    override fun rowLayoutID(index: Int): Int {
        // isFetched separates "not loaded yet" from "loaded but empty"; only the latter uses the
        // no-results layout, matching numberOfRows.
        return if (isFetched && records.isEmpty()) {
            R.layout.row_no_results
        } else {
            R.layout.row_profit_and_loss_alert_setting
        }
    }

    /**
     * For example: zero rows before the first reply, one no-results row after an empty reply, and
     * three rows for three records.
     */
    override fun numberOfRows(): Int = if (isFetched && records.isEmpty()) 1 else records.size
    override fun heightForRow(index: Int): Int = 40.dpToPx()

    /**
     * The setter reloads the list so each row picks up the mode in onSetupRow; it does not touch
     * the toolbar, so callers refresh it themselves.
     */
    var isEditing = false
        set(value) {
            field = value
            reloadData(true)
        }
    private val records = mutableListOf<APIGetPLAlertSettingList.Row>()
    /**
     * ID of the latest list request; it is reset to 0 once its reply or error has been handled.
     */
    private var invokeID = 0
    private var isFetched = false

    override fun onStart() {
        super.onStart()
        refresh()
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is NoResultsRow) {
            return
        }

        val settingRow = row as? ProfitAndLossAlertSettingRow ?: return
        settingRow.isEditing = isEditing
        // When rows are setting rows, numberOfRows equals records.size, so index is within
        // records.
        settingRow.record = records[index]
    }

    private fun refresh() {
        // This requires a logged-in account; otherwise the !! throws.
        invokeID = invokeAPI(
            APIGetPLAlertSettingList(App.loginAccount!!.customerNo)
        )
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        if (api.invokeID != invokeID) {
            return
        }
        endPullToRefresh()
        invokeID = 0
        // The list is replaced wholesale and keeps only rows of the expected type, in order. idx
        // always equals records.size, so add(idx, row) appends.
        records.clear()
        var idx = 0
        result.rows.forEach { row ->
            if (row is APIGetPLAlertSettingList.Row) {
                records.add(idx, row)
                idx++
            }
        }
        // This is set even for zero rows, so the next reload shows the no-results row.
        isFetched = true
        reloadData(true)
    }

    override fun onError(api: API, error: String) {
        if (api.invokeID != invokeID) {
            return
        }
        endPullToRefresh()
        invokeID = 0
        // On error, records and isFetched are left as they were, so the previous list stays on
        // screen.
        showErrorMessage(error)
    }

    override fun onSelectRow(index: Int) {
        // While editing, a tap deletes the alert; otherwise it opens the alert for editing
        if (isEditing) {
            // The record is read after the user confirms, using the index of the tapped row.
            showOkCancelMessage(getLocalized("MSG_1800")) { isOK ->
                if (isOK) {
                    val api = APIDelPLAlertSettingList(
                        App.loginAccount!!.customerNo,
                        records[index].alertNo
                    )
                    showProgress()
                    // This callback is not checked against invokeID. The list is reloaded after
                    // success and after failure alike, and edit mode stays on.
                    api.invoke { api, result, error ->
                        dismissProgress()
                        if (error != null) {
                            showErrorMessage(error)
                        }
                        refresh()
                    }
                }
            }
        } else {
            val bundle = Bundle()

            bundle.putInt("AlertNo", records[index].alertNo)
            // A missing currency pair code is sent as 0.
            bundle.putInt("CurrencyPairCode", records[index].currencyPairCode ?: 0)
            bundle.putDouble("AppraisalPLBookAmountSet", records[index].appraisalPLBookAmountSet)
            bundle.putInt("AmountWriteFlag", records[index].amountWriteFlag)

            // If the fragment is detached, context is null and the tap does nothing.
            startActivityForResult(
                RelayActivity.createIntent(context ?: return, RelayTarget.PL_ALERT_UNIT_SETTING, bundle),
                0
            )
        }
    }

    override fun leftBarButtons(): List<BarButtonDefinition> {
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.BACK))
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return if (isEditing) {
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("AllRemove")))
        } else {
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Edit")))
        }
    }

    /**
     * While editing, the left button only leaves edit mode; otherwise it closes the screen.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if (isEditing) {
            isEditing = false
            (parentFragment as? NGFragment)?.refreshToolBar()

            // for SiteCatalyst
            SiteCatalyst.shared.track("setting:alert:setting:list", "setting")
        } else {
            finish()
        }
    }
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (isEditing) {
            // Without an alert number, all alerts are deleted
            showOkCancelMessage(getLocalized("MSG_1801")) { isOK ->
                if (isOK) {
                    val api = APIDelPLAlertSettingList(
                        App.loginAccount!!.customerNo
                    )
                    showProgress()
                    api.invoke { api, result, error ->
                        dismissProgress()
                        if (error != null) {
                            showErrorMessage(error)
                        }
                        refresh()
                    }

                    // Edit mode ends as soon as the request is sent, before its reply arrives.
                    isEditing = false
                    (parentFragment as? NGFragment)?.refreshToolBar()
                }
            }
        } else {
            isEditing = true
            (parentFragment as? NGFragment)?.refreshToolBar()

            // for SiteCatalyst
            SiteCatalyst.shared.track("setting:alert:setting:list:edit", "setting")
        }
    }

    /**
     * Pull-to-refresh is disabled while editing; onPullToRefresh still checks, and only ends the
     * spinner if a pull arrives during editing.
     */
    override val usePullToRefresh: Boolean get() = !isEditing
    override fun onPullToRefresh() {
        if (isEditing) {
            endPullToRefresh()
        } else {
            refresh()
        }
    }
    override val useFloatingFooter: Boolean get() = true
}
