/*
 * Tests the two-factor setting screen, reached from a logged-in menu through Preferences and the
 * two-factor row to a RelayActivity that hosts TFAFragment. openTFASetting applies a setting block
 * to the stub customer live01 before the screen loads, so the screen's fetch sees it. Every
 * activity built by hand is kept in opened. @After destroys them newest first and then resets
 * live01's two-factor fields, because CUSTOMERS outlives a test.
 */
package jp.co.ixriria.ispeedfx.login

import android.view.View
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.RSAKeyPair
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import jp.co.ixriria.ispeedfx.preferences.TFAFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Sessions

@RunWith(RobolectricTestRunner::class)
class TFASettingTest {
    private val opened = mutableListOf<ActivityController<*>>()
    @After fun close() {
        // Reversed, so the relay started from Preferences is destroyed before Preferences, and
        // Preferences before nothing else built here.
        opened.reversed().forEach { it.pause().stop().destroy() }
        Boot.close(); LoginSteps.reset()
        // The null-safe apply does nothing when live01 is missing.
        Sessions.CUSTOMERS["live01"]?.apply { tfa = false; autoAuth = false; deviceName = "" }
    }

    /**
     * Finds the first shown text equal to title and climbs to its NGListRow, since rows take taps.
     * It throws if no such text is shown.
     */
    private fun row(root: View, title: String): NGListRow {
        var v: View = LoginSteps.viewsWithText(root, title).first()
        while (v !is NGListRow) v = v.parent as View
        return v
    }

    /** Logged in: menu, Preferences, the two-factor row; returns the setting screen. */
    private fun openTFASetting(setting: Sessions.Customer.() -> Unit): TFAFragment {
        val activity = LoginSteps.loggedIn()
        // The block runs after loggedIn, so the login itself uses live01's reset settings, and the
        // changes reach only the screen's later requests.
        Sessions.CUSTOMERS["live01"]!!.setting()
        Boot.tap(activity.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
        Boot.waitUntil(clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.menu.preferences_button!!)
        // Robolectric records but does not start the intent the menu sent, so Preferences is built
        // from it by hand.
        val p = Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().also { opened += it }.get()
        val title = getLocalized("TFASettingDisplayTitle1")
        Boot.waitUntil(clock = true) { LoginSteps.viewsWithText(p.window.decorView, title).isNotEmpty() }
        Boot.tap(row(p.window.decorView, title))
        // The two-factor row likewise starts RelayActivity from Preferences, and that activity is
        // built from the recorded intent.
        val r = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(p).nextStartedActivityForResult.intent).setup().also { opened += it }.get()
        Boot.waitUntil(clock = true) { r.supportFragmentManager.fragments.any { it is TFAFragment } }
        return r.supportFragmentManager.fragments.first { it is TFAFragment } as TFAFragment
    }

    /** Job: the two-factor setting screen shows the method and linked device the server holds (APIGetTFASetting). */
    @Test fun settingScreenShowsTheServersSetting() {
        val f = openTFASetting { tfa = true; autoAuth = true; deviceName = "Pixel" }
        // Both texts arrive with the server's answer, so the wait polls them together rather than
        // asserting once.
        Boot.waitUntil(clock = true) { f.TFASettingNameButton?.text?.toString() == "Biometric authentication" && f.deviceNameText?.text?.toString() == "Pixel" }
    }

    /** No linked device reads "Not registered". */
    @Test fun noLinkedDeviceReadsNotRegistered() {
        val f = openTFASetting { tfa = true }
        // With autoAuth and deviceName left as reset, the method reads SMS and the device reads
        // Not registered.
        Boot.waitUntil(clock = true) { f.TFASettingNameButton?.text?.toString() == "SMS" && f.deviceNameText?.text?.toString() == "Not registered" }
    }

    /** Choosing SMS instead of biometrics, confirmed, changes the server's method (APIUpdTFASetting) and the screen. */
    @Test fun switchingFromBiometricsToSms() {
        // This device linked for biometrics earlier: its key pair is stored.
        val f = openTFASetting { tfa = true; autoAuth = true; deviceName = "Pixel"; RSAKeyPair().createKeyPair() }
        // The key pair made in the block runs inside setting, before the screen opens.
        Boot.waitUntil(clock = true) { f.TFASettingNameButton?.text?.toString() == "Biometric authentication" }
        // Tapping the method button shows the choices as rows under the fragment's view.
        Boot.tap(f.TFASettingNameButton!!)
        Boot.waitUntil(clock = true) { LoginSteps.viewsWithText(f.requireView(), "SMS").isNotEmpty() }
        Boot.tap(row(f.requireView(), "SMS"))
        // The change needs a confirmation, and the method changes only after the positive button.
        Boot.waitUntil(clock = true) { "Change the authentication method to SMS?" in LoginSteps.dialogTexts() }
        LoginSteps.pressPositive()
        Boot.waitUntil(clock = true) { f.TFASettingNameButton?.text?.toString() == "SMS" }
        // The stub server's own record is checked, not just the label.
        assertFalse(Sessions.CUSTOMERS["live01"]!!.autoAuth)
    }
}
