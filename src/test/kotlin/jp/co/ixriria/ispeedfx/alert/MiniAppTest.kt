/*
 * Robolectric tests for the floating rates window that the menu's button starts over other apps.
 * Robolectric only records a service start, so `openWindow` turns on the overlay permission, taps
 * the button, then builds and starts `SymbolListJobService` by hand from the recorded intent and
 * returns the view that service built. The `service` field carries that controller from
 * `openWindow` to the assertions and to `close`, so every `service!!` read needs `openWindow` to
 * have run first in the same test. `close` undoes the three things a test can leave behind: the
 * running service, the overlay permission and the app that `AlertSupport` started.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.Application
import android.content.DialogInterface
import android.provider.Settings
import android.widget.TextView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.service.SymbolListJobService
import jp.co.ixriria.ispeedfx.service.SymbolListServiceRow
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings

/** Job 5: the floating rate window (MenuView's mini-app button → App.bootMiniApp → SymbolListJobService). */
@RunWith(RobolectricTestRunner::class)
class MiniAppTest {
    /**
     * Set only by `openWindow`; a test that never opens the window leaves it null, and `close`
     * then skips destroying it.
     */
    private var service: ServiceController<SymbolListJobService>? = null
    /**
     * Runs after each test; the overlay permission goes back to false so a test that turned it on
     * does not grant it to the next one.
     */
    @After fun close() {
        service?.destroy()
        ShadowSettings.setCanDrawOverlays(false)
        AlertSupport.close()
    }

    /**
     * Read on each use, so it always gives the application of the test that is running now.
     */
    private val app get() = RuntimeEnvironment.getApplication() as Application

