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
        Boot.views<android.widget.Button>(strip).first { it.text == command }.performClick()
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
        stubs.Sessions.CUSTOMERS["live01"]?.data?.clear()
    }
}
