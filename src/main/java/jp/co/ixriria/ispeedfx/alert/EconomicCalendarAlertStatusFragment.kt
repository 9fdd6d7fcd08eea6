/*
 * Lists the customer's economic-alert history, fetched with APIGetEconomicAlertSituationList on
 * every start and on pull-to-refresh. Only the response whose invokeID matches the latest request
 * rebuilds records. After an OK/Cancel confirmation, the user can delete one entry from its row
 * button or all entries from the right bar button. A successful delete stores any returned
 * alertCount as the app badge number, posts UpdateAlertEvent and refetches. No rows show before
 * the first response, and a no-results row shows when the list comes back empty.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.UpdateAlertEvent
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIDelEconomicAlertSituation
import jp.co.ixriria.ispeedfx.fxapi.APIGetEconomicAlertSituationList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.MoreRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import org.greenrobot.eventbus.EventBus

class EconomicCalendarAlertStatusFragment : NGListFragment() {
    /**
     * Invoke ID of the newest list request; reset to 0 in onStop so a result with another invokeID
     * is ignored in onReceiveResult.
     */
    private var economicAlertSituationInvokeId = 0
    /**
     * Stays false until the first matching response, so numberOfRows returns 0 rather than
     * flashing the no-results row.
     */
    private var isFetched = false
    /**
     * Used only in the "fetch more" label text in onSetupRow.
     */
    private val countInPage = 25

    override val layoutID = R.layout.fragment_economic_calendar_alert_status

    override val useFloatingFooter: Boolean
        get() = true
    override val usePullToRefresh: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        // Refetches on every start, so the list reflects deletions or new alerts made while the
        // screen was stopped.
        refresh()
    }

    override fun onStop() {
        super.onStop()
        economicAlertSituationInvokeId = 0
    }

    private fun refresh() {
        val account = App.loginAccount!!
        val api = APIGetEconomicAlertSituationList(account.customerNo)
        economicAlertSituationInvokeId = invokeAPI(api)
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        // Drops results of other calls or of an older fetch superseded by a newer refresh().
        if (api.invokeID != economicAlertSituationInvokeId) return
        endPullToRefresh()
        records.clear()

        // i always equals records.size here, so add(i, row) appends; rows of any other type are
        // skipped.
        var i = 0
        for (row in result.rows) {
            if (row is APIGetEconomicAlertSituationList.Row) {
                records.add(i, row)
                i++
            }
        }
        updatedTime = result.time
        isFetched = true
        reloadData(true)
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        // isOk!! throws if the callback passes null.
        App.showOkCancelMessage(context, "", getLocalized("MSG_1801")) { isOk ->
            if (isOk!!) {
                // Deletion is refused with MSG_2100 while App.isVillage is true.
                if (App.isVillage) {
                    App.showErrorMessage(context, getLocalized("MSG_2100"))
                    return@showOkCancelMessage
                }
                val account = App.loginAccount!!
                // Called without an occurNumber, unlike the per-row delete below.
                val api = APIDelEconomicAlertSituation(account.customerNo)
                showProgress()
                api.invoke { _, result, error ->
                    dismissProgress()
                    if (error != null) {
                        App.showErrorMessage(context, error)
                        return@invoke
                    }
                    // The badge and event update only when the first row carries an alertCount;
                    // the list is refetched either way.
                    val res = result?.rows?.firstOrNull() as? APIDelEconomicAlertSituation.Row
                    res?.alertCount?.let {
                        App.economicAlertBadgeNumber = it
                        EventBus.getDefault().post(UpdateAlertEvent())
                    }
                    refresh()
                }
            }
        }
    }

    override fun numberOfRows(): Int {
        if (!isFetched) return 0
        // Example: before the first fetch 0; fetched but empty 1 (the no-results row); 3 records
        // gives 3.
        return if (records.isEmpty()) 1 else records.size
    }

    override fun rowLayoutID(index: Int): Int {
        return when {
            // Any index maps to the no-results layout when records is empty; an index equal to
            // records.size maps to the more row.
            records.isEmpty() -> R.layout.row_no_results
            index == records.size -> R.layout.row_more
            else -> R.layout.row_economic_calendar_alert_status
        }
    }

    override fun onSelectRow(index: Int) {
        // Any row tap returns to the top and opens the economic indicators view.
        backToTop("open ${NGFXViews.economicIndicators}")
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is MoreRow) row.titleLabel?.text = getString(R.string.fetchMore, countInPage)
        else if (row is EconomicCalendarAlertStatusRow) {
            row.record = records[index]
            // occurNumber is captured when the row is bound, so the click deletes the entry this
            // row showed at that time.
            val occurNumber = row.record?.occurNumber
            row.removeButton?.setOnClickListener {
                App.showOkCancelMessage(context, "", getLocalized("MSG_1800")) { isOk ->
                    if (isOk!!) {
                        if (App.isVillage) {
                            App.showErrorMessage(context, getLocalized("MSG_2100"))
                            return@showOkCancelMessage
                        }
                        val account = App.loginAccount!!
                        val api = APIDelEconomicAlertSituation(account.customerNo, occurNumber)
                        // Unlike delete-all, no progress dialog is shown around this call.
                        api.invoke { _, result, error ->
                            if (error != null) {
                                App.showErrorMessage(context, error)
                                return@invoke
                            }
                            val res = result?.rows?.firstOrNull() as? APIDelEconomicAlertSituation.Row
                            res?.alertCount?.let {
                                App.economicAlertBadgeNumber = it
                                EventBus.getDefault().post(UpdateAlertEvent())
                            }
                            refresh()
                        }
                    }
                }
            }
        }
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getString(R.string.allRemove)))
    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK))
    }

    override fun heightForRow(index: Int): Int {
        // Every row has the same fixed height, 50 dp converted to pixels.
        return 50.dpToPx()
    }

    override fun onPullToRefresh() {
        refresh()
    }

    /**
     * Cleared and refilled only in onReceiveResult; index n here is list row n.
     */
    private val records = ArrayList<APIGetEconomicAlertSituationList.Row>()
}
