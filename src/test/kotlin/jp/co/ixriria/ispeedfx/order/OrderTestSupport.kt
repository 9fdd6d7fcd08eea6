package jp.co.ixriria.ispeedfx.order

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helpers of the order, inquiry and settlement tests. */
object OrderTestSupport {
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    inline fun <reified T : Fragment> FragmentActivity.find(): T? = all(supportFragmentManager).filterIsInstance<T>().firstOrNull { it.isAdded }

    /** Starts the app and logs in as the live customer, as a user does from the login dialog. */
    fun startLoggedIn(id: String = "live01"): MainActivity {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        Boot.waitUntil(10) { activity.find<LoginFragment>() != null }
        val lf = activity.find<LoginFragment>()!!
        lf.loginid_edit!!.setText(id); lf.password_edit!!.setText("pass01")
        lf.login_button!!.performClick()
        Boot.waitUntil(20) { App.loginStatus == LoginStatus.LIVE }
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

    /** The activity that the app started last (RelayActivity etc.), built and resumed. */
    fun <T : android.app.Activity> startedActivity(from: android.app.Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        return org.robolectric.Robolectric.buildActivity(cls, intent).setup().get()
    }
}