    /** The user opens the menu from the tab bar and taps its floating-rates button. */
    private fun tapMiniAppButton(main: MainActivity) {
        // Picks the tab bar button whose texts include "Menu"; `first` throws when no button
        // matches, which fails the test at this step.
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton>(main.tabBar).first { "Menu" in Boot.texts(it) })
        // The mini-app button is read only after the menu has become visible.
        Boot.waitUntil(5, clock = true) { main.menu.visibility == android.view.View.VISIBLE }
        // `!!` fails here if the menu has no mini-app button view.
        Boot.tap(main.menu.mini_app_button!!)
    }

    /** The floating window that the menu's button starts. */
    private fun openWindow(main: MainActivity): android.view.View {
        // Set before the tap, because the button starts the service only when drawing over other
        // apps is allowed; without it the app asks for the permission instead, as the next test
        // shows.
        ShadowSettings.setCanDrawOverlays(true)
        tapMiniAppButton(main)
        // `nextStartedService` takes the intent the tap recorded, and the service is built from
        // it, created and given one start command with flags 0 and start id 1, so it goes through
        // create and start as Android would run it.
        service = Robolectric.buildService(SymbolListJobService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // The window view exists only once the start command has run; `!!` fails the test if the
        // service built no window.
        return service!!.get().symbolListView!!
    }

    @Test fun theMiniAppButtonOpensAWindowWithTheRatesOverOtherApps() {
        val window = openWindow(AlertSupport.start(user = null))
        assertTrue(window.isAttachedToWindow)   // added to the window manager as an overlay
        AlertSupport.waitFor { Boot.views<SymbolListServiceRow>(window).singleOrNull()?.findViewById<TextView>(R.id.bid)?.text?.toString()?.toDoubleOrNull() != null }
        val row = Boot.views<SymbolListServiceRow>(window).single()   // the default: USD/JPY alone
        assertEquals(1, row.currencyPairCode)
        // The shown bid must lie within 0.5 of the stub market's bid for pair 1, so a small move
        // of the rate between fetch and assertion still passes.
        assertEquals(stubs.Market.bid(1), row.findViewById<TextView>(R.id.bid).text.toString().toDouble(), 0.5)
    }

    /**
     * `close` left the overlay permission at false, so this tap finds no permission and shows the
     * dialog that asks for it.
     */
    @Test fun withoutTheOverlayPermissionTheAppAsksForItInstead() {
        val main = AlertSupport.start(user = null)
        tapMiniAppButton(main)
        // A null here means the tap recorded no service start at all.
        assertNull(shadowOf(app).nextStartedService)
        // The cast expects the framework `AlertDialog`; any other kind of latest dialog ends the
        // test with a `ClassCastException`.
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(Boot.texts(dialog.window!!.decorView).contains(getLocalized("MSG_1702")))
        Boot.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        // The activity start is read only after the dialog has gone, so it is the one the positive
        // button caused.
        AlertSupport.waitFor { !dialog.isShowing }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun aTapOnTheWindowOpensItsSettingsAndAPairAddedThereIsShown() {
        val window = openWindow(AlertSupport.start(user = null))
        // The tap waits for the rows, since the settings screen opened before they come would have
        // no pairs to list.
        AlertSupport.waitFor { service!!.get().symbolListRows.isNotEmpty() }   // the tradable pairs have come
        Boot.tap(window.findViewById(R.id.symbol_linear_layout))   // on the rates, not a button
        // The service itself starts the settings activity, so its shadow holds the intent; the
        // cast fails if another activity was started.
        val setting = AlertSupport.launch(shadowOf(service!!.get()).nextStartedActivity) as jp.co.ixriria.ispeedfx.service.SymbolListSetting
        val list = setting.findViewById<android.widget.ExpandableListView>(R.id.setting_list)
        val adapter = list.expandableListAdapter
        // Index, within group 1's children, of the child whose code is 11; `first` throws if that
        // group has no such child.
        val eurUsd = (0 until adapter.getChildrenCount(1)).first { (adapter.getChild(1, it) as jp.co.ixriria.ispeedfx.service.MiniAppSymbolChild).code == 11 }
        // The list is laid out first, so `getChildAt` has child views to return.
        Boot.layOut(list)
        // `getChildAt` counts only views on screen, so the flat position is reduced by
        // `firstVisiblePosition`; with the first group at the top, flat position 1 is view 1, the
        // second group.
        Boot.tap(list.getChildAt(1 - list.firstVisiblePosition))   // the second pair's group opens
        AlertSupport.later(1)   // a list's click comes after its pressed-state time
        Boot.layOut(list)
        // The group has opened, so the packed position of (group 1, child `eurUsd`) now maps to a
        // flat position below it, and that flat position is again made relative to the first
        // visible view.
        val pos = list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(1, eurUsd))
        Boot.tap(list.getChildAt(pos - list.firstVisiblePosition))   // the second pair: EUR/USD
        AlertSupport.later(1)
        Boot.tap(setting.findViewById(R.id.completeButton))
        assertTrue(setting.isFinishing)
        AlertSupport.back()   // closes the settings: the window shows the pairs again
        // The order is checked too: the default USD/JPY (1) first, then the added EUR/USD (11).
        AlertSupport.waitFor { Boot.views<SymbolListServiceRow>(window).map { it.currencyPairCode } == listOf(1, 11) }
    }

    @Test fun aSavedPairThisListDoesNotServeKeepsTheSettingsRowsAndSaves() {
        val window = openWindow(AlertSupport.start(user = null))
        AlertSupport.waitFor { service!!.get().symbolListRows.isNotEmpty() }
        // saved on the HKD book: its second pair, USD/HKD (27), is not in this session's list
        jp.co.ixriria.ispeedfx.foundation.Store.shared[jp.co.ixriria.ispeedfx.ng.StoreKeys.MINI_APP] = """[{"rowID":1,"type":"currencyPairCode","value":1},""" +
            """{"rowID":2,"type":"currencyPairCode","value":27},{"rowID":3,"type":"currencyPairCode","value":-1},{"rowID":10,"type":"updateInterval","value":5}]"""
        // Committed before the tap, so the settings screen that opens reads this saved list and
        // not an older one.
        jp.co.ixriria.ispeedfx.foundation.Store.shared.commit()
        Boot.tap(window.findViewById(R.id.symbol_linear_layout))
        val setting = AlertSupport.launch(shadowOf(service!!.get()).nextStartedActivity) as jp.co.ixriria.ispeedfx.service.SymbolListSetting
        // Four groups, one for each saved entry: three pair rows, among them code 27 which this
        // session does not serve, and the interval row.
        assertEquals(4, setting.findViewById<android.widget.ExpandableListView>(R.id.setting_list).expandableListAdapter.groupCount)
        Boot.tap(setting.findViewById(R.id.completeButton))   // saving reads all four rows
        assertTrue(setting.isFinishing)
    }

    @Test fun theCompactAndCloseButtonsWorkFromTheStart() {
        val window = openWindow(AlertSupport.start(user = null))
        Boot.tap(window.findViewById(R.id.zoomButton))
        assertEquals(android.view.View.GONE, window.findViewById<android.view.View>(R.id.symbol_linear_layout).visibility)
        Boot.tap(window.findViewById(R.id.closeButton))
        // `isStoppedBySelf` is true only when the service called `stopSelf`, so the close button
        // is shown to end the service and not only to hide its view.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
