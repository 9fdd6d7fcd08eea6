package jp.co.ixriria.ispeedfx.order

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers of the order, inquiry and settlement tests. */
object OrderTestSupport {
    inline fun <reified T : Fragment> FragmentActivity.find(): T? = Boot.fragments(this).filterIsInstance<T>().firstOrNull { it.isAdded }

    /** Starts the app and logs in as the live customer, as a user does from the login dialog. */
    fun startLoggedIn(id: String = "live01"): MainActivity {
        val activity = Boot.start()
        val lf = Boot.login(activity, id)
        Boot.waitUntil(20) { lf.dialog?.isShowing != true }
        return activity
    }

    /** The Trade tab at its page (0 speed, 1 streaming, 2 order), as the user gets there: the tab bar's button, the page's segment, then the pair picker (pair: its name, such as "EUR/USD"). */
    fun trade(a: MainActivity, page: Int, pair: String? = null): OrderFragment {
        Boot.tap(a.tabBar.tabButtons[jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_ORDER]!!)
        Boot.waitUntil { a.find<OrderFragment>()?.toolbar?.segmentedControl != null }
        val trade = a.find<OrderFragment>()!!
        Boot.tapSegment(trade.toolbar!!.segmentedControl!!, page)
        if (pair != null) {
            Boot.tap(trade.requireView().findViewById(R.id.target))
            Boot.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            Boot.tap(Boot.views<android.widget.ToggleButton>(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == pair })
        }
        return trade
    }

    /** The speed screen of the pair, as a tap on its row of the market tab's rate list opens it (the rows' default). */
    fun speed(a: MainActivity, pair: Int): jp.co.ixriria.ispeedfx.screens.ASSpeedScreen {
        Boot.tap(a.tabBar.tabButtons[jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_MARKET]!!)
        fun row() = a.find<jp.co.ixriria.ispeedfx.market.PriceDetailFragment>()?.view?.let { v -> Boot.views<jp.co.ixriria.ispeedfx.market.PriceListRow>(v).firstOrNull { it.currencyPairCode == pair } }
        Boot.waitUntil { row() != null }
        Boot.tap(row()!!)
        Boot.waitUntil { a.find<jp.co.ixriria.ispeedfx.screens.ASSpeedScreen>()?.view != null }
        return a.find<jp.co.ixriria.ispeedfx.screens.ASSpeedScreen>()!!
    }

    /** The History tab at its page (1 positions, 2 orders), as the user gets there: the tab bar's button, then the page's segment. */
    fun history(a: MainActivity, page: Int) {
        Boot.tap(a.tabBar.tabButtons[jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_INQUIRY]!!)
        Boot.waitUntil { a.find<jp.co.ixriria.ispeedfx.inquiry.InquiryFragment>()?.segmented != null }
        Boot.tapSegment(a.find<jp.co.ixriria.ispeedfx.inquiry.InquiryFragment>()!!.segmented!!, page)
    }

    /** The position list's rows, from the History tab, once it has fetched them (it asks again every few seconds while it shows). */
    fun positions(a: MainActivity): List<jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList.Row> {
        history(a, 1)
        Boot.waitUntil(clock = true) { a.find<jp.co.ixriria.ispeedfx.inquiry.PositionInquiryFragment>()?.isFetched == true }
        return positionRows(a)
    }
    fun positionRows(a: MainActivity) =
        a.find<jp.co.ixriria.ispeedfx.inquiry.PositionInquiryFragment>()?.rows.orEmpty().filterIsInstance<jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList.Row>()

    /** Opens a position as the streaming screen does (NewStreamingOrder → its API), at the current price of the side. */
    fun openPosition(pair: Int, side: jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode, quantity: Int) {
        val order = jp.co.ixriria.ispeedfx.order.model.NewStreamingOrder()
        order.currencyPairCode = pair; order.quantity = quantity; order.slippage = 100000.0
        order.buySellValue = side; order.rate1Value = 1.0
        var done = false
        order.createExecutionOrderAPI()!!.invoke { _, _, s -> check(s == null) { s!! }; done = true }
        Boot.waitUntil { done }
    }

