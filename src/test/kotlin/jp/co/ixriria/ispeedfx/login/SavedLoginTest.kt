/*
 * Checks that accounts saved from the Preferences screens fill the login dialog on the next start.
 * openAccountSetting cancels the boot's login dialog, opens the Menu tab, and taps Preferences.
 * Robolectric only records the intent, so the helper builds PreferencesActivity from it and taps
 * the row with the given title. restart then destroys that activity, closes the boot and boots
 * again. The prefs controller is shared by the helper, restart and @After, so whichever of them
 * runs last destroys it.
 */
package jp.co.ixriria.ispeedfx.login

import android.view.View
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.login.LoginSteps.bootToLogin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.preferences.LiveLoginSettingFragment
import jp.co.ixriria.ispeedfx.preferences.DemoLoginSettingFragment
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SavedLoginTest {
    private var prefs: ActivityController<PreferencesActivity>? = null
    /**
     * When restart has already destroyed prefs and set it to null, the null-safe chain skips it
     * here.
     */
    @After fun close() { prefs?.pause()?.stop()?.destroy(); Boot.close(); LoginSteps.reset() }

    /** From the boot: close the login dialog, open Preferences from the menu and tap the row titled title. */
    private fun openAccountSetting(title: String): FragmentActivity {
        val (activity, lf) = bootToLogin()
        Boot.tap(lf.cancel_button!!)
        // The menu tab is picked by a descendant text containing "Menu", not by its tag.
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton>(activity.tabBar).first { "Menu" in Boot.texts(it) })
        // Waits up to 5 s while the clock advances, for the menu to become visible.
        Boot.waitUntil(5, clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.menu.preferences_button!!)
        // The menu started Preferences with startActivityForResult, and shadowOf reads that intent
        // back, so the next line can build the activity.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val p = Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().also { prefs = it }.get()
        // The row title may appear only after the list loads, so the wait polls for a shown
        // TextView whose text equals it exactly.
        Boot.waitUntil(clock = true) { LoginSteps.viewsWithText(p.window.decorView, title).isNotEmpty() }
        var row: View = LoginSteps.viewsWithText(p.window.decorView, title).first()
        // Climbs from the label to the enclosing NGListRow, because the row takes the tap. A
        // parent that is not a View before a row is reached throws ClassCastException.
        while (row !is NGListRow) row = row.parent as View
        Boot.tap(row)
        return p
    }

    /** The next start: the activity again, the boot's login dialog with what was saved. */
    private fun restart() = run { prefs?.pause()?.stop()?.destroy(); prefs = null; Boot.close(); bootToLogin().second }

    /** Job: the live login setting saves the login ID; the next start's login dialog is filled with it. */
    @Test fun savedLiveLoginIdFillsTheNextStart() {
        val p = openAccountSetting(getLocalized("PreferencesLiveAccount"))
        Boot.waitUntil(clock = true) { p.supportFragmentManager.fragments.any { it is LiveLoginSettingFragment } }
        val f = p.supportFragmentManager.fragments.first { it is LiveLoginSettingFragment } as LiveLoginSettingFragment
        // The live setting hides the password field, so only the ID can be kept.
        assertFalse(f.password_edit!!.isShown)
        f.loginid_edit!!.setText("live01")
        // Tapping the switch turns on saving the ID, and tapping Save writes it.
        Boot.tap(f.loginid_save_switch!!)
        Boot.tap(f.save_button!!)
        val lf = restart()
        assertEquals("live01", lf.loginid_edit!!.text.toString())
        assertTrue(lf.loginid_save_switch!!.isChecked)
        // No password is restored for live, even though the ID is.
        assertEquals("", lf.password_edit!!.text.toString())
    }

    /** The demo setting keeps the password too, and the next start fills both demo fields. */
    @Test fun demoSettingSavesThePasswordToo() {
        val p = openAccountSetting(getLocalized("PreferencesDemoAccount"))
        Boot.waitUntil(clock = true) { p.supportFragmentManager.fragments.any { it is DemoLoginSettingFragment } }
        val f = p.supportFragmentManager.fragments.first { it is DemoLoginSettingFragment } as DemoLoginSettingFragment
        assertTrue(f.password_edit!!.transformationMethod is android.text.method.PasswordTransformationMethod)   // not in clear
        // Both the labels and their order are checked, so a missing or reordered switch fails.
        assertEquals(listOf("Save login ID", "Save password", "Save"), Boot.texts(f.requireView()).filter { it.startsWith("Save") })
        f.loginid_edit!!.setText("demo01"); Boot.tap(f.loginid_save_switch!!)
        f.password_edit!!.setText("pass01"); Boot.tap(f.password_save_switch!!)
        Boot.tap(f.save_button!!)
        // The password is in App.preferences as soon as Save is tapped, before any restart.
        assertEquals("pass01", App.preferences.demoAccount.password)
        val lf = restart()
        assertEquals("demo01", lf.demo_loginid_edit!!.text.toString())
        assertEquals("pass01", lf.demo_password_edit!!.text.toString())
    }
}
