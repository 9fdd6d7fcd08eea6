/*
 * Shows a screen where the user picks currency pairs that have open positions and sends one
 * settle-all order for the selected pairs. A one-shot position summary request builds a toggle
 * button for each distinct pair code. A polling summary request runs while the fragment is resumed
 * and supplies rows for a live floating P/L total of the selected pairs. Two sets hold the
 * selection: one of buttons and one of codes, changed together by the add/remove helpers. Each
 * button's background color also serves as its toggle state. A persisted switch decides whether
 * the done button submits at once or first shows a confirm form.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.setPLColor
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAllSettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.OrderAfterDialogListAdapter
import org.greenrobot.eventbus.EventBus

class SelectAllSettlementFragment : NGFragment() {
    /**
     * Invoke ID of the polling summary request, or zero when it is stopped; onReceiveResult
     * compares incoming invoke IDs against it to pick out P/L rows.
     */
    var getPLTotalInvokeID = 0
    var rootView: View? = null
    var plTotalTitleText: TextView? = null
    var confirmOmitSwitchTitle: TextView? = null
    var plTotalText: TextView? = null
    var plTotalUnitText: TextView? = null
    var selectForm: ViewGroup? = null
    var confirmForm: ViewGroup? = null
    var currencyPairAllSelectButton: Button? = null
    var confirmOmitSwitch: SwitchCompat? = null
    var messageLabel: TextView? = null
    var doneButton: Button? = null
    var doneConfirmButton: Button? = null
    var messageConfirmLabel: TextView? = null
    var pairButtonArea: TableLayout? = null
    /**
     * Latest rows from the polling request; calculatePlTotal sums these again on every selection
     * change, so the total updates without waiting for the next poll.
     */
    var getAPIGetPositionSummaryRows : List<APIGetPositionSummary.Row> = ArrayList()

    // 通貨ペアボタンの総数
    var selectSetListNumber = 0

    // 選択済みアイテムを保持するリスト
    var selectSetList: MutableSet<Button> = mutableSetOf()

    // 選択済みアイテムを保持するリスト
    var selectCurrencyPairCodeList: MutableSet<Int> = mutableSetOf()

    // アイテム表示全部を保持するリスト
    var selectButtonAllList: MutableSet<Button> = mutableSetOf()

    // アイテム表示全部を保持するリスト
    var selectCurrencyPairCodeAllList: MutableSet<Int> = mutableSetOf()

    /**
     * Setting this swaps between the select form and the confirm form, then refreshes the toolbar
     * so titleText and the back button follow the new mode.
     */
    var isConfirm: Boolean = false
        set(value) {
            field = value
            if (value) {
                confirmForm?.visibility = View.VISIBLE
                selectForm?.visibility = View.GONE
            } else {
                confirmForm?.visibility = View.GONE
                selectForm?.visibility = View.VISIBLE
            }
            refreshToolBar()
        }

    /**
     * Polling only runs between onResume and onPause, so no P/L requests are made while the screen
     * is hidden.
     */
    override fun onResume() {
        super.onResume()
        startPLAPI()
    }

    override fun onPause() {
        super.onPause()
        stopPLAPI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A detached fragment has no context for getLocalized or the store, so setup stops here.
        if (context == null) return

        this.rootView = view
        plTotalTitleText = view.findViewById(R.id.pl_total_title_labe)
        plTotalText = view.findViewById(R.id.pl_total_value)
        plTotalUnitText = view.findViewById<TextView>(R.id.pl_total_value_unit)

        confirmOmitSwitchTitle = view.findViewById(R.id.confirm_omit_switch_title_label)
        confirmOmitSwitch = view.findViewById(R.id.confirm_omit_switch)

        selectForm = view.findViewById(R.id.select)
        confirmForm = view.findViewById(R.id.confirm)
        currencyPairAllSelectButton = view.findViewById(R.id.currency_pair_all)

        messageLabel = view.findViewById(R.id.message)
        doneButton = view.findViewById(R.id.done)

        doneConfirmButton = view.findViewById(R.id.done_confirm)
        messageConfirmLabel = view.findViewById(R.id.message_confirm)
        pairButtonArea = view.findViewById(R.id.pair_button_area)

        plTotalTitleText?.text = getLocalized("SelectAllSettlementPlTotalTitle")
        plTotalUnitText?.text = Def.BOOK_CCY_NAME

        confirmOmitSwitchTitle?.text = getLocalized("SelectAllSettlementConfirmOmitSwitchTitle")
        messageLabel?.text = getLocalized("AllSettlementConfirm")
        messageConfirmLabel?.text = getLocalized("SelectAllSettlementOrderConfirm")

        startAPI()

        // The default is true, so on first use the done button submits directly without the
        // confirm form.
        val confirmOmit = App.globalStore.boolean(SELECT_ALL_SETTLEMENT_CONFIRM_OMIT_KEY, true)
        confirmOmitSwitch!!.isChecked = confirmOmit
        // Run once before the listener is attached, so the done button label matches the stored
        // switch state from the start.
        confirmOmitSwitchChange()
        confirmOmitSwitch!!.setOnCheckedChangeListener { _, _ ->
            confirmOmitSwitchChange()
            App.globalStore.set(SELECT_ALL_SETTLEMENT_CONFIRM_OMIT_KEY, confirmOmitSwitch!!.isChecked)
            App.saveRootStore()
        }

        // An Int view parameter becomes the pair code that onReceiveResult marks as selected when
        // it builds that pair's button.
        val pCode = App.viewParameter
        if (pCode is Int) {
            getPairCode = pCode
        }

        currencyPairAllSelectButton?.text = getLocalized("AllCurrencyPairs")
        currencyPairAllSelectButton?.setBackgroundColor(Color.parseColor("#888888"))
        currencyPairAllSelectButton?.setOnClickListener {v ->
            val color: Int

            // The background color is the toggle state; the cast holds because both color helpers
            // use setBackgroundColor. A color that matches neither branch only triggers the total
            // recalculation.
            color = (v.background as ColorDrawable).color
            if (color == Color.parseColor("#888888")) {
                selectedButtonColor(v as Button)
                allButtonSelect(selectCurrencyPairCodeAllList, selectButtonAllList)
                submitButtonUpdate()
            } else if (color == Color.parseColor("#EBEB11")) {
                noSelectedButtonColor(v as Button)
                allButtonUnselected(selectCurrencyPairCodeAllList, selectButtonAllList)
                submitButtonUpdate()
            }
            calculatePlTotal()
        }
        // The selection starts empty, so this disables the done button until a pair is chosen.
        submitButtonUpdate()

        // With the switch on, the order goes out immediately; with it off, the confirm form is
        // shown and its own button submits.
        doneButton?.setOnClickListener {
            if (confirmOmitSwitch!!.isChecked) {
                selectAllSettleSubmit()
            } else {
                isConfirm = true
            }
        }

        val doneButtonTitle = if (App.isDemoLogin()) {
            getLocalized("MSG_1002") + getLocalized("DemoSuffix")
        } else {
            getLocalized("MSG_1002")
        }
        doneConfirmButton?.text = doneButtonTitle
        doneConfirmButton?.setOnClickListener {
            selectAllSettleSubmit()
        }
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)

        // The one-shot summary builds the buttons, and the polling summary (the else branch)
        // updates the P/L total.
        if (api.invokeID == getPositionSummaryID) {
            val currencyPairList: MutableList<Int> = mutableListOf()
            for (row in result.rows) {
                if (row is APIGetPositionSummary.Row) {
                    currencyPairList.add(row.currencyPairCode)
                }
            }

            // Passing through a set drops repeated codes. For example, rows with codes [1, 1, 2]
            // give two buttons and selectSetListNumber = 2, which is the count the all button
            // compares against.
            val currencyPairShrunkList = currencyPairList.toMutableSet().toMutableList()
            selectSetListNumber = currencyPairShrunkList.size
            for ((btnIndex, code) in currencyPairShrunkList.withIndex()) {
                // Inflating with a parent attaches the new row to pairButtonArea. Reading
                // getChildAt(btnIndex) assumes the area starts empty, so the child index equals
                // the loop index.
                layoutInflater.inflate(R.layout.button_select_all_settlement, pairButtonArea)

                val puBtn = pairButtonArea!!.getChildAt(btnIndex) as LinearLayout
                val pb = puBtn.getChildAt(0) as Button
                pb.text = code.symbol()?.name
                pb.setBackgroundColor(Color.parseColor("#888888"))

                // Preselects the pair passed in through App.viewParameter, if it is one of the
                // listed codes.
                if (getPairCode != null && getPairCode == code) {
                    selectedButtonColor(pb)
                    selectCurrencyPairCodeAdd(code, pb)
                }

                // Each button toggles its own code and button in the selection sets, then updates
                // the all button and the done button.
                pb.setOnClickListener {v ->
                    val color: Int

                    color = (v.background as ColorDrawable).color
                    if (color == Color.parseColor("#888888")) {
                        selectedButtonColor(v as Button)
                        selectCurrencyPairCodeAdd(code, pb)
                        currencyPairAllSelectButtonUpdate()
                        submitButtonUpdate()
                    } else if (color == Color.parseColor("#EBEB11")) {
                        noSelectedButtonColor(v as Button)
                        selectCurrencyPairCodeRemove(code, pb)
                        currencyPairAllSelectButtonUpdate()
                        submitButtonUpdate()
                    }
                    calculatePlTotal()
                }

                // Registers the button and code in the full sets that the all-pairs button selects
                // or clears in bulk.
                selectButtonAllList.add(pb)
                selectCurrencyPairCodeAllList.add(code)

                currencyPairAllSelectButtonUpdate()
                submitButtonUpdate()
            }
            submitButtonUpdate()
        } else if (api.invokeID == getPLTotalInvokeID) {
            var plTotal = 0.0
            // Sums floating P/L in book currency over the rows whose code is selected; a code that
            // matches several rows adds each of them.
            val rows = result.rows as? List<APIGetPositionSummary.Row>
            if (rows != null) {
                for (row in rows) {
                    for (code in selectCurrencyPairCodeList) {
                        if (row.currencyPairCode == code) {
                            plTotal += row.floatingPLBook
                        }
                    }
                }
            }
            plTotalText?.text = getComma(plTotal)
            plTotalText?.setPLColor(plTotal)
            // Caches the rows so later selection changes can recalculate without a new response.
            this.getAPIGetPositionSummaryRows = (result.rows as? List<APIGetPositionSummary.Row>)!!
            calculatePlTotal()
        }
    }

    /**
     * The done button is enabled only while at least one pair button is selected.
     */
    private fun submitButtonUpdate() {
        if (selectSetList.size > 0) {
            doneButton!!.isEnabled = true
        } else {
            doneButton!!.isEnabled = false
        }
    }

    private fun currencyPairAllSelectButtonUpdate() {
        // The all button shows as selected only when every pair button is selected. For example,
        // with 3 pairs and 3 selected it is highlighted; deselecting one gives 2 ≠ 3 and it
        // reverts.
        if (selectSetList.size == selectSetListNumber) {
            selectedButtonColor(currencyPairAllSelectButton!!)
        } else {
            noSelectedButtonColor(currencyPairAllSelectButton!!)
        }
    }

    private fun selectedButtonColor(v: Button) {
        v.setBackgroundColor(Color.parseColor("#EBEB11"))
        v.setTextColor(Color.parseColor("#000000"))
    }

    private fun noSelectedButtonColor(v: Button) {
        v.setBackgroundColor(Color.parseColor("#888888"))
        v.setTextColor(Color.parseColor("#FFFFFF"))
    }

    /**
     * With no pair buttons, the selection sets are left untouched, although the caller has already
     * recolored the all button.
     */
    private fun allButtonSelect(codeList: Set<Int>, buttonList: Set<Button>) {
        if (buttonList.size <= 0) {
            return
        }
        for (code in codeList) {
            selectCurrencyPairCodeList.add(code)
        }
        for (btn in buttonList) {
            selectedButtonColor(btn)
            selectSetList.add(btn)
        }
    }

    private fun allButtonUnselected(codeList: Set<Int>, buttonList: Set<Button>) {
        if (buttonList.size <= 0) {
            return
        }
        for (code in codeList) {
            selectCurrencyPairCodeList.remove(code)
        }
        for (btn in buttonList) {
            noSelectedButtonColor(btn)
            selectSetList.remove(btn)
        }
    }

    /**
     * Both sets change together, so the button count (used for the done and all-button states) and
     * the code set (used for totals and the order) stay in step.
     */
    private fun selectCurrencyPairCodeAdd(code: Int, button: Button) {
        selectCurrencyPairCodeList.add(code)
        selectSetList.add(button)
    }

    private fun selectCurrencyPairCodeRemove(code: Int, button: Button) {
        selectCurrencyPairCodeList.remove(code)
        selectSetList.remove(button)
    }

    /**
     * The completion dialog disables the confirm button and cannot be cancelled. The user must
     * pick one of three destinations, and each one finishes this fragment before opening the
     * chosen view.
     */
    private fun showCompletion() {
        val context = context ?: return
        App.clearTransactionLineInfoDialog()
        val builder = AlertDialog.Builder(context)
        doneConfirmButton?.isEnabled = false

        builder.setTitle(getLocalized("CompleteAllSettlementOrder"))

        val items = mutableListOf<CharSequence>().apply {
            add(getLocalized("ToOrderInquiry"))
            add(getLocalized("ToPositionInquiry"))
            add(getLocalized("ToSingleChart"))
        }

        val adapter = OrderAfterDialogListAdapter(requireContext(), items)
        val view = ListView(getContext()).also { it.adapter = adapter }
        builder.setView(view)
        val dialog = builder.create()
        view.setOnItemClickListener { _, _, i, _ ->
            when (i) {
                0 -> {
                    finish()
                    Commander.runCommand("open ${NGFXViews.orderInquiry}")
                }
                1 -> {
                    finish()
                    Commander.runCommand("open ${NGFXViews.positionInquiry}")
                }
                2 -> {
                    finish()
                    Commander.runCommand("open ${NGFXViews.singleChart}")
                }
            }
            dialog.dismiss()
        }

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun selectAllSettleSubmit() {
        // When App.isVillage is set, an error message is shown and no order is sent.
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        // With nothing selected this does nothing. Otherwise the selected codes are copied into a
        // list for the order, and the other three constructor arguments are passed as null.
        if (selectCurrencyPairCodeList.size <= 0) return
        val selectCurrencyCodeListSend = selectCurrencyPairCodeList.toList()
        val order = APIAllSettleOrder(null, null, null, selectCurrencyCodeListSend)

        App.showFullProgress(context)
        // In offline mode the order API is skipped; after 1000 ms the progress is dismissed and
        // completion is shown, with no OrderCompleteEvent posted.
        if (API.isOffline) {
            // オフライン時は注文APIを呼ばずに完了表示する
            Handler().postDelayed({
                App.dismissFullProgress()
                showCompletion()
            }, 1000)
            return
        }

        // The progress is dismissed before either outcome. An error message is shown and ends the
        // flow; on success, completion is shown and OrderCompleteEvent is posted on the default
        // EventBus for subscribers.
        order.invoke { _, _, errorMessage ->
            App.dismissFullProgress()
            if (errorMessage != null) {
                App.showErrorMessage(context, errorMessage)
                return@invoke
            }

            showCompletion()
            EventBus.getDefault().post(OrderCompleteEvent())
        }
    }

    /**
     * The switch on gives the direct-submit label and the switch off gives the confirm label; the
     * demo suffix is appended for demo logins in both cases.
     */
    private fun confirmOmitSwitchChange() {
        if (confirmOmitSwitch!!.isChecked) {
            val okButtonTitle = if (App.isDemoLogin()) {
                getLocalized("MSG_1002") + getLocalized("DemoSuffix")
            } else {
                getLocalized("MSG_1002")
            }
            doneButton?.text = okButtonTitle
        } else {
            val okButtonTitle = if (App.isDemoLogin()) {
                getLocalized("ConfirmOrder") + getLocalized("DemoSuffix")
            } else {
                getLocalized("ConfirmOrder")
            }
            doneButton?.text = okButtonTitle
        }
    }

    /**
     * Pair code taken from App.viewParameter, or null when none was passed.
     */
    var getPairCode: Int? = null
    /**
     * Invoke ID of the one-shot summary request, matched in onReceiveResult to build the buttons.
     */
    var getPositionSummaryID = 0
    /**
     * Stops a new APIGetPositionList and any request carrying the new summary's invoke ID, then
     * invokes the summary once without polling and records its ID.
     */
    private fun startAPI() {
        val summary = APIGetPositionSummary()

        APIGetPositionList().stop()

        stopAPI(summary.invokeID)

        getPositionSummaryID = invokeAPI(summary)
    }

    /**
     * Stopping first means repeated onResume calls never leave two polls running; the summary is
     * then polled with an interval of 1.0.
     */
    private fun startPLAPI() {
        stopPLAPI()

        val summary = APIGetPositionSummary()
        summary.isPollingAPI = true
        summary.interval = 1.0
        getPLTotalInvokeID = invokeAPI(summary)
    }

    /**
     * Resetting to zero means stray results no longer match the P/L branch in onReceiveResult.
     */
    private fun stopPLAPI() {
        stopAPI(getPLTotalInvokeID)
        getPLTotalInvokeID = 0
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
    }

    /**
     * Example: cached rows (A, 100.5) and (B, −30.0) with {A, B} selected give 70.5. The total is
     * formatted with getComma and colored by setPLColor from its value.
     */
    private fun calculatePlTotal() {
        var plTotal = 0.0
        for (row in getAPIGetPositionSummaryRows) {
            for (code in selectCurrencyPairCodeList) {
                if (row.currencyPairCode == code) {
                    plTotal += row.floatingPLBook
                }
            }
        }
        plTotalText?.text = getComma(plTotal)
        plTotalText?.setPLColor(plTotal)
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    /**
     * The title follows isConfirm, so setting it and refreshing the toolbar switches between the
     * confirm and settle-all titles.
     */
    override fun titleText(): String {
        return if (isConfirm) {
            getLocalized("ConfirmOrder")
        } else {
            getLocalized("AllSettlementOrder")
        }
    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(
            NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.BACK)
        )
    }

    /**
     * In the confirm form, back returns to the select form with the selection kept; otherwise it
     * closes the fragment.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if (isConfirm) {
            isConfirm = false
        } else {
            finish()
        }
    }

    override val layoutID: Int get() {
        return R.layout.fragment_select_all_settlement
    }

    /**
     * Key under which the confirm-omit switch state is stored in App.globalStore and saved through
     * saveRootStore.
     */
    val SELECT_ALL_SETTLEMENT_CONFIRM_OMIT_KEY = "SelectAllSettlementConfirmOmitKey"

    /**
     * Reapplies the skin background and text colors to the root view and both message labels
     * whenever the skin changes.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()

        rootView?.setBackgroundColor(Skin.basicBG)
        messageLabel?.setTextColor(Skin.basic)
        messageConfirmLabel?.setTextColor(Skin.basic)
    }
}
