package jp.co.ixriria.ispeedfx.login

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.Preferences
import org.robolectric.shadows.ShadowDialog

/** Steps shared by the login tests: boot to the login dialog, fill it in, read dialogs. */
object LoginSteps {
    fun loginFragment(activity: MainActivity): LoginFragment? =
        Boot.fragments(activity).firstOrNull { it is LoginFragment && it.dialog?.isShowing == true } as LoginFragment?

    /** Boots, passes the notification promotion, and returns the login dialog the boot ends on. */
    fun bootToLogin(): Pair<MainActivity, LoginFragment> = Boot.start().let { it to Boot.loginDialog(it) }

    /** Taps the Live/Demo switch (its middle lies just inside the "Demo" half) and lets the pager settle on the demo page. */
    fun toDemoPage(lf: LoginFragment) {
        Boot.tap(lf.login_target!!)
        // Robolectric draws no frames: run the pager's per-frame scroll step while time passes.
        Boot.waitUntil(clock = true) { lf.pager!!.computeScroll(); lf.arguments!!.getBoolean("demoMode") }
    }

    /** Boots and logs in live01, waiting for the after-login chain to end (the dialog closes). */
    fun loggedIn(id: String = "live01"): MainActivity {
        val activity = Boot.start()
        Boot.login(activity, id)
        Boot.waitUntil { loginFragment(activity) == null }
        return activity
    }

    /** Presses the positive button of the latest dialog (platform or appcompat). */
    fun pressPositive() {
        Boot.tap(ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1))
    }

    /** The shown views under root whose own text is text. */
    fun viewsWithText(root: View, text: String): List<View> =
        Boot.views<android.widget.TextView>(root).filter { it.isShown && it.text.toString() == text }

    /** Lets the app run (main looper and its network threads) for a while. */
    fun runFor(seconds: Int) {
        val end = System.currentTimeMillis() + seconds * 1000L
        Boot.waitUntil(seconds + 5, clock = true) { System.currentTimeMillis() >= end }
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
