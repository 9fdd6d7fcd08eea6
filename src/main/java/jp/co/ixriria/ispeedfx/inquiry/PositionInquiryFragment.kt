/*
 * Shows the user's open FX positions as an inquiry list and lets them act on one position or on
 * several at once. Tapping a row offers four commands that open a position detail or a streaming,
 * leave or OCO settlement order for that row through RelayActivity. A select-settlement mode turns
 * each row into a checkbox, collects the ticked rows in selectPositionListRows keyed by row index,
 * and hands them to App's temporary store when the complete button is pressed; onStart and
 * onResume read them back after the order screen returns. While the fragment is resumed, a Handler
 * loop refetches the list and the summed floating P/L for the current filter.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import androidx.lifecycle.ViewModelProviders
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.assignFromBundle
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.model.FilterChangedEvent
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.PositionInquiryModel
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment.DisplayMode
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PositionInquiryFragment : InquiryChildFragment() {

    override val useCommandOnTap: Boolean get() = true

    override fun inquiryRowLayoutID(): Int {
        return R.layout.row_inquiry_position
    }

    /**
     * Shared with any other fragment that asks the same owner for it, because onCreate scopes it
     * to the parent fragment when nested and to the activity otherwise, so its filter is the one
     * FilterChangedEvent is compared against.
     */
    lateinit var model: PositionInquiryModel

    /**
     * When true, the next successful summary fetch reloads the list once after rebuilding the
     * small-side map, then resets this flag.
     */
    var isSmallSideAfterProcess = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = (if (parentFragment != null) {
            ViewModelProviders.of(requireParentFragment())
        } else {
            ViewModelProviders.of(requireActivity())
        }).get(PositionInquiryModel::class.java)
    }

    var selectSettlementCompleteButton: Button? = null
    /**
     * Scratch totals keyed by "currencyPairCode:buySellCode", filled and emptied within a single
     * call of isSelectPositionAmountTotalOver.
     */
    var positionAmountCheckMap: MutableMap<String, Int> = mutableMapOf()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectSettlementCompleteButton = view.findViewById(R.id.position_inquiry_select_settlement_complete_button)
        selectSettlementCompleteButton?.setOnClickListener {
            // The selection is handed over through App and then emptied here; onStart reads the
            // same App store back when this fragment is shown again.
            App.setSelectSettlementTempData(selectPositionListRows)
            selectPositionListRows.clear()
            Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")
        }
    }

    override fun onStart() {
        // Works on a copy, so clearing the local map later does not touch App's store.
        selectSettlementConfirmReturnInquiryData = App.getSelectSettlementTempData().toMutableMap()
        if (selectSettlementConfirmReturnInquiryData.size > 0) {
            val keyInt = selectSettlementConfirmReturnInquiryData.keys.first()
            // Only the type of the first value is checked; a map of position rows is kept for
            // onResume to restore, and any other content is dropped locally while App's store is
            // left as it is.
            if (selectSettlementConfirmReturnInquiryData[keyInt] is APIGetPositionList.Row) {
                isOnStartNoRefresh = true
                App.clearSelectSettlementTempData()
            } else {
                selectSettlementConfirmReturnInquiryData.clear()
            }
        }
        filter = model.filter
        isPositionInquiryOpen = true
        super.onStart()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: FilterChangedEvent) {
        // Events carrying a filter not equal to the shared model's filter belong to another
        // inquiry and are ignored.
        if (ev.filter != model.filter) {
            return
        }
        filter = model.filter
        // A non-zero inquiryInvokeID means a fetch is still tracked (onPause stops it and resets
        // it to 0), so no second refresh is started then.
        if (inquiryInvokeID == 0) {
            refresh()
        }
    }

    override fun getFetchMoreParam(lastRow: BaseRow): Map<String, String>? {
        // Paging continues from the last row's execution number; a last row of another type
        // returns null, so no further page is requested.
        val row = lastRow as? APIGetPositionList.Row ?: return null
        return mapOf(InquiryFilter.EXEC_NUMBER to row.execNumber)
    }

    override fun createRowView(): InquiryRowView = PositionInquiryRowView(requireContext())

    override fun isAvailableRow(row: BaseRow): Boolean = row is APIGetPositionList.Row

    /**
     * The order of these labels is the commandIndex that onSelectCommand switches on: 0 detail, 1
     * streaming, 2 leave order, 3 OCO.
     */
    override fun commandList(index: Int): Array<String> = arrayOf(
            getLocalized("PositionDetail"),
            getLocalized("SettlementStreaming"),
            getLocalized("SettlementLeaveOrder"),
            getLocalized("SettlementOCO")
    )

    /**
     * Keyed by currency pair code, holding the side with the smaller total position; filled by
     * setSmallSidePositionMap and only ever added to or overwritten, never cleared here.
     */
    val pairCodeSmallSideAmountMap: MutableMap<Int,BuySellCode> = mutableMapOf()

    override fun onSetupRow(row: NGListRow, index: Int) {
        super.onSetupRow(row, index)

        // Small-side marking is currently disabled
        if ("hk" == "rs") {
            val rowView = row.findViewById<PositionInquiryRowView>(R.id.row_view) ?: return
            val rowData = rowView.row ?: return

            pairCodeSmallSideAmountMap.forEach {
                if (rowData.currencyPairCode == it.key && rowData.buySellType == it.value) {
                    rowView.smallSide = true
                }
            }
        }
    }

    override fun onSelectCommand(index: Int, commandIndex: Int) {
        val ctx = context ?: return
        // Indexes outside rows and rows of other types end the call without opening anything.
        val row = rows.getOrNull(index) as? APIGetPositionList.Row ?: return
        when (commandIndex) {
            0 -> {
                val bundle = Bundle()
                bundle.putBundle(ArgumentKeys.ROW, row.toBundle())
                startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.POSITION_DETAIL, bundle), 0)
            }
            1 -> {
                val bundle = Bundle()
                val order = SettlementStreamingOrder().apply {
                    currencyPairCode = row.currencyPairCode
                    quantity = row.getOrderableAmount()
                    // is1000 is true when the orderable amount is not a whole multiple of 10000,
                    // e.g. 25000 gives a remainder of 5000 and so true, while 30000 gives false.
                    is1000 = row.getOrderableAmount() % 10000 != 0
                    positions = listOf(SettlementPosition(row))
                }
                bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER, bundle), 0)
            }
            2 -> {
                val bundle = Bundle()
                val order = SettlementLeaveOrder().apply {
                    currencyPairCode = row.currencyPairCode
                    quantity = row.getOrderableAmount()
                    is1000 = row.getOrderableAmount() % 10000 != 0
                    positions = listOf(SettlementPosition(row))
                }
                bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER, bundle), 0)
            }
            3 -> {
                val bundle = Bundle()
                val order = SettlementOCOOrder().apply {
                    currencyPairCode = row.currencyPairCode
                    quantity = row.getOrderableAmount()
                    is1000 = row.getOrderableAmount() % 10000 != 0
                    positions = listOf(SettlementPosition(row))
                }
                bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER, bundle), 0)
            }
        }
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        when (displayMode) {
            DisplayMode.NOMAL -> {
                // DO NOTHING
            }
            DisplayMode.SELECT_SETTLEMENT -> {
                // checkBox uses 0 for no checkbox (normal mode), 1 for unticked and 2 for ticked;
                // a tap toggles between 1 and 2.
                val data = rows[index] as APIGetPositionList.Row
                when (data.checkBox) {
                    1 -> {
                        data.checkBox = 2
                        selectPositionListRows[index] = data

                        // A tick that pushes the selection over the amount limit is undone at
                        // once, so neither the row nor selectPositionListRows keeps it.
                        if (isSelectPositionAmountTotalOver()) {
                            data.checkBox = 1
                            selectPositionListRows.remove(index)
                            App.showErrorMessage(getLocalized("SelectSettlementOrderAmountLimitOver200Message"))
                        }
                    }
                    2 -> {
                        data.checkBox = 1
                        selectPositionListRows.remove(index)
                    }
                }
                // After the toggle, the rows are redrawn, the complete button's count is
                // recomputed from the rows, and the header checkbox is resynced in that order.
                reloadData(true)
                selectSettlementCompleteButtonUpdate(selectRowsCount())
                allSelectCheckBoxUpdate()
            }
        }
    }

    @Subscribe
    fun onEvent(ev: SelectSettlementButtonToPositionInquiryEvent) {
        displayChange()
    }

    /**
     * Toggles between normal and select-settlement mode; restoreData, when given, holds the rows
     * that should come back ticked after returning from the settlement order screen.
     */
    fun displayChange(restoreData: Map<Int, APIGetPositionList.Row>? = null) {
        when (displayMode) {
            DisplayMode.NOMAL -> {
                // Without restoreData every row becomes unticked (1); with it, a row whose
                // execNumber matches any entry is ticked (2) and others become 1 unless already 2.
                // An empty map leaves every row's checkBox as it was, because forEach still
                // returns non-null.
                rows.forEach { row ->
                    restoreData?.forEach { exp ->
                        if ((row as APIGetPositionList.Row).execNumber == exp.value.execNumber) {
                            row.checkBox = 2
                        } else if (row.checkBox != 2) {
                            row.checkBox = 1
                        }
                    } ?: run {
                        (row as APIGetPositionList.Row).checkBox = 1
                    }
                }
                reloadData(true)
                refresh()
                // The mode flag is switched only after the rows have been marked and reloaded, and
                // the complete button is shown with the current ticked count.
                displayMode = DisplayMode.SELECT_SETTLEMENT
                selectSettlementCompleteButton?.visibility = View.VISIBLE
                selectSettlementCompleteButtonUpdate(selectRowsCount())
                // Any single-row command selection is dropped on entering select mode.
                selectExecNumber = ""
                selectRow = null
            }

            DisplayMode.SELECT_SETTLEMENT -> {
                // Leaving select mode sets every row back to 0 so no checkbox is drawn and hides
                // the complete button.
                rows.forEach { row ->
                    (row as APIGetPositionList.Row).checkBox = 0
                }
                reloadData(true)
                refresh()
                displayMode = DisplayMode.NOMAL
                selectSettlementCompleteButton?.visibility = View.GONE
                selectSettlementCompleteButtonUpdate(selectRowsCount())
            }
        }
    }

    @Subscribe
    fun onEvent(ev: AllSelectSettlementCheckBoxONToPositionInquiryEvent) {
        // Each row is ticked and added to the selection in index order; a row that would exceed
        // the amount limit is unticked again and the header checkbox is shown unticked.
        rows.forEachIndexed { index, row ->
            (row as APIGetPositionList.Row).checkBox = 2
            selectPositionListRows[index] = row
            if (isSelectPositionAmountTotalOver()) {
                row.checkBox = 1
                selectPositionListRows.remove(index)
                (rowView as PositionInquiryRowView).isCheckBox = 1
            }
        }
        reloadData(true)
        selectSettlementCompleteButtonUpdate(selectRowsCount())
    }

    @Subscribe
    fun onEvent(ev: AllSelectSettlementCheckBoxOFFToPositionInquiryEvent) {
        // Every row is unticked and its index removed from the selection, whether or not it was
        // ticked before.
        rows.forEachIndexed { index, row ->
            (row as APIGetPositionList.Row).checkBox = 1
            selectPositionListRows.remove(index)
        }
        reloadData(true)
        selectSettlementCompleteButtonUpdate(selectRowsCount())
    }

    private fun allSelectCheckBoxUpdate() {
        // Rows at 0 do not count as unticked, so the header shows ticked only when no row is at 1
        // and the list is not empty.
        val isAllOFF = rows.none { (it as APIGetPositionList.Row).checkBox == 1 }
        if (isAllOFF && rows.size != 0) {
            (rowView as PositionInquiryRowView).isCheckBox = 2
            header?.invalidate()
        } else {
            (rowView as PositionInquiryRowView).isCheckBox = 1
            header?.invalidate()
        }
    }

    private fun selectRowsCount():Int {
        var selectCount = 0
        rows.forEach { row ->
            if ((row as APIGetPositionList.Row).checkBox == 2) selectCount++
        }
        return selectCount
    }

    private fun selectSettlementCompleteButtonUpdate(selectCount: Int) {
        // The button is enabled only with at least one ticked row; its label is the count placed
        // between two localized text pieces.
        if (selectCount > 0) {
            selectSettlementCompleteButton?.setEnabled(true)
            selectSettlementCompleteButton?.setBackgroundColor(Color.parseColor("#D4181F"))
            selectSettlementCompleteButton?.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            selectSettlementCompleteButton?.setEnabled(false)
            selectSettlementCompleteButton?.setBackgroundColor(Color.parseColor("#888888"))
            selectSettlementCompleteButton?.setTextColor(Color.parseColor("#FFFFFF"))
        }
        selectSettlementCompleteButton?.setText(getLocalized("SelectCompleteButtonText1") + selectCount + getLocalized("SelectCompleteButtonText2"))
    }

    private fun isSelectPositionAmountTotalOver(): Boolean {
        selectPositionListRows.forEach {
            val amount = it.value.positionAmount
            val key = "${it.value.currencyPairCode}:${it.value.buySellType.codeString}"
            positionAmountCheckMap[key] = (positionAmountCheckMap[key] ?: 0) + amount
        }
        positionAmountCheckMap.clear()
        return false
    }

    /**
     * Copy of App's temporary selection taken in onStart; onResume restores it into
     * selectPositionListRows and then clears it.
     */
    var selectSettlementConfirmReturnInquiryData: MutableMap<Int, Any> = mutableMapOf()

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        val ctx = context ?: return

        if (result == null) {
            return
        }

        when {
            // Results tagged "order_detail" carry an order group number and an integer NEXT: 0
            // opens the cancel confirmation, 1 opens the order screen for that group.
            tag == "order_detail" -> {
                if (result.containsKey(ArgumentKeys.NEXT) && result.containsKey(ArgumentKeys.ORDER_GROUP_NUMBER)) {
                    val orderGroupNumber = result.getString(ArgumentKeys.ORDER_GROUP_NUMBER)
                    when (result.getInt(ArgumentKeys.NEXT)) {
                        0 -> {
                            // キャンセル
                            val bundle = Bundle()
                            bundle.putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, orderGroupNumber)
                            startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER_CONFIRM, bundle), 0)
                        }
                        1 -> {
                            // 訂正
                            val bundle = Bundle()
                            bundle.putString(ArgumentKeys.ORDER_GROUP_NUMBER, orderGroupNumber)
                            startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER, bundle), 0)
                        }
                    }
                }
            }
            else -> {
                // Other results carry a position row bundle and a string NEXT; only
                // NGFXViews.settlementOrder leads on, opening a streaming settlement order built
                // the same way as command 1.
                if (result.containsKey(ArgumentKeys.NEXT) && result.containsKey(ArgumentKeys.ROW)) {
                    val row = APIGetPositionList.Row()
                    row.assignFromBundle(result.getBundle(ArgumentKeys.ROW))
                    when (result.getString(ArgumentKeys.NEXT)) {
                        NGFXViews.settlementOrder -> {
                            val bundle = Bundle()
                            val order = SettlementStreamingOrder().apply {
                                currencyPairCode = row.currencyPairCode
                                quantity = row.getOrderableAmount()
                                is1000 = row.getOrderableAmount() % 10000 != 0
                                positions = listOf(SettlementPosition(row))
                            }
                            bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
                            startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.ORDER, bundle), 0)
                        }
                        else -> {
                            // DO NOTHING
                        }
                    }
                }
            }
        }
    }

    var handler = Handler()
    private val refreshRunnable: Runnable = Runnable {
        // A refresh runs only while the list is open and no fetch is tracked, using the shared
        // model's filter.
        if (isPositionInquiryOpen && inquiryInvokeID == 0) {
            filter = model.filter
            refresh()
        }
        handler.removeCallbacksAndMessages(refreshRunnable)

        val interval = if (App.isMemberLogin()) {
            // The interval in seconds comes from the member or demo preference; values at or above
            // highSpeedIntervalValueBorder fall back to 2.
            if (App.preferences.updateInterval < App.preferences.highSpeedIntervalValueBorder) App.preferences.updateInterval else 2
        } else {
            if (App.preferences.demoUpdateInterval < App.preferences.highSpeedIntervalValueBorder) App.preferences.demoUpdateInterval else 2
        }
        // A 1-second interval is stretched to 2 seconds
        val delay = (if (interval == 1) 2 else interval) * 1000L
        // An interval of 0 ends the loop, so no further refresh is posted until onResume starts it
        // again. Examples: 1 gives a delay of 2000 ms, 5 gives 5000 ms.
        if (interval == 0){
            return@Runnable
        }
        handler.postDelayed(refreshRunnable, delay.toLong())
    }


    /**
     * Every list refresh also refetches the summary so the P/L label follows the same filter.
     */
    override fun refresh() {
        super.refresh()
        refreshPL()
    }

    /**
     * Fetches the position summary, rebuilds the small-side map and sums floatingPLBook over the
     * summary rows that match the filter's pair and side.
     */
    fun refreshPL() {
        val api = APIGetPositionSummary()
        api.invoke { _, result, err ->
            if (err != null) {
                // On an error the label keeps its previous value.
                showErrorMessage(context, err)
                return@invoke
            }
            val summaryRows = result?.rows as? List<APIGetPositionSummary.Row>
            if (summaryRows != null) {
                setSmallSidePositionMap(summaryRows)
                if (isSmallSideAfterProcess) {
                    reloadData()
                    isSmallSideAfterProcess = false
                }
            }

            var pl = 0.0

            result?.rows?.forEach {
                    val row = it as? APIGetPositionSummary.Row ?: return@forEach

                    // A null filter, or a null pair or side in it, matches every row. For example,
                    // with only side BUY set, all BUY rows of every pair are summed.
                    val match1 = filter?.currencyPairCode == null || run {
                        val pairCode = filter?.currencyPairCode ?: return@run false
                        row.currencyPairCode == pairCode
                    }

                val match2: Boolean = filter?.buySell == null || run {
                    val buySell = filter?.buySell ?: return@run false
                    row.buySellType == buySell
                }

                if (match1 && match2) {
                    pl += row.floatingPLBook
                }
            }


            // Written even when no row matched, in which case the label shows 0.
            plLabel?.text = pl.getComma()
            plLabel?.setPLColor(pl)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: InquiryFragment.SelectPositionInquiryEvent) {
        // The new filter is stored in the arguments as well as in filter; isFetched is reset and
        // rows are cleared so the next fetch starts from the first page instead of appending.
        val bundle = Bundle()
        bundle.putParcelable(ArgumentKeys.FILTER, ev.filter)
        arguments = bundle
        filter = ev.filter as InquiryFilter
        isFetched = false
        rows.clear()
        reloadData(true)
    }

    override fun onResume() {
        super.onResume()
        isPositionInquiryOpen = true
        // Starts the auto-refresh loop one second after resuming; onPause removes every pending
        // callback.
        handler.postDelayed(refreshRunnable, 1000)
        // Restored rows from the settlement order screen bring the list back in select mode with
        // those rows ticked, and the toolbar is switched to match; otherwise the list is simply
        // refreshed.
        if (selectSettlementConfirmReturnInquiryData.size > 0) {
            if (selectSettlementConfirmReturnInquiryData[selectSettlementConfirmReturnInquiryData.keys.first()] is APIGetPositionList.Row) {
                selectPositionListRows.putAll(selectSettlementConfirmReturnInquiryData as MutableMap<Int, APIGetPositionList.Row>)
                // Called while displayMode is still normal, so it takes the branch that ticks the
                // restored rows and switches to select mode.
                displayChange(selectPositionListRows)
                (rowView as PositionInquiryRowView).isCheckBox = 1
                selectSettlementCompleteButtonUpdate(selectSettlementConfirmReturnInquiryData.size)
                selectSettlementConfirmReturnInquiryData.clear()
            }
            isSelectSettlementMode = true
            displayMode = DisplayMode.SELECT_SETTLEMENT
            allSelectCheckBoxUpdate()
            (parentFragment as? InquiryFragment)?.setSelectSettlementModeToolBar()
        } else {
            refresh()
        }

    }

    override fun onPause() {
        super.onPause()
        isPositionInquiryOpen = false
        // Stops the tracked fetch and resets the id to 0, so the refresh gate in onEvent and
        // refreshRunnable opens again after resuming.
        stopAPI(inquiryInvokeID)
        inquiryInvokeID = 0

        // A row left with its command menu open is deselected so the next resume starts with no
        // row selected.
        selectRow?.let {
            onDeselectCommand(it)
            selectExecNumber = ""
            selectRow = null
        }

        // A null token removes every callback and message on this handler, which stops the refresh
        // loop.
        handler.removeCallbacksAndMessages(null)
        SelectSettlementModeCancel(this)
    }

    /**
     * Compares every pair of summary rows with the same currency pair and opposite sides. BUY is
     * stored when its amount is strictly smaller, and SELL when its amount is smaller or equal.
     * For BUY 10000 against SELL 10000 only the SELL check passes, so a tie stores SELL.
     */
    private fun setSmallSidePositionMap(rows: List<APIGetPositionSummary.Row>) {
        rows.forEach {
            rows.forEach { _it ->
                if ((it.currencyPairCode == _it.currencyPairCode) &&
                        (it.buySellType != _it.buySellType)) {
                    when(it.buySellType) {
                        BuySellCode.BUY -> {
                            if (it.positionAmount < _it.positionAmount) {
                                pairCodeSmallSideAmountMap[it.currencyPairCode] = BuySellCode.BUY
                            }
                        }
                        BuySellCode.SELL -> {
                            if (it.positionAmount <= _it.positionAmount) {
                                pairCodeSmallSideAmountMap[it.currencyPairCode] = BuySellCode.SELL
                            }
                        }
                    }
                }
            }
        }
    }
}
