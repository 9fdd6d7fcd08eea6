/*
 * Hosts the order screen: a fixed header with symbol, period and bid/ask selectors plus price
 * labels, over a child-fragment area filled according to a three-segment toolbar selector. Segment
 * 0 shows a speed or circle-meter screen, 1 a new-order or streaming screen, and 2 the other order
 * types. Open requests arrive by name through openView, which applies any view parameter to the
 * shared ASSpeedModel and then calls onChangeIndex to swap the child fragment, set orientation and
 * persist the chosen view name in ViewState. Dialog results and the bid/ask toggle write the
 * model, save it, redraw the header and broadcast a TargetEvent on EventBus.
 */
package jp.co.ixriria.ispeedfx.order

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.AccountInfoEvent
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.dialogs.PeriodSelectDialog
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLinearLayoutParam
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.price_label.SimplePriceLabel
import jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.ASSpeedScreen
import jp.co.ixriria.ispeedfx.screens.CircleScreen

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OrderFragment : NGFragment() {
    /**
     * Container of every header widget bound in onViewCreated; onChangeIndex sets its layout
     * height to 0 for segment 0 and 30dp for the others.
     */
    var header: ViewGroup? = null
    var contentView: View? = null

    var targetButton: Button? = null
    var periodButton: Button? = null
    var bidAskButton: Button? = null
    var bidLabel: SimplePriceLabel? = null
    var askLabel: SimplePriceLabel? = null
    var ohlcView: LinearLayout? = null
    var dateLabel: TextView? = null
    var openTitleLabel: TextView? = null
    var openLabel: TextView? = null
    var highTitleLabel: TextView? = null
    var highLabel: TextView? = null
    var lowTitleLabel: TextView? = null
    var lowLabel: TextView? = null
    var closeTitleLabel: TextView? = null
    var closeLabel: TextView? = null
    var landscapeConfigButton: ImageButton? = null
    var landscapeOrderButton: Button? = null
    var bidAskArea: ViewGroup? = null
    var orderPowerArea: ViewGroup? = null
    var orderPowerTitleLabel: TextView? = null
    var orderPowerUnitLabel: TextView? = null
    var orderPowerLabel: TextView? = null

    /**
     * Child fragment last placed in R.id.content, to which toolbar button lists and taps are
     * forwarded; null until the first successful onChangeIndex.
     */
    var currentFragment: NGFragment? = null
    /**
     * Local copy of the bid/ask choice, toggled by switchBidAsk and resynced from the model at the
     * end of updateTarget.
     */
    var bidAsk: BidAsk = BidAsk.BID

    /**
     * Shared with other screens through App.asSpeedModel, so it is assigned in onCreate before any
     * view code reads it.
     */
    lateinit var model: ASSpeedModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The first fragment creates the activity-scoped model and publishes it in App; later
        // instances reuse the App copy even if a different activity hosts them.
        if (App.asSpeedModel == null) {
            model = ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java)
            App.asSpeedModel = model
        } else {
            model = App.asSpeedModel!!
        }
    }

    override val layoutID: Int
        get() {
            return R.layout.fragment_order
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        header = view.findViewById(R.id.header)
        contentView = view.findViewById(R.id.content)
        targetButton  = header?.findViewById(R.id.target)
        periodButton  = header?.findViewById(R.id.fragment_order_period)
        bidAskButton  = header?.findViewById(R.id.fragment_order_bid_ask)
        ohlcView = header?.findViewById(R.id.ohlc)
        bidLabel = header?.findViewById(R.id.bid)
        askLabel = header?.findViewById(R.id.ask)
        dateLabel = header?.findViewById(R.id.date)
        openTitleLabel = ohlcView?.findViewById(R.id.open_title)
        openLabel = ohlcView?.findViewById(R.id.open)
        highTitleLabel = ohlcView?.findViewById(R.id.high_title)
        highLabel = ohlcView?.findViewById(R.id.high)
        lowTitleLabel = ohlcView?.findViewById(R.id.low_title)
        lowLabel = ohlcView?.findViewById(R.id.low)
        closeTitleLabel = ohlcView?.findViewById(R.id.close_title)
        closeLabel = ohlcView?.findViewById(R.id.close)
        landscapeConfigButton = header?.findViewById(R.id.landscape_config)
        landscapeOrderButton = header?.findViewById(R.id.landscape_order)

        bidAskArea = header?.findViewById(R.id.bid_ask_area)

        orderPowerArea = header?.findViewById(R.id.order_power_area)
        orderPowerTitleLabel = header?.findViewById(R.id.order_power_title)
        orderPowerUnitLabel = header?.findViewById(R.id.order_power_unit)
        orderPowerLabel = header?.findViewById(R.id.order_power)

        // The dialog tags used here must match the tag checks in onDialogResult, which is where
        // the selected symbol or period comes back.
        targetButton?.setOnClickListener {
            val dialog = SymbolSelectDialog.newInstance(model.currencyPairCode)
            dialog.show(childFragmentManager, "SymbolSelectDialog")
        }

        periodButton?.setOnClickListener {
            val dialog = PeriodSelectDialog.newInstance(model.period)
            dialog.show(childFragmentManager, "PeriodSelectDialog")
        }

        bidAskButton?.setOnClickListener {
            switchBidAsk()
        }

        // A view name popped from App wins over the saved ViewState.order; if both are empty the
        // speed view is opened.
        val view = ViewState.order
        val poppedView = App.popViewName()
        val view2 = if (poppedView.isNotEmpty()) poppedView else view
        openView(if (view2.isEmpty()) NGFXViews.asSpeed else view2)
        // Runs after openView, so segments 1 and 2 end up disabled while logged out whichever
        // segment was just opened.
        updateSegmented()
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        orderPowerTitleLabel?.setTextColor(Skin.basic)
        orderPowerUnitLabel?.setTextColor(Skin.basic)
        orderPowerLabel?.setTextColor(Skin.basic)
    }

    override fun onStart() {
        super.onStart()
        updateTarget()

        // In landscape the toolbar is hidden so the content, such as the circle meter forced to
        // landscape in onChangeIndex, gets the full height.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
        }
    }

    /**
     * Returns false only when the name is unknown and the user is logged in; while logged out
     * every name, known or not, opens segment 0 and returns true.
     */
    private fun openView(viewName: String) : Boolean {
        // Maps view names to segment indexes: speed and circle meter to 0, new order and new
        // streaming to 1, streaming and the LO, IFD, OCO and IFO orders to 2.
        val index = when (viewName) {
            NGFXViews.asSpeed -> 0
            NGFXViews.circleMeter -> 0
            NGFXViews.newOrder -> 1
            NGFXViews.asStreaming -> 2
            NGFXViews.newStreaming -> 1
            NGFXViews.newLO -> 2
            NGFXViews.newIFD -> 2
            NGFXViews.newOCO -> 2
            NGFXViews.newIFO -> 2
            else -> null
        }

        // without login the first segment is always used
        val isLoggedIn = App.isLogin()
        val targetIndex = if (isLoggedIn) index else 0
        if (targetIndex != null) {
            val param = App.viewParameter
            val value: Int?

            var period: Period? = null
            // Shadows the bidAsk field; the field is only resynced later when updateTarget runs
            // after the fragment commit.
            var bidAsk: BidAsk? = null

            // App.viewParameter may be a bare currency pair code or an array: [code], [code,
            // BidAsk] or [code, Period, BidAsk]. Elements of the wrong type are skipped, and
            // arrays of any other size are ignored.
            if (param is Int) {
                value = param.toInt()
                model.currencyPairCode = value
            } else if (param is Array<*>) { // Int, Period, BidAsk

                if (param.size == 1) {
                    value = param.getOrNull(0)?.let {
                        if (it is Int) {
                            it
                        } else {
                            null
                        }
                    }
                    if (value != null) {
                        model.currencyPairCode = value!!.toInt()
                    }
                } else if (param.size == 2) {
                    value = param.getOrNull(0)?.let {
                        if (it is Int) {
                            it
                        } else {
                            null
                        }
                    }
                    if (value != null) {
                        model.currencyPairCode = value!!.toInt()
                    }

                    bidAsk = param.getOrNull(1)?.let {
                        if (it is BidAsk) {
                            it
                        } else {
                            null
                        }
                    }
                    if (bidAsk != null) {
                        model.bidAsk = bidAsk
                    }
                } else if (param.size == 3) {
                    value = param.getOrNull(0)?.let {
                        if (it is Int) {
                            it
                        } else {
                            null
                        }
                    }
                    if (value != null) {
                        model.currencyPairCode = value!!.toInt()
                    }

                    period = param.getOrNull(1)?.let {
                        if (it is Period) {
                            it
                        } else {
                            null
                        }
                    }
                    if (period != null) {
                        model.period = period
                    }

                    bidAsk = param.getOrNull(2)?.let {
                        if (it is BidAsk) {
                            it
                        } else {
                            null
                        }
                    }
                    if (bidAsk != null) {
                        model.bidAsk = bidAsk
                    }
                }

            }

            // animated is passed as false and save as true, so the opened view name is written to
            // ViewState when onChangeIndex resolves one.
            onChangeIndex(targetIndex, false, true, viewName)
            return true
        }

        return false
    }

    override fun onLogin() {
        super.onLogin()
        updateSegmented()
    }

    override fun onLogout() {
        super.onLogout()
        updateSegmented()
    }

    override fun refreshToolBar() {
        super.refreshToolBar()
        updateSegmented()
    }

    /**
     * Disables segments 1 and 2 while logged out; it is called again on login, logout and every
     * toolbar refresh so the state follows the session.
     */
    private fun updateSegmented() {
        if (App.isLogin()) {
            this.toolbar?.segmentedControl?.disabledIndexes = mutableSetOf()
        } else {
            this.toolbar?.segmentedControl?.disabledIndexes = mutableSetOf(1, 2)
        }
    }

    override fun titleType(): TitleType {
        return TitleType.SELECTOR
    }

    /**
     * The order of these labels defines the segment indexes 0, 1 and 2 used in openView and
     * onChangeIndex.
     */
    override fun selectorItems(): List<String>? {
        return listOf(
            getLocalized("OrderModeSpeed"),
            getLocalized("OrderModeStreaming"),
            getLocalized("OrderModeOrder")
        )
    }

    /**
     * Toolbar buttons come from the current child fragment, so they change after each fragment
     * swap, when runOnCommit calls refreshToolBar.
     */
    override fun leftBarButtons(): List<BarButtonDefinition>? {
        return currentFragment?.leftBarButtons()
    }

    override fun rightBarButtons(): List<BarButtonDefinition>?  {
        return currentFragment?.rightBarButtons()
    }

    /**
     * Calls onChangeIndex without an index, so it reads the selected index from titleSelectorIndex
     * and saves the resulting view name.
     */
    override fun onChangeSegment(toolbar: NGToolbar, index: Int?) {
        App.log(index.toString())
        onChangeIndex()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)
        if (tag == "SymbolSelectDialog") {

            result ?: return

            // A changed symbol discards the saved order form before the new code is stored;
            // choosing the same symbol again keeps it.
            val currencyPairCode = result.getInt("result")
            if (currencyPairCode != model.currencyPairCode) {
                // purge
                App.orderParams.remove("")
                App.savedOrderForm = App.Companion.OrderForm()
            }
            model.currencyPairCode = currencyPairCode
            model.saveTarget()
            updateTarget()
            val event = TargetEvent()
            event.currencyPairCode = model.currencyPairCode
            // Only currencyPairCode is set on the event, so subscribers can tell which part of the
            // target changed by the non-null field.
            EventBus.getDefault().post(event)
        } else if (tag == "PeriodSelectDialog") {

            result ?: return

            // If Period.init returns null for the result, the model keeps its old period, but the
            // target is still saved and an event carrying the current period is posted.
            Period.init(result.getInt("result"))?.also {
                model.period = it
            }
            model.saveTarget()
            updateTarget()
            val event = TargetEvent()
            event.period = model.period
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Toggles the choice, stores it in the model, persists it and posts a TargetEvent that carries
     * only bidAsk.
     */
    fun switchBidAsk() {
        bidAsk = bidAsk.switch()
        model.bidAsk = bidAsk
        bidAskButton?.text = "${bidAsk.labelString}"
        model.saveTarget()
        updateTarget()
        val event = TargetEvent()
        event.bidAsk = model.bidAsk
        EventBus.getDefault().post(event)
    }

    fun onChangeIndex(setIndex: Int? = null,
                      animated: Boolean = true, save: Boolean = true, asSpeedViewName: String = "") {
        // An explicit index is also stored as the selector index; without one the current selector
        // index is used, and if that is null nothing happens.
        val index = setIndex ?: this.titleSelectorIndex ?: return
        var fragment: NGFragment? = null
        val bundle = Bundle()
        setIndex?.also {
            titleSelectorIndex = it
        }
        // Header height and order power mode stay 0 and false for segment 0; ov stays empty for an
        // index outside 0 to 2, which skips saving.
        var height = 0
        var isOrderPowerMode = false
        var ov = ""
        if (index == 0) {
            // Segment 0 picks its screen from the passed name or, when that is empty, the saved
            // ViewState.order; only the circle meter locks the activity to landscape.
            val viewName = asSpeedViewName.ifEmpty { ViewState.order }
            fragment = if (viewName == NGFXViews.circleMeter) {
                ov = NGFXViews.circleMeter
                CircleScreen()
            } else {
                ov = NGFXViews.asSpeed
                ASSpeedScreen()
            }
            bidLabel?.useAutoIndicator = false
            askLabel?.useAutoIndicator = false
            requireActivity().requestedOrientation = if (viewName == NGFXViews.circleMeter) {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        } else if (index == 1) { // NEW ORDER
            // On builds other than the hk flavor, segment 1 shows OtherOrderFragment with the
            // order power area instead of bid/ask; the hk flavor shows StreamingFragment with
            // bid/ask.
            if (BuildConfig.FLAVOR != "hk") {
                isOrderPowerMode = true
                fragment = OtherOrderFragment()
                height = dpToPx(30)
                bidLabel?.useAutoIndicator = true
                askLabel?.useAutoIndicator = true
            } else {
                bidLabel?.useAutoIndicator = false
                askLabel?.useAutoIndicator = false
                fragment = StreamingFragment()
                height = dpToPx(30)
            }
            // Both variants receive a NewStreamingOrder seeded with the current currency pair code
            // under ArgumentKeys.ORDER.
            val order = NewStreamingOrder()
            order.currencyPairCode = model.currencyPairCode
            bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())
            ov = NGFXViews.newStreaming
            // Direct call that refreshes the order power label, which only happens when the
            // toolbar's selected segment is 1.
            onEvent(AccountInfoEvent())
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else if (index == 2) {
            fragment = OtherOrderFragment()
            height = dpToPx(30)
            bidLabel?.useAutoIndicator = false
            askLabel?.useAutoIndicator = false
            // An LO, IFD, OCO or IFO view name already saved is kept so the order type survives;
            // any other saved name becomes asStreaming. For example, a saved newIFD stays newIFD.
            ov = when (ViewState.order) {
                NGFXViews.newLO,NGFXViews.newIFD,NGFXViews.newOCO,NGFXViews.newIFO -> ViewState.order
                else -> NGFXViews.asStreaming
            }
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (save && ov.isNotEmpty()) {
            // Saving needs a context, so a fragment without one skips persisting the view name.
            context?.also {
                ViewState.order = ov
                ViewState.save(it)
            }
        }
        if (isOrderPowerMode) {
            // INVISIBLE instead of GONE keeps both areas reserving their layout space, so the
            // header layout does not shift between modes.
            bidAskArea?.visibility = View.INVISIBLE
            orderPowerArea?.visibility = View.VISIBLE
        } else {
            bidAskArea?.visibility = View.VISIBLE
            orderPowerArea?.visibility = View.INVISIBLE
        }
        fragment?.also {
            // Every child fragment gets the currency pair code in its arguments, alongside any
            // order bundle built above.
            bundle.putInt(ArgumentKeys.CURRENCY_PAIR_CODE, model.currencyPairCode)
            it.arguments = bundle

            val transaction = childFragmentManager.beginTransaction()
            transaction.replace(R.id.content, it, "current")
            transaction.commit()
            currentFragment = it

            // The toolbar and header are refreshed only once the replacement is committed, so
            // leftBarButtons and rightBarButtons read the new currentFragment.
            transaction.runOnCommit {
                refreshToolBar()
                updateTarget()
            }

            header?.getLinearLayoutParam()?.also {
                it.height = height
            }
        }
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        currentFragment?.onTapLeftBarButton(toolbar, index)
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        currentFragment?.onTapRightBarButton(toolbar, index)
    }

    /**
     * Clears the symbol text first and returns early for an unknown code, leaving the symbol
     * button blank and the period and bid/ask buttons as they were.
     */
    private fun updateTarget() {
        targetButton?.text = ""
        val symbol = symbol(model.currencyPairCode) ?: return

        // Price labels take the symbol's decimal digits so bid and ask are formatted to that
        // symbol's precision.
        bidLabel?.decimalDigits = symbol.decimalDigits
        askLabel?.decimalDigits = symbol.decimalDigits

        targetButton?.text = "${symbol.name} ▼"

        periodButton?.text = ""
        val period = model.period
        periodButton?.text = "${period.labelString} ▼"

        bidAskButton?.text = ""
        val bidAsk = model.bidAsk
        bidAskButton?.text = "${bidAsk.labelString}"
        this.bidAsk = bidAsk
    }

    /**
     * Sets the bid and ask shown in the header.
     */
    fun setRate(bid: Double, ask: Double) {
        bidLabel?.setPrice(bid)
        askLabel?.setPrice(ask)
    }


    /**
     * Only the fields that changed are non-null, as set in onDialogResult and switchBidAsk.
     */
    class TargetEvent(): BaseEvent(NGEventType.ORDER_TARGET) {
        var currencyPairCode: Int? = null
        var period: Period? = null
        var bidAsk: BidAsk? = null
    }

    /**
     * Runs on the main thread because openView swaps fragments and changes orientation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OpenEvent) {
        // The event is marked done only when a segment was opened, so an unhandled name leaves it
        // open.
        val done = openView(ev.viewName)
        if (done) {
            ev.done()
        }
    }

    /**
     * With no thread mode, EventBus delivers this on the posting thread.
     */
    @Subscribe
    fun onEvent(ev: AccountInfoEvent) {
        // Updates only while segment 1 is selected; without margin info it shows the placeholder
        // illegalValueString.
        toolbar?.segmentedControl?.selectedIndex?.also {
            if (it == 1) {
                orderPowerLabel?.text = App.accountMarginInfo?.orderPower?.getComma() ?: illegalValueString
            }
        }
    }
}