    /** The texts of the dialog on top (none when no dialog shows). */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Boot.texts(it.window!!.decorView) } ?: emptyList()

    /** Places a limit order as the order screen's model does (NewLeaveOrder → its API). */
    fun placeLimit(pair: Int, side: jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode, quantity: Int, rate: Double) {
        val order = jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder()
        order.currencyPairCode = pair; order.quantity = quantity; order.buySell = side; order.rate = rate
        order.executionCondition = jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode.LIMIT
        order.expiration = jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode.GTC
        var done = false
        order.createExecutionOrderAPI()!!.invoke { _, _, s -> check(s == null) { s!! }; done = true }
        Boot.waitUntil { done }
    }

    /** Taps the list row at index, then the command of that text in the strip that opens under it. */
    fun tapRowCommand(root: View, index: Int, command: String) {
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListRow>(root).filter { it.findViewById<View>(R.id.row_view) != null }[index])
        Boot.waitUntil(5) { Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListCommandView>(root).isNotEmpty() }
        val strip = Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListCommandView>(root).first()
        Boot.tap(Boot.views<android.widget.Button>(strip).first { it.text == command })
    }

    /** Scrolls the ScrollView that holds view (as a finger does) until view's top is at its top; gives back view. */
    fun reveal(view: View): View {
        Boot.layOut(view)
        var p = view.parent
        while (p != null && p !is android.widget.ScrollView) p = p.parent
        val sv = p as? android.widget.ScrollView ?: return view
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val top = IntArray(2).also { sv.getLocationInWindow(it) }
        sv.scrollBy(0, at[1] - top[1])
        return view
    }

    /** A first circle meter (root) shows its guide over the screen, then its disclaimer: the user skips the one and agrees to the other. */
    fun passCircleIntro(root: View) {
        for (id in listOf(R.id.tutorial_skip_button, R.id.circle_meter_disclaimer_agree)) {
            Boot.waitUntil(10, clock = true) { root.findViewById<View>(id).isShown }
            Boot.tap(root.findViewById(id))
        }
    }

    /** Types text on the number pad that a tap on the input's value button opens: AC, its keys, OK. */
    fun type(input: jp.co.ixriria.ispeedfx.ng.numeric.NumericInput, text: String) {
        Boot.tap(input.valueButton!!)
        fun pad() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.takeIf { it.findViewWithTag<View>("AC") != null }
        Boot.waitUntil { pad() != null }
        val pad = pad()!!
        Boot.tap(pad.findViewWithTag("AC"))
        text.forEach { Boot.tap(pad.findViewWithTag(it.toString())) }
        Boot.tap(pad.findViewById(R.id.ok))
    }

    /** Taps the shown button of that text under root. */
    fun tapText(root: View, text: String) = Boot.tap(Boot.views<android.widget.Button>(root).first { it.text == text && it.isShown })

    /**
     * A finger's tap on segment i of a segmented control, through its window's root as Boot.tap does (a segment
     * is drawn, not a view of its own, so Boot.tap's middle of the view would not pick it).
     */
    /** Taps the positive (OK) button of the alert dialog on top. */
    fun tapOK() = when (val d = ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> Boot.tap(d.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        else -> Boot.tap((d as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE))
    }

    /** The activity that the app started last (RelayActivity etc.), built and resumed. */
    fun <T : android.app.Activity> startedActivity(from: android.app.Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == cls.name) { "started: $intent" }
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().also { started += it }.get()
    }
    private val started = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Hands the finished activity's result back to the one that started it, as Android does. */
    fun returnResult(from: android.app.Activity, finished: android.app.Activity) {
        val s = shadowOf(finished)
        shadowOf(from).receiveResult(finished.intent, s.resultCode, s.resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Logs out as the menu does, ends the activities the tests started, then the main one; empties the customer's book. */
    fun close() {
        if (App.isLogin()) { var out = false; App.instance.logout { out = true }; runCatching { Boot.waitUntil(10) { out } } }
        started.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        started.clear()
        Boot.close()
        App.loginAccount = null; App.temporaryLoginAccount = null; App.loginID = ""; App.password = ""
        App.isLoginDialogShow = false; App.isOrderLocked = true; App.orderParams.clear(); App.showLoginStart = false; App.preferences = jp.co.ixriria.ispeedfx.ng.Preferences()
        jp.co.ixriria.ispeedfx.ng.ViewState.circleMeterTutorialChecked = false; jp.co.ixriria.ispeedfx.ng.ViewState.circleMeterDisclaimerChecked = false
        stubs.Sessions.CUSTOMERS["live01"]?.data?.clear()
    }
}
