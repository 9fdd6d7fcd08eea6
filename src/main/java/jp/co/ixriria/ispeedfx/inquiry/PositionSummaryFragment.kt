/*
 * Shows the position summary list, one row per currency pair and side. While the screen is resumed
 * it polls the summary inquiry on a timer, and after each result it shows the summed floating
 * profit and loss. The filter comes from a PositionSummaryModel shared with the parent fragment or
 * the activity, and filter events or the on-screen button drop the currency pair filter and
 * refresh. In select settlement mode a row's checkBox toggles between 1 and 2, checked rows are
 * kept in selectPositionSummaryRows by list index, and the complete button hands them to App
 * before opening the order view. When that view returns, onStart takes the rows back from App and
 * onResume restores the checks and the mode.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.foundation.extension.getLinearLayoutParam
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.model.FilterChangedEvent
import jp.co.ixriria.ispeedfx.inquiry.model.PositionSummaryModel
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment.DisplayMode
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PositionSummaryFragment: InquiryChildFragment() {

    /**
     * Shown only in select settlement mode; its label and enabled state follow the number of rows
     * whose checkBox is 2.
     */
    var selectSettlementCompleteButton: Button? = null
    /**
     * Scratch totals that isSelectPositionAmountTotalOver fills and empties within one call.
     */
    var positionAmountCheckMap = mutableMapOf<String,Int>()
    /**
     * Rows handed back through App after the settlement order view, keyed by list index; filled in
     * onStart and emptied in onResume once the checks are restored.
     */
    var selectSettlementConfirmReturnSummaryData = mutableMapOf<Int,Any>()


    /**
     * Polling step: it refreshes only while this list is open and no inquiry is in flight
     * (inquiryInvokeID 0), then schedules itself again.
     */
    private val refreshRunnable: Runnable = Runnable {
        if (isPositionSummaryOpen && inquiryInvokeID == 0) {
            refresh()
        }

        handler.removeCallbacksAndMessages(refreshRunnable)

        // The member or demo interval in seconds is kept only when it is below
        // highSpeedIntervalValueBorder and is not 1; otherwise 2 is used. With a border of 10, an
        // interval of 5 gives 5000 ms, while 1 or 12 give 2000 ms.
        var interval = ((if (App.isMemberLogin()) {
            App.preferences.updateInterval.takeIf {
                it < App.preferences.highSpeedIntervalValueBorder
            }
        } else {
            App.preferences.demoUpdateInterval.takeIf {
                it < App.preferences.highSpeedIntervalValueBorder
            }
        })?.takeIf{
            it != 1
        }?: 2).toLong()

        interval *= 1000L

        // An interval of 0 ends polling until onResume posts the runnable again.
        if (interval == 0L) {
            return@Runnable
        }
        handler.postDelayed(refreshRunnable, interval)
    }

    lateinit var model: PositionSummaryModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the model to the parent fragment, or to the activity when there is none, lets
        // other fragments in that scope share the same filter.
        val provider = if (parentFragment != null) {
            ViewModelProviders.of(requireParentFragment())
        } else {
            ViewModelProviders.of(requireActivity())
        }
        model = provider.get(PositionSummaryModel::class.java)
    }

    override fun getSupportedPaging(): Boolean = false

    class ClearFilterEvent : BaseEvent(NGEventType.CLEAR_FILTER)

    var filterMessageLabel: TextView? = null
    var filterButton: Button? = null

    /**
     * Created with no Looper argument, so posts run on the looper of the thread that constructed
     * the fragment.
     */
    var handler = Handler()

    override val layoutID: Int
        get() = R.layout.fragment_position_summary

    protected override fun inquiryRowLayoutID(): Int {
        return R.layout.row_inquiry_position_summary
    }

    protected override fun createRowView(): InquiryRowView {
        return PositionSummaryRowView(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        filterMessageLabel = view.findViewById(R.id.filter_message)
        filterButton = view.findViewById(R.id.filter_button)

        selectSettlementCompleteButton = view.findViewById(R.id.position_summary_select_settlement_complete_button)

        // Hands the selected rows to App, empties the local selection, then opens the select
        // settlement order view by command string.
        selectSettlementCompleteButton?.setOnClickListener {
            App.setSelectSettlementTempData(selectPositionSummaryRows)
            selectPositionSummaryRows.clear()
            Commander.runCommand("open " + NGFXViews.selectSettlementOrder)
        }
    }

    override fun onStart() {
        // A non-empty map whose first value is a Row means the order view sent the selection back.
        // The App copy is then cleared so the selection is restored once, and any other content is
        // dropped.
        selectSettlementConfirmReturnSummaryData = App.getSelectSettlementTempData().toMutableMap()
        if (selectSettlementConfirmReturnSummaryData.isNotEmpty()) {
            val key = selectSettlementConfirmReturnSummaryData.keys.first()
            if (selectSettlementConfirmReturnSummaryData.get(key) is APIGetPositionSummary.Row) {
                isOnStartNoRefresh = true
                App.clearSelectSettlementTempData()
            } else {
                selectSettlementConfirmReturnSummaryData.clear()
            }
        }

        // Taken from the shared model so that FilterChangedEvent can match incoming filters
        // against model.filter.
        filter = model.filter
        isPositionSummaryOpen = true

        // With a currency pair filter, the message and the button that shows all positions get
        // real heights; otherwise both are collapsed to height 0.
        if (filter?.currencyPairCode != null) {
            filterMessageLabel?.setTextColor(Skin.basic)
            filterMessageLabel?.text = "MSG_1557".getLocalized()
            filterButton?.text = "AllPosition".getLocalized()

            filterMessageLabel?.getLinearLayoutParam()?.apply {
                leftMargin = 10.dpToPx()
                rightMargin = 10.dpToPx()
                height = FILTER_MESSAGE_LABEL_HEIGHT
            }
            filterButton?.getLinearLayoutParam()?.apply {
                height = FILTER_BUTTON_HEIGHT
                leftMargin = 20.dpToPx()
                rightMargin = 20.dpToPx()
                bottomMargin = 20.dpToPx()
            }
            // Drops only the currency pair part of the filter, collapses the message and the
            // button, and reloads the list.
            filterButton?.setOnClickListener {
                filter?.currencyPairCode = null
                filterMessageLabel?.getLinearLayoutParam()?.apply {
                    height = 0
                }
                filterButton?.getLinearLayoutParam()?.apply {
                    height = 0
                }
                refresh()
            }
        } else {
            filterMessageLabel?.getLinearLayoutParam()?.apply {
                height = 0
            }
            filterButton?.getLinearLayoutParam()?.apply {
                height = 0
            }
        }
        // Called only after filter, isPositionSummaryOpen and isOnStartNoRefresh are set.
        super.onStart()
    }

    override fun onPostReceiveResult() {
        // Sums floatingPLBook over every row. For example, -1200.5 and 300 give -900.5, shown with
        // comma grouping and coloured through setPLColor.
        var pl = 0.0
        (this.rows as? List<APIGetPositionSummary.Row>)?.forEach {
            pl += it.floatingPLBook
        }

        plLabel?.text = pl.getComma()
        plLabel?.setPLColor(pl)
    }

    /**
     * 同一通貨ペアの相手サイドより数量が少ない場合、その行を小さいサイドとして表示します。
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        super.onSetupRow(row, index)
        when("hk"){
            "hk", "rs" -> {
                // The row stays unmarked when it has no row view, no bound row, or no opposite
                // side in the same pair.
                val rowView = row.findViewById<PositionSummaryRowView>(R.id.row_view)?: return
                val positionSummaryRow = rowView.row?: return

                val otherSidePositionAmount = searchOtherSideAmount(positionSummaryRow)?: return

                // Ties go to the sell side. A buy row is small only when strictly less, a sell row
                // when less or equal, so with buy 10000 and sell 10000 only the sell row is
                // marked.
                when(positionSummaryRow.buySellType){
                    BuySellCode.BUY -> {
                        if (positionSummaryRow.positionAmount < otherSidePositionAmount) {
                            rowView.smallSide = true
                        }
                    }
                    BuySellCode.SELL -> {
                        if (positionSummaryRow.positionAmount <= otherSidePositionAmount) {
                            rowView.smallSide = true
                        }
                    }
                }
            }
        }

    }

    // 同一通貨ペアの（引数の相手サイド）のポジション数量を取得します
    private fun searchOtherSideAmount(row: APIGetPositionSummary.Row): Int? {
        // Takes the first opposite-side row of the same pair; returns null when that pair has one
        // side only.
        return rows.filterIsInstance<APIGetPositionSummary.Row>()
                .filter { it.currencyPairCode == row.currencyPairCode }
                .filterNot { it.buySellType == row.buySellType }
                .map{ it.positionAmount }
                .firstOrNull()
    }


    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        when(displayMode){
            DisplayMode.NOMAL -> {
                // 建玉明細を開きます
                val row = rows.getOrNull(index) as? APIGetPositionSummary.Row
                        ?: return
                // Nothing opens when the parent is not an InquiryFragment.
                val parent = parentFragment as? InquiryFragment
                parent?.selectPositionInquiry(row.currencyPairCode, row.buySellType)
            }

            DisplayMode.SELECT_SETTLEMENT ->{

                val row = rows.getOrNull(index) as? APIGetPositionSummary.Row
                        ?: return

                // checkBox 1 is unchecked and 2 is checked, and rows at 0 are ignored. A new check
                // is stored in selectPositionSummaryRows under the list index and is rolled back
                // with an error message when the amount check reports too much.
                when(row.checkBox){
                    1 ->{
                        row.checkBox = 2
                        selectPositionSummaryRows[index] = row
                        if(isSelectPositionAmountTotalOver()){
                            row.checkBox = 1
                            selectPositionSummaryRows.remove(index)
                            App.showErrorMessage("SelectSettlementOrderAmountLimitOver200Message".getLocalized())
                        }
                    }
                    2 ->{
                        row.checkBox = 1
                        selectPositionSummaryRows.remove(index)
                    }
                }
                // Redraws the rows, then syncs the complete button count and the header's
                // all-select box with the new state.
                reloadData(true)
                selectSettlementCompleteButtonUpdate(selectRowsCount())
                allSelectCheckBoxUpdate()
            }
        }
    }

    @Subscribe
    fun onEvent(ev: InquiryChildFragment.SelectSettlementButtonToPositionSummaryEvent){
        displayChange()
    }

    /**
     * Switches between NOMAL and SELECT_SETTLEMENT. On entry, restoreData checks every row whose
     * pair and side match any entry and sets the others to 1. The inner guard keeps a row already
     * at 2 from being reset by a later entry that does not match it. Every row must be an
     * APIGetPositionSummary.Row, because the cast throws otherwise.
     */
    fun displayChange(restoreData: MutableMap<Int,APIGetPositionSummary.Row>? = null){
        when(displayMode){
            DisplayMode.NOMAL -> {
                rows.map { it as APIGetPositionSummary.Row }.forEach{
                    if(restoreData != null){
                        restoreData.forEach{ (_, value) ->
                            if(it.currencyPairCode == value.currencyPairCode && it.buySellType == value.buySellType){
                                it.checkBox = 2
                            }else{
                                if(it.checkBox != 2){
                                    it.checkBox = 1
                                }
                            }
                        }
                    }else{
                        it.checkBox = 1
                    }
                }
                reloadData(true)
                displayMode = DisplayMode.SELECT_SETTLEMENT
                selectSettlementCompleteButton?.visibility = View.VISIBLE
                selectSettlementCompleteButtonUpdate(selectRowsCount())
            }
            // Leaving select mode sets every checkBox to 0, so selectRowsCount returns 0 and the
            // button is disabled as it is hidden.
            DisplayMode.SELECT_SETTLEMENT -> {
                rows.map { it as APIGetPositionSummary.Row }.forEach{
                    it.checkBox = 0
                }
                reloadData(true)
                displayMode = DisplayMode.NOMAL
                selectSettlementCompleteButton?.visibility = View.GONE
                selectSettlementCompleteButtonUpdate(selectRowsCount())
            }
        }
    }

    @Subscribe
    fun onEvent(ev: InquiryChildFragment.AllSelectSettlementCheckBoxONToPositionSummaryEvent){
        // Keys follow the rows' positions, matching the index keys used by onSelectRow. A row
        // rejected by the amount check is unchecked again and the header box is set back to 1.
        var count = 0
        rows.map { it as APIGetPositionSummary.Row }.forEach {
            it.checkBox = 2
            selectPositionSummaryRows[count] = it
            if(isSelectPositionAmountTotalOver()){
                it.checkBox = 1
                selectPositionSummaryRows.remove(count)
                (rowView as PositionSummaryRowView).isCheckBox = 1
            }
            count++
        }
        reloadData(true)

        selectSettlementCompleteButtonUpdate(selectRowsCount())

    }

    @Subscribe
    fun onEvent(ev: InquiryChildFragment.AllSelectSettlementCheckBoxOFFToPositionSummaryEvent){
        // Unchecks every row and removes keys 0 to size-1 from the selection.
        var count = 0
        rows.map { it as APIGetPositionSummary.Row }.forEach {
            it.checkBox = 1
            selectPositionSummaryRows.remove(count)
            count++
        }
        reloadData(true)

        selectSettlementCompleteButtonUpdate(selectRowsCount())
    }

    private fun allSelectCheckBoxUpdate(){
        var allSelect = true
        // The header box is checked only for a non-empty list with no row at 1; rows at 0 do not
        // block it.
        if(rows.size == 0){
            allSelect = false
        }else {
            rows.map { it as APIGetPositionSummary.Row }.forEach {
                if(it.checkBox == 1){
                    allSelect = false
                }
            }
        }

        if(allSelect){
            (rowView as PositionSummaryRowView).isCheckBox = 2
            header?.invalidate()
        }else{
            (rowView as PositionSummaryRowView).isCheckBox = 1
            header?.invalidate()
        }
    }

    private fun selectRowsCount(): Int{
        var count = 0
        // Counts from the rows' checkBox values, not from selectPositionSummaryRows.
        rows.map { it as APIGetPositionSummary.Row }.forEach{
            if(it.checkBox == 2){
                count++
            }
        }
        return count
    }

    /**
     * Enabled with one background colour when at least one row is selected, and disabled with grey
     * at 0. The label is the count placed between two localized texts, for example prefix, 3,
     * suffix.
     */
    private fun selectSettlementCompleteButtonUpdate(count: Int){
        if(count > 0){
            selectSettlementCompleteButton?.isEnabled = true
            selectSettlementCompleteButton?.setBackgroundColor(Color.parseColor("#D4181F"))
            selectSettlementCompleteButton?.setTextColor(Color.parseColor("#FFFFFF"))
        }else{
            selectSettlementCompleteButton?.isEnabled = false
            selectSettlementCompleteButton?.setBackgroundColor(Color.parseColor("#888888"))
            selectSettlementCompleteButton?.setTextColor(Color.parseColor("#FFFFFF"))
        }
        selectSettlementCompleteButton?.text = "${"SelectCompleteButtonText1".getLocalized()}$count${"SelectCompleteButtonText2".getLocalized()}"
    }

    private fun isSelectPositionAmountTotalOver(): Boolean {
        selectPositionSummaryRows.forEach {
            val selectPositionAmount = (it.value as APIGetPositionSummary.Row).positionAmount
            // Amounts are grouped by currency pair and side code, joined with a colon.
            var key = "${(it.value as APIGetPositionSummary.Row).currencyPairCode}:${(it.value as APIGetPositionSummary.Row).buySellType.codeString}"
            val amount = positionAmountCheckMap[key] ?: 0
            positionAmountCheckMap[key] = amount + selectPositionAmount
        }

        // Emptied at the end so totals never carry over between calls.
        positionAmountCheckMap.clear()

        return false
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: FilterChangedEvent) {
        // Ignores changes to any filter other than the model's. While an inquiry is in flight,
        // only the stored filter is updated.
        if (ev.filter != model.filter) return
        filter = model.filter
        if (inquiryInvokeID == 0) {
            refresh()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ClearFilterEvent) {
        // Does nothing unless a currency pair filter is set; otherwise acts the same as the filter
        // button.
        if (filter?.currencyPairCode == null) return

        filter?.currencyPairCode = null

        filterMessageLabel?.getLinearLayoutParam()?.apply {
            height = 0
        }
        filterButton?.getLinearLayoutParam()?.apply {
            height = 0
        }

        refresh()
    }

    override fun onResume() {

        super.onResume()
        isPositionSummaryOpen = true
        // The first poll comes after one second, and refreshRunnable then reschedules itself.
        handler.postDelayed(refreshRunnable, 1000)
        // On return from the order view, restores the checks, header box and button count, then
        // forces select settlement mode and its toolbar. Otherwise the list is refreshed at once.
        if(selectSettlementConfirmReturnSummaryData.isNotEmpty()) {
            val key = selectSettlementConfirmReturnSummaryData.keys.first()
            if (selectSettlementConfirmReturnSummaryData.get(key) is APIGetPositionSummary.Row) {
                selectPositionSummaryRows.putAll(selectSettlementConfirmReturnSummaryData as MutableMap<Int, APIGetPositionSummary.Row>)
                // displayChange switches from the current mode, so it enters select mode only when
                // displayMode is still NOMAL; displayMode is set explicitly below either way.
                displayChange(selectPositionSummaryRows)
                (rowView as PositionSummaryRowView).isCheckBox = 1
                selectSettlementCompleteButtonUpdate(selectSettlementConfirmReturnSummaryData.size)
                selectSettlementConfirmReturnSummaryData.clear()
            }

            isSelectSettlementMode = true
            displayMode = DisplayMode.SELECT_SETTLEMENT
            allSelectCheckBoxUpdate()

            (parentFragment as? InquiryFragment)?.setSelectSettlementModeToolBar()

        }else {
            refresh()
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops polling. The flag makes refreshRunnable skip refresh, the running inquiry is
        // stopped, and the null token removes every pending post on handler.
        isPositionSummaryOpen = false
        stopAPI(inquiryInvokeID)
        inquiryInvokeID = 0
        handler.removeCallbacksAndMessages(null)

        SelectSettlementModeCancel(this)
    }

    /**
     * Pixel heights converted once per fragment instance and applied in onStart when a pair filter
     * is shown.
     */
    private val FILTER_MESSAGE_LABEL_HEIGHT = 60.dpToPx()
    private val FILTER_BUTTON_HEIGHT = 40.dpToPx()
}
