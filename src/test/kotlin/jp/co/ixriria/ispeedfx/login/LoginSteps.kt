package jp.co.ixriria.ispeedfx.login

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.BootProcedure
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.Preferences
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the login tests: boot to the login dialog, fill it in, read dialogs. */
object LoginSteps {
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    fun loginFragment(activity: MainActivity): LoginFragment? =
        all(activity.supportFragmentManager).firstOrNull { it is LoginFragment && it.dialog?.isShowing == true } as LoginFragment?

    /** Boots, passes the notification promotion, and returns the login dialog the boot ends on. */
    fun bootToLogin(): Pair<MainActivity, LoginFragment> {
        // The boot's last step (the login dialog) runs once per process; each test is a new start.
        BootProcedure::class.java.getDeclaredField("completed").apply { isAccessible = true }.setBoolean(null, false)
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cancel)?.performClick()
        Boot.waitUntil { loginFragment(activity) != null }
        return activity to loginFragment(activity)!!
    }

    fun liveLogin(lf: LoginFragment, id: String, password: String = "pass01") {
        lf.loginid_edit!!.setText(id)
        lf.password_edit!!.setText(password)
        lf.login_button!!.performClick()
    }

    /** Taps the "Demo" half of the Live/Demo switch and lets the pager settle on the demo page. */
    fun toDemoPage(lf: LoginFragment) {
        val seg = lf.login_target!!
        val x = seg.width * 0.75f
        seg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seg.height / 2f, 0))
        // Robolectric draws no frames: run the pager's per-frame scroll step while time passes.
        Boot.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); lf.pager!!.computeScroll(); lf.arguments!!.getBoolean("demoMode") }
    }

    /** Boots and logs in live01, waiting for the after-login chain to end (the dialog closes). */
    fun loggedIn(id: String = "live01"): MainActivity {
        val (activity, lf) = bootToLogin()
        liveLogin(lf, id)
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE && loginFragment(activity) == null }
        return activity
    }

    /**
     * Like Boot.waitUntil, but the main looper's clock follows the wall clock, so the app's delayed
     * posts (polling every 100 ms, countdowns, API intervals) come due as on a device.
     */
    fun waitLive(seconds: Int = 30, condition: () -> Boolean) {
        var last = System.currentTimeMillis()
        Boot.waitUntil(seconds) {
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
            condition()
        }
    }

    /** Presses the positive button of the latest dialog (platform or appcompat). */
    fun pressPositive() {
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
    }

    /** The shown views under root whose own text is text. */
    fun viewsWithText(root: View, text: String): List<View> = when {
        !root.isShown -> emptyList()
        root is android.widget.TextView && root.text.toString() == text -> listOf(root)
        root is android.view.ViewGroup -> (0 until root.childCount).flatMap { viewsWithText(root.getChildAt(it), text) }
        else -> emptyList()
    }

    /** A finger tap on a list row: down, held past the row's 20 ms highlight, up. */
    fun tap(row: View) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        row.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the app run (main looper and its network threads) for a while. */
    fun runFor(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        waitLive(seconds + 5) { System.currentTimeMillis() >= end }
    }

    /** The texts of the latest shown dialog. */
    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { Boot.texts(it) } ?: emptyList()

    /** Clears the login globals that survive a test in the App companion. */
    fun reset() {
        App.loginAccount = null
        App.temporaryLoginAccount = null
        App.loginID = ""
        App.password = ""
        App.isLoginDialogShow = false
        App.showLoginStart = false
        App.preferences = Preferences()
    }
}
