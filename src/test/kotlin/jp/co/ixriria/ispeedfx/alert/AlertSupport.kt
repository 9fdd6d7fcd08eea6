package jp.co.ixriria.ispeedfx.alert

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Test steps shared by the alert/push tests: boot, the alert promotion, login, relay screens. */
object AlertSupport {
    private val opened = mutableListOf<ActivityController<out Activity>>()

    inline fun <reified T : Fragment> find(a: FragmentActivity): T? = Boot.fragments(a).filterIsInstance<T>().firstOrNull()

    /** Boots; answers the boot's alert promotion (OK + "Use" turns notifications on, else Cancel); logs in as [user], or closes the login dialog. */
    fun start(useAlerts: Boolean = true, user: String? = "live01"): MainActivity {
        val activity = Boot.start()
        user?.let { stubs.Alerts.reset(stubs.Sessions.CUSTOMERS[it]!!) }
        Boot.waitUntil { App.isBootComplete }
        Boot.waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.cancel) != null }
        if (useAlerts) {
            Boot.tap(ShadowDialog.getLatestDialog().findViewById(R.id.ok))
            Boot.waitUntil { find<jp.co.ixriria.ispeedfx.dialogs.AlertDisclaimerDialog>(activity)?.dialog?.isShowing == true }
            Boot.tap((find<jp.co.ixriria.ispeedfx.dialogs.AlertDisclaimerDialog>(activity)!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        } else {
            Boot.tap(ShadowDialog.getLatestDialog().findViewById(R.id.cancel))
        }
        if (user != null) Boot.login(activity, user)
        else Boot.loginDialog(activity).let { Boot.tap(it.cancel_button!!); Boot.waitUntil { !it.isAdded } }   // not logging in: the user closes the dialog
        return activity
    }

    /** The side menu, opened as a user does: a tap on the tab bar's menu button. */
    fun menu(main: MainActivity): jp.co.ixriria.ispeedfx.MenuView {
        Boot.tap(main.tabBar.tabButtons[jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_MENU]!!)
        waitFor { main.menu.visibility == View.VISIBLE }
        return main.menu
    }

    /** Runs the activity that [from] started last (as Android would: [from] stops underneath), e.g. the RelayActivity of a command. */
    fun next(from: Activity): FragmentActivity {
        opened.lastOrNull { it.get() === from }?.pause()?.stop()
        return launch(shadowOf(from).nextStartedActivity ?: error("no activity started")) as FragmentActivity
    }

    /** Starts [intent]'s activity as Android would (a notification tap, a launch from another activity). */
    fun launch(intent: Intent): Activity {
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val c = Robolectric.buildActivity(cls, intent).setup()
        opened.add(c)
        return c.get()
    }

    /** Boot.waitUntil, with the looper's clock moving on too (frames and the code's short delays come due). */
    fun waitFor(seconds: Int = 30, condition: () -> Boolean) =
        Boot.waitUntil(seconds) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); condition() }

    /** Lets [activity]'s window draw frames as the clock moves on (a pager's smooth scroll moves in its frames) until [view] lies in the screen. */
    fun scrolledIn(activity: Activity, view: () -> View?) {
        val canvas = android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920, android.graphics.Bitmap.Config.ARGB_8888))
        val shown = android.graphics.Rect()
        waitFor { Boot.layOut(activity.window.decorView).draw(canvas); view()?.let { it.getGlobalVisibleRect(shown) && shown.left >= 0 && shown.right <= 1080 } == true }
    }

    /** Lets [seconds] of the app's clock pass on the main looper (the code's postDelayed steps). */
    fun later(seconds: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds))

    /** The top activity has finished: Android destroys it and brings back the one below (onRestart, onStart). */
    fun back(): Activity? {
        val top = opened.removeAt(opened.size - 1)
        check(top.get().isFinishing) { "${top.get()} is not finishing" }
        top.pause().stop().destroy()
        return opened.lastOrNull()?.restart()?.resume()?.get()
    }

    /** Taps the right toolbar button [i] of an NGFragment's screen. */
    fun tapRight(f: jp.co.ixriria.ispeedfx.ng.NGFragment, i: Int = 0) = Boot.tap(f.toolbar!!.rightButtons[i]!!)

    /** A tap on segment [i] of a segmented control. */
    fun close() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        Boot.close()
        App.preferences.notification = false
    }
}
