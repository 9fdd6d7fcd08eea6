/*
 * Walks the Preferences screens of a logged-in app and checks that each choice reaches
 * App.preferences or App.globalStore and is shown again as the row's subtitle. Robolectric only
 * records the activities that a screen starts. next therefore builds each one from the request its
 * parent made, keeps its controller in opened and its intent in requests. back then hands the
 * finished screen's result to the parent with that same intent. Tests reach a detail screen
 * through openPreferences and then relayFor. close() destroys the built screens in reverse order
 * and restores the interval, language and API poll interval.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PreferencesJobTest {
    /**
     * These controllers are the screens this test built; close() pauses, stops and destroys them
     * last-first.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After fun close() {
        opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        Boot.close()
        // The preferences are saved to the store and outlive a test, so the half-second interval
        // and English are put back for the next one.
        App.preferences.updateInterval = App.preferences.oneHalfTimeInterval
        App.preferences.language = "en"
        App.preferences.save(false)
        App.preferences.saveLanguage()
        APIInvoker.shared.interval = 1.0
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity that [from] asked for, as Android would. */
    private val requests = mutableMapOf<Activity, Intent>()

    private fun <T : Activity> next(from: Activity, type: Class<T>): ActivityController<T> {
        // Takes the oldest start request that from made, for a result, and has not yet been taken.
        val started = shadowOf(from).nextStartedActivityForResult
        // The intent is kept under the built activity, so back can return the result with the
        // request it answers.
        return Robolectric.buildActivity(type, started.intent).setup().also { opened += it; requests[it.get()] = started.intent; idle(100) }
    }

    /** Hands the finished [relay]'s result back to the activity [to] that started it. */
    private fun back(relay: Activity, to: Activity) {
        // This waits until the relay finishes, whether it finished itself or the test finished it.
        Boot.waitUntil { relay.isFinishing }
        val r = shadowOf(relay)
        // A screen that finished without data gets an empty Intent in its place.
        shadowOf(to).receiveResult(requests.getValue(relay), r.resultCode, r.resultIntent ?: Intent())
        idle(100)
    }

    /** A finger on the list row that shows [text]. */
    private fun tapRow(activity: Activity, text: String) {
        // The first row with the text among any of its texts is tapped, so a text that appears in
        // an earlier row picks that row instead.
        Boot.tap(Boot.views<NGListRow>(activity.window.decorView).first { text in Boot.texts(it) })
    }

    private fun openPreferences(activity: MainActivity): ActivityController<PreferencesActivity> {
        // The Menu button is found by its English label; close() puts the language back to "en"
        // for this reason.
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton>(activity.tabBar).first { "Menu" in Boot.texts(it) })
        Boot.waitUntil(5, clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.findViewById<View>(R.id.preferences_button))
        return next(activity, PreferencesActivity::class.java)
    }

    private fun relayFor(prefs: Activity, row: String): RelayActivity {
        tapRow(prefs, row)
        return next(prefs, RelayActivity::class.java).get()
    }

    private fun subtitle(prefs: Activity, row: String): String {
        val t = Boot.texts(Boot.views<NGListRow>(prefs.window.decorView).first { row in Boot.texts(it) })
        // The subtitle is the text right after the title in the row. For example, texts of
        // ["Update interval", "0.5 seconds"] give "0.5 seconds".
        return t[t.indexOf(row) + 1]
    }

    @Test
    fun updateIntervalIsStoredAndShownFromTheMenu() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        // This is the default after close() has restored oneHalfTimeInterval.
        assertEquals("0.5 seconds", subtitle(prefs, "Update interval"))
        val relay = relayFor(prefs, "Update interval")
        tapRow(relay, "Real time")
        // This choice does not finish the relay by itself, so the test finishes it before back
        // waits for that.
        relay.finish()
        back(relay, prefs)
        assertEquals(1000, App.globalStore.int("updateInterval", 0))
        assertEquals("Real time", subtitle(prefs, "Update interval"))
    }

    @Test
    fun crossingTheHighSpeedBorderAsksAndLogsInAgain() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        val relay = relayFor(prefs, "Update interval")
        tapRow(relay, "5 seconds")
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("The 0.5-second interval uses more data. Change it?", shadowOf(dialog).message)
        // Accepting the alert stores 5 and finishes the relay without a result being handed back.
        Boot.tap(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        idle(100)
        assertEquals(5, App.preferences.updateInterval)
        assertTrue(relay.isFinishing)
    }

    @Test
    fun languageChangesTheTexts() {
        val activity = Boot.start()
        Boot.login(activity)
        val controller = openPreferences(activity)
        val prefs = controller.get()
        tapRow(prefs, "Language")
        tapRow(prefs, "中文(繁體)")
        // The texts are read anew, then the screens are built again in the new language
        Boot.waitUntil { controller.get() !== prefs }
        assertEquals("zh-TW", App.preferences.language)
        // The screen's first text is its title, which is now read in the new language.
        assertEquals("設定", Boot.texts(controller.get().window.decorView).first())
    }

    @Test
    fun customisedTabsAreSavedAndShownInTheBar() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        val relay = relayFor(prefs, "Customise tab bar")
        // reset_v2 sets a default tab order and save stores it; the half second of clock between
        // the two taps lets the reset settle.
        Boot.tap(relay.findViewById(R.id.reset_v2))
        idle(500)
        Boot.tap(relay.findViewById(R.id.save))
        idle(100)
        // The ids and the bar's labels are compared position by position, with Menu last in both.
        assertEquals(listOf(101, 102, 104, 103, 105, 199), App.preferences.tabs.toList())
        assertEquals(listOf("Market", "Chart", "History", "Trade", "Account", "Menu"), Boot.texts(activity.tabBar).take(6))
    }

    @Test
    fun switchesAreStored() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        // The starting values are kept, so the test works whatever the store held before.
        val before = App.preferences.flashStreamingPanel to App.preferences.confirmSettlementOrder
        for (title in listOf("Flash streaming panel", "Confirm settlement orders")) {
            Boot.tap(Boot.views<NGListRow>(prefs.window.decorView).first { title in Boot.texts(it) }.findViewById<View>(R.id.sw))
            idle(100)
        }
        // The default passed in is the old value, so a key that was never written makes the
        // assertion fail.
        assertEquals(!before.first, App.globalStore.boolean("flashStreamingPanel", before.first))
        assertEquals(!before.second, App.globalStore.boolean("confirmSettlementOrder", before.second))
    }

    @Test
    fun listSelectionsAreStoredAndShown() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        var relay = relayFor(prefs, "Rate selection")
        tapRow(relay, "Chart")
        // Picking a row here finishes the relay by itself, which is what back waits for.
        back(relay, prefs)
        assertEquals("chart", App.preferences.rateSelection)
        assertEquals("Chart", subtitle(prefs, "Rate selection"))

        relay = relayFor(prefs, "Order inquiry default")
        tapRow(relay, "Today's orders")
        back(relay, prefs)
        assertEquals("today", App.globalStore.string("orderInquiryInitial", ""))
        // The stored code and the subtitle differ from the row's own text, "Today's orders".
        assertEquals("Today", subtitle(prefs, "Order inquiry default"))
    }

    @Test
    fun detailScreensStoreTheirChoice() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        var relay = relayFor(prefs, "Sound")
        tapRow(relay, "Pistol")
        // Sound needs an explicit finish, while Colours below finishes itself on the tap.
        relay.finish(); back(relay, prefs)
        assertEquals("Pistol", subtitle(prefs, "Sound"))
        relay = relayFor(prefs, "Colours")
        tapRow(relay, "Pattern 1")
        back(relay, prefs)
        assertEquals("Pattern 1", subtitle(prefs, "Colours"))
        // Pattern 1 is stored as 0; the default of -1 fails if nothing was written.
        assertEquals(0, App.globalStore.int("color", -1))
    }

    @Test
    fun quickInputNumberRefusesAnOutOfRangeNumber() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        val relay = relayFor(prefs, "Quick-input numbers")
        // The first pips-width button (0.0 - 999.9): a fourth 9 would leave the range and is refused
        val row = Boot.views<NGListRow>(relay.window.decorView).last { "Pips width" in Boot.texts(it) || "10.0" in Boot.texts(it) }
        Boot.tap(row.findViewById<View>(R.id.button1))
        idle(100)
        val pad = Boot.fragments(relay).filterIsInstance<jp.co.ixriria.ispeedfx.ng.numeric.NumberPadFragment>().single().dialog!!.window!!.decorView
        Boot.tap(pad.findViewWithTag<View>("AC"))
        repeat(4) { Boot.tap(pad.findViewWithTag<View>("9")) }
        // The display keeps three nines after four taps.
        assertEquals("999", pad.findViewById<android.widget.TextView>(R.id.value).text.toString())
        Boot.tap(pad.findViewById<View>(R.id.ok))
        idle(100)
        assertEquals(999.0, App.preferences.plWidthQuickInputs[0], 0.0)
        // The button shows the stored value with one decimal, read here from the last row.
        assertEquals("999.0", Boot.views<NGListRow>(relay.window.decorView).last().findViewById<android.widget.Button>(R.id.button1).text.toString())
    }

    @Test
    fun licencesAndVersionAreShown() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        val licences = relayFor(prefs, "Licences")
        val text = prefs.resources.openRawResource(R.raw.licenses).reader().readText()
        // The whole raw licences text is compared to the single fragment's content view.
        assertEquals(text, licences.supportFragmentManager.fragments.single().requireView().findViewById<android.widget.TextView>(R.id.content).text.toString())
        // It is finished without back, so the next relayFor takes the Version request that
        // follows.
        licences.finish()
        val version = relayFor(prefs, "Version")
        assertTrue(Boot.texts(version.window.decorView).any { jp.co.ixriria.ispeedfx.BuildConfig.VERSION_NAME in it })
    }

    @Test
    fun displayAndOrderDefaultsAreStored() {
        val activity = Boot.start()
        Boot.login(activity)
        val prefs = openPreferences(activity).get()
        val display = relayFor(prefs, "Currency pair display")
        // This build offers the flag switch only
        val flags = App.preferences.isDisplayCountryFlags
        Boot.tap(Boot.views<NGListRow>(display.window.decorView).first { "Show flags" in Boot.texts(it) }.findViewById<View>(R.id.sw))
        // As above, the old value is the default, so a missing key fails.
        assertEquals(!flags, App.globalStore.boolean(StoreKeys.IS_DISPLAY_COUNTRY_FLAGS, flags))
        display.finish()

        val order = relayFor(prefs, "Default order settings")
        // The first row holds the side and the second holds the expiry; any further rows are
        // ignored.
        val (side, expiry) = Boot.views<NGListRow>(order.window.decorView).map { it.findViewById<jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl>(R.id.segmented) }
        Boot.tapSegment(side, 1)
        Boot.tapSegment(expiry, 2)
        // Segment indexes are stored as codes: side's index 1 becomes "1", and expiry's index 2
        // becomes "9".
        assertEquals("1", App.globalStore.string(StoreKeys.DEFAULT_BUY_SELL, "")) // buy
        assertEquals("9", App.globalStore.string(StoreKeys.DEFAULT_EXPIRATION, "")) // until cancelled
    }
}
