/*
 * Robolectric tests for the notify setting screens reached through Menu → Preferences: the style
 * button, the master switch that sets up Firebase and registers the device, and the execution
 * switch that the stub server stores. `openFromPreferences` waits for the asynchronously filled
 * preference row and returns the activity that row starts. The tests share the global
 * `App.preferences` and the stub server's customer and push tables, so `close` puts back the
 * preference fields that a test changes.
 */
package jp.co.ixriria.ispeedfx.alert

import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.preferences.PreferenceRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the notify setting screen, from the menu's preferences (its rows open the push-category screens). */
@RunWith(RobolectricTestRunner::class)
class NotifySettingTest {
    /**
     * Restores the style and the registration ID after each test so the next test starts from the
     * same preferences.
     */
    @After fun close() {
        App.preferences.notificationStyle = NotificationStyle.NONE
        App.preferences.registationID = ""
        AlertSupport.close()
    }

    /** Menu → Preferences → the row titled [key] → its screen. */
    private fun openFromPreferences(main: MainActivity, key: String): FragmentActivity {
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton>(main.tabBar).first { "Menu" in Boot.texts(it) })
        Boot.waitUntil(5, clock = true) { main.menu.visibility == android.view.View.VISIBLE }
        Boot.tap(main.menu.findViewById<android.view.View>(R.id.preferences_button))
        val prefs = AlertSupport.next(main)
        // The rows fill in after the screen opens; waiting first keeps the `first` below from
        // throwing on a list that has not loaded yet.
        AlertSupport.waitFor { Boot.views<PreferenceRow>(prefs.window.decorView).any { it.mainTitleLabel?.text == getLocalized(key) } }
        Boot.tap(Boot.views<PreferenceRow>(prefs.window.decorView).first { it.mainTitleLabel?.text == getLocalized(key) })
        // The row tap starts a new activity; `AlertSupport.next` returns it from the preferences
        // activity.
        return AlertSupport.next(prefs)
    }

    @Test fun theChosenStyleIsSavedForTheNextAlerts() {
        val relay = openFromPreferences(AlertSupport.start(), "NotifySetting")
        AlertSupport.waitFor { Boot.views<NotifySettingButtonRow>(relay.window.decorView).isNotEmpty() }
        val style = Boot.views<NotifySettingButtonRow>(relay.window.decorView).single()
        assertTrue(style.button!!.isEnabled)   // notifications are on
        Boot.tap(style.button!!)           // None → Banner
        // The toolbar's first right button ends the screen; the style and the notification flag
        // are checked only after the activity is finishing.
        Boot.tap(AlertSupport.find<NotifySettingFragment>(relay)!!.toolbar!!.rightButtons[0]!!)
        AlertSupport.waitFor { relay.isFinishing }
        assertEquals(NotificationStyle.BANNER, App.preferences.notificationStyle)
        assertTrue(App.preferences.notification)
    }

    @Test fun switchingNotificationsOnRegistersWithFirebaseFromTheUrlList() {
        // Started with `useAlerts = false`, so the master switch begins off, which the
        // `assertFalse` below checks.
        val main = AlertSupport.start(useAlerts = false)
        val customer = stubs.Sessions.CUSTOMERS["live01"]!!
        // Emptying the stub's device makes the later wait end only when this switch has registered
        // a device again.
        customer.pushDevice = ""
        val relay = openFromPreferences(main, "NotifySetting")
        AlertSupport.waitFor { Boot.views<GenericSwitchRow>(relay.window.decorView).isNotEmpty() }
        val master = Boot.views<GenericSwitchRow>(relay.window.decorView).first()
        assertFalse(master.isChecked)
        Boot.tap(master.switch!!)
        // Firebase is set up with the app ID from the URL list already by the time the tap
        // returns, before any token has come.
        assertEquals(App.URLs["FCM_APP_ID"], FirebaseApp.getInstance().options.applicationId)
        // held until Firebase gives the token and the server has the device
        AlertSupport.waitFor { master.switch!!.isEnabled && customer.pushDevice.isNotEmpty() }
        // The registration ID saved in the preferences must be the same one the stub server
        // received.
        assertEquals(App.preferences.registationID, customer.pushDevice)
        // Turning notifications on enables the style button.
        assertTrue(Boot.views<NotifySettingButtonRow>(relay.window.decorView).single().button!!.isEnabled)
    }

    @Test fun executionNotificationsSwitchedOffAreSwitchedOffOnTheServer() {
        val customer = stubs.Sessions.CUSTOMERS["live01"]!!
        // With no stored entry the server reports execution pushes as on, so the switch starts
        // checked.
        stubs.Info.PUSH.remove(customer.no)   // the server's default: on
        val relay = openFromPreferences(AlertSupport.start(), "ExecutionNotifySetting")
        // The switch state comes from the server's answer, so the tap waits until the first switch
        // shows it checked.
        AlertSupport.waitFor { Boot.views<GenericSwitchRow>(relay.window.decorView).firstOrNull()?.isChecked == true }
        Boot.tap(Boot.views<GenericSwitchRow>(relay.window.decorView).first().switch!!)
        // The stub stores "0" for the execution entry once the app has sent the switch-off.
        AlertSupport.waitFor { stubs.Info.PUSH[customer.no]?.get("execution") == "0" }
        assertFalse(App.preferences.executionNotification)
    }
}
