/*
 * Screen for sending one order that settles all open positions, either across every currency pair
 * or for one chosen pair. While the fragment is resumed it polls the position summary once a
 * second and totals the floating P/L in book currency for the current pair choice. The done button
 * either submits at once, when the stored "omit confirmation" switch is on, or switches to a
 * confirm form whose own button submits. The isConfirm setter swaps the two forms and refreshes
 * the toolbar, and the back button leaves confirm mode before it closes the screen. A successful
 * submit shows a dialog that cannot be cancelled and that offers three screens to go to next.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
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
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OrderCompleteEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.OrderAfterDialogListAdapter
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus

class AllSettlementFragment : NGFragment() {
    /**
     * Key in App.globalStore for the omit-confirmation switch. It is read once in onViewCreated
     * and written and saved on every toggle.
     */
    val ALL_SETTLEMENT_CONFIRM_OMIT_KEY = "AllSettlementConfirmOmitKey"

    var rootView: View? = null
    var messageLabel: TextView? = null
    var messageConfirmLabel: TextView? = null
    var selectForm: ViewGroup? = null
    var confirmForm: ViewGroup? = null

    var plTotalTitleText: TextView? = null
    var plTotalText: TextView? = null
    var plTotalUnitText: TextView? = null
    var confirmOmitSwitchTitle: TextView? = null
    var confirmOmitSwitch: SwitchCompat? = null;
    var currencyPairButton: Button? = null
    var doneButton: Button? = null
    var doneConfirmButton: Button? = null

    /**
     * Id returned by invokeAPI for the polling request. 0 means no poll is running, and
     * onReceiveResult ignores any result whose invokeID differs.
     */
    var positionSummaryInvokeID: Int = 0
    /**
     * Latest rows from the poll, kept so calculatePlTotal can recompute right away when the pair
     * choice changes instead of waiting for the next poll.
     */
    var getAPIGetPositionSummaryRows: List<APIGetPositionSummary.Row> =
        mutableListOf<APIGetPositionSummary.Row>()
    var currencyPairCode: Int? = null
        set(value) {
            field = value
            val symbol = if (value != null) symbol(value) else null
            currencyPairButton?.text =
                if (symbol == null) getLocalized("AllCurrencyPairs") else symbol.name
        }
    var isConfirm = false
        set(value) {
            field = value
            if (value) {
                confirmForm?.visibility = View.VISIBLE
                selectForm?.visibility = View.INVISIBLE
                messageConfirmLabel?.text = getLocalized("AllSettlementOrderConfirm")
            } else {
                confirmForm?.visibility = View.INVISIBLE
                selectForm?.visibility = View.VISIBLE
            }
            refreshToolBar()
        }


    override val layoutID: Int get() {
        return R.layout.fragment_all_settlement
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String? {
        return if (isConfirm) getLocalized("ConfirmOrder") else getLocalized("AllSettlementOrder")
    }

    override fun leftBarButtons(): List<BarButtonDefinition> {
        // Both branches return a single BACK button; what it does in each mode is decided in
        // onTapLeftBarButton.
        if (isConfirm) {
            val button = BarButtonDefinition(NGToolbar.BarButtonType.BACK)
            return listOf<BarButtonDefinition>(button)
        } else {
            return listOf<BarButtonDefinition>(
                BarButtonDefinition(NGToolbar.BarButtonType.BACK)
            )
        }
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        // In confirm mode, back returns to the select form instead of closing the screen.
        if (isConfirm) {
            isConfirm = false
        } else {
            finish()
        }
    }

    override fun onResume() {
        // Polling runs only between onResume and onPause.
        super.onResume()
        startAPI()
    }

    override fun onPause() {
        super.onPause()
        stopAPI()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Returns early when the fragment has no context, which leaves every view field null.
        val context = this.context ?: return
        rootView = view
        plTotalTitleText = this.rootView?.findViewById(R.id.pl_total_title_labe) as TextView?
        plTotalText = this.rootView?.findViewById(R.id.pl_total_value) as TextView?
        plTotalUnitText = this.rootView?.findViewById(R.id.pl_total_value_unit) as TextView?
        confirmOmitSwitchTitle =
            this.rootView?.findViewById(R.id.confirm_omit_switch_title_label) as TextView?
        confirmOmitSwitch = this.rootView?.findViewById(R.id.confirm_omit_switch) as SwitchCompat?
        selectForm = view.findViewById(R.id.select) as ViewGroup?
        confirmForm = view.findViewById(R.id.confirm) as ViewGroup?
        currencyPairButton = view.findViewById(R.id.currency_pair) as Button?
        doneButton = view.findViewById(R.id.done) as Button?
        messageLabel = view.findViewById(androidx.biometric.R.id.message) as TextView?
        doneConfirmButton = view.findViewById(R.id.done_confirm) as Button?;
        messageConfirmLabel = view.findViewById(R.id.message_confirm) as TextView?

        plTotalUnitText?.text = Def.BOOK_CCY_NAME
        messageLabel?.text = getLocalized("AllSettlementConfirm")


        val omitChecked = App.globalStore.boolean(ALL_SETTLEMENT_CONFIRM_OMIT_KEY, false)
        confirmOmitSwitch!!.let {
            it.isChecked = omitChecked
        }
        // Run before the listener is attached, so the label matches the stored state without
        // triggering a write back to the store.
        this.confirmOmitSwitchChange()

        confirmOmitSwitch!!.let {
            it.setOnCheckedChangeListener { _, _ ->

                this.confirmOmitSwitchChange()

                // The new state is saved immediately, so it carries over to the next time this
                // screen opens.
                App.globalStore[ALL_SETTLEMENT_CONFIRM_OMIT_KEY] = confirmOmitSwitch!!.isChecked
                App.saveRootStore()
            }
        }

        currencyPairButton?.setOnClickListener {
            // The current code, or 0 when it is null, is passed as the preselected pair. The
            // choice comes back through onRelayResult.
            val args = ListSelectorFragment.createCurrencyPairSelectorArgs(
                null, currencyPairCode ?: 0, true
            )
            this.startActivityForResult(
                RelayActivity.createIntent(
                    context,
                    RelayTarget.LIST_SELECTOR,
                    args
                ), 0
            )
        }

        doneButton?.setOnClickListener {

            // Switch on skips the confirm form and submits directly; switch off moves to the
            // confirm form instead.
            if (confirmOmitSwitch!!.isChecked) {
                this.allSettleSubmit()
            } else {
                isConfirm = true
                SiteCatalyst.shared.track("order:close:all:confirm", "order")
            }
        }

        val doneButtonTitle = if (App.isDemoLogin())
            getLocalized("MSG_1002") + getLocalized("DemoSuffix")
        else
            getLocalized("MSG_1002")

        doneConfirmButton?.text = doneButtonTitle
        doneConfirmButton?.setOnClickListener {
            this.allSettleSubmit()
        }

        // Assigning null runs the setter, so the button shows the all-pairs label unless
        // viewParameter names a pair.
        currencyPairCode = null
        val viewParameter = App.viewParameter

        // A pair is preselected only when App.viewParameter is an Int that symbol() resolves; the
        // code is then taken from the resolved symbol.
        val cc = if (viewParameter is Int) viewParameter as? Int else null
        if (cc != null) {
            val fxSymbol = symbol(cc)
            if (fxSymbol != null) {
                currencyPairCode = fxSymbol.currencyPairCode
            }
        }

        SiteCatalyst.shared.track("order:close:all:input", "order")
    }


    private fun showCompletion() {

        SiteCatalyst.shared.track(
            "order:close:all:complete",
            "order",
            mapOf("events" to "event6", "products" to "close:all")
        )

        val context = this.context ?: return
        App.clearTransactionLineInfoDialog()

        val builder = AlertDialog.Builder(context)
        // Disables the confirm-form button once the order has completed.
        doneConfirmButton?.isEnabled = false
        builder.setTitle(getLocalized("CompleteAllSettlementOrder"))
        val items = mutableListOf<CharSequence>()
        items.add(getLocalized("ToOrderInquiry"))
        items.add(getLocalized("ToPositionInquiry"))
        items.add(getLocalized("ToSingleChart"))
        val adapter = OrderAfterDialogListAdapter(requireContext(), items)
        val listView = ListView(context)
        listView.adapter = adapter

        builder.setView(listView)
        val dialog = builder.create()

        // The index follows the order of items: 0 opens order inquiry, 1 opens position inquiry, 2
        // opens the single chart. Each one first finishes this screen, and the dialog is dismissed
        // for any index.
        listView.setOnItemClickListener { _, _, i, _ ->
            run {
                when (i) {
                    0 -> {
                        finish()
                        Commander.runCommand("open " + NGFXViews.orderInquiry)
                    }
                    1 -> {
                        finish()
                        Commander.runCommand("open " + NGFXViews.positionInquiry)
                    }
                    2 -> {
                        finish()
                        Commander.runCommand("open " + NGFXViews.singleChart)
                    }
                }
            }
            dialog.dismiss()
        }
        // Back and outside touches do not close the dialog, so the user has to pick one of the
        // listed destinations.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }


    private fun allSettleSubmit() {
        // When App.isVillage is set, submission stops with MSG_2100 before any progress is shown.
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        // The pair is sent only if its code resolves to a symbol. A null code, or one symbol()
        // cannot find, sends null, meaning all pairs.
        val symbol = if (currencyPairCode != null) symbol(currencyPairCode!!) else null
        val api = APIAllSettleOrder(if (symbol != null) currencyPairCode else null)

        App.showFullProgress(context)

        // In offline mode no request is sent: completion is shown after 1000 ms, and the order
        // count and OrderCompleteEvent are skipped.
        if (API.isOffline) {
            Handler().postDelayed({
                App.dismissFullProgress()
                showCompletion()
            }, 1000)
        } else {

            // The progress overlay is dismissed on both outcomes. On success the order is counted,
            // the completion dialog is shown, and OrderCompleteEvent is posted for other
            // subscribers.
            api.invoke { _, _, errorMessage ->
                App.dismissFullProgress()
                if (errorMessage != null) {
                    App.showErrorMessage(context, errorMessage)
                } else {
                    App.countOrder()
                    showCompletion()
                    EventBus.getDefault().post(OrderCompleteEvent())
                }
            }
        }
    }

    private fun confirmOmitSwitchChange() {
        // Switch on labels the done button MSG_1002, the same label as the confirm-form button;
        // switch off labels it ConfirmOrder. A demo login appends DemoSuffix in both cases.
        if (confirmOmitSwitch!!.isChecked) {
            if (App.isDemoLogin()) {
                doneButton?.text = getLocalized("MSG_1002") + getLocalized("DemoSuffix")
            } else {
                doneButton?.text = getLocalized("MSG_1002")
            }
        } else {
            if (App.isDemoLogin()) {
                doneButton?.text = getLocalized("ConfirmOrder") + getLocalized("DemoSuffix")
            } else {
                doneButton?.text = getLocalized("ConfirmOrder")
            }
        }
    }


    private fun startAPI() {
        // Stopping first means a repeated onResume never leaves two polls running under different
        // ids.
        stopAPI()
        val api = APIGetPositionSummary()
        api.isPollingAPI = true
        api.interval = 1.0
        positionSummaryInvokeID = invokeAPI(api)
    }

    private fun stopAPI() {
        // Resetting the id to 0 stops results from the stopped poll from matching in
        // onReceiveResult.
        stopAPI(positionSummaryInvokeID)
        positionSummaryInvokeID = 0
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        rootView?.setBackgroundColor(Skin.basicBG)
        messageLabel?.setTextColor(Skin.basic)
        messageConfirmLabel?.setTextColor(Skin.basic)
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        // The pair changes only when the result carries ITEM. A missing item or the tag "All"
        // gives null; any other tag is parsed as an Int code. The total is recomputed in every
        // case.
        if (result?.containsKey(ArgumentKeys.ITEM) == true) {
            val item = result.getParcelable(ArgumentKeys.ITEM) as ListSelectorFragment.Item?
            this.currencyPairCode = if (item == null || item.tag == "All") {
                null
            } else {
                Integer.parseInt(item.tag) as? Int
            }
        }
        calculatePlTotal()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        if (api.invokeID == positionSummaryInvokeID) {
            // Each poll replaces the stored rows completely before the total is recomputed.
            getAPIGetPositionSummaryRows = (result.rows as? List<APIGetPositionSummary.Row>)!!
            calculatePlTotal()
        }
    }

    private fun calculatePlTotal() {
        // Example: rows (pair 1, 120.5) and (pair 2, -20.0) give 100.5 for a null or 0 code, -20.0
        // for code 2, and 0.0 for a code with no rows.
        var plTotal = 0.0
        getAPIGetPositionSummaryRows.forEach { row ->
            run {
                // A missing or zero code means all currency pairs are summed
                if (currencyPairCode == null || currencyPairCode == 0) {
                    plTotal += row.floatingPLBook
                } else if (currencyPairCode == row.currencyPairCode) {
                    plTotal += row.floatingPLBook

                }
            }
        }

        // The total is shown comma-formatted and then coloured from its value by setPLColor.
        plTotalText?.text = getComma(plTotal)
        plTotalText?.setPLColor(plTotal)
    }
}
