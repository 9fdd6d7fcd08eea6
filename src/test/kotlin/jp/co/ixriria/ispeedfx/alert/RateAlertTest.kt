/*
 * Robolectric tests for rate alerts on the stub market: `settings` opens the alert list from the
 * menu, `addFor` picks a pair in the picker by its position and waits until the edit screen has
 * its price and five slots, `set` switches a slot on and types a rate, and `register` saves and
 * returns to the list. Tests check what `listed` reads back, rows that carry records, and follow
 * fired alerts to the menu badge and the status page. Each helper expects the screen the previous
 * one returned, so they run in that order.
 */
package jp.co.ixriria.ispeedfx.alert

import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market
import android.content.DialogInterface
import androidx.lifecycle.ViewModelProviders
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: rate alerts (the menu's alert button, its settings and status pages). */
@RunWith(RobolectricTestRunner::class)
class RateAlertTest {
    @After fun close() = AlertSupport.close()

    private fun settings(main: MainActivity): FragmentActivity {
        Boot.tap(AlertSupport.menu(main).button_alert!!)
        return AlertSupport.next(main).also { r -> AlertSupport.waitFor { AlertSupport.find<AlertSettingFragment>(r)?.view != null } }
    }

    /** The add button → the pair picker → the edit screen of that pair, its slots loaded. */
    private fun addFor(list: FragmentActivity, pairIndex: Int): FragmentActivity {
        // The list's add button uses the appcompat `add` id.
        Boot.tap(AlertSupport.find<AlertSettingFragment>(list)!!.requireView().findViewById<Button>(androidx.appcompat.R.id.add))
        AlertSupport.waitFor { AlertSupport.find<SymbolSelectDialog>(list)?.dialog?.isShowing == true }
        // `pairIndex` is the position of a view in the picker's content; the tests pass 4 for
        // EUR/JPY, 1 for EUR/USD, 3 for AUD/USD and 2 for GBP/USD.
        Boot.tap(AlertSupport.find<SymbolSelectDialog>(list)!!.dialog!!.findViewById<ViewGroup>(R.id.content).getChildAt(pairIndex))
        return AlertSupport.next(list).also { e -> AlertSupport.waitFor { loaded(e) } }
    }

    /** The price and the pair's alert slots have come (the list answer replaces the slots). */
    private fun loaded(e: FragmentActivity) = AlertSupport.find<AlertEditFragment>(e)?.let { it.price != null && it.alertSettingRows.size == 5 } == true

    private fun slots(edit: FragmentActivity) = Boot.views<AlertEditRow>(edit.window.decorView)

    /** Switches slot [i] on and types [rate] (null: leaves the rate the switch filled in). */
    /** Switches slot i on and types the rate (in the pair's [digits]) on the number pad that its value button opens. */
    private fun set(edit: FragmentActivity, i: Int, rate: Double?, digits: Int = 5) {
        Boot.tap(slots(edit)[i].enabledSwitch!!)
        // `Locale.ROOT` keeps the decimal point whatever the device locale; with `digits` 3,
        // 165.4996 is typed as "165.500".
        rate?.let { jp.co.ixriria.ispeedfx.order.OrderTestSupport.type(slots(edit)[i].rateInput!!, "%.${digits}f".format(java.util.Locale.ROOT, it)) }
    }

    private fun register(edit: FragmentActivity): FragmentActivity {
        // The edit fragment's right toolbar button registers the slots.
        AlertSupport.tapRight(AlertSupport.find<AlertEditFragment>(edit)!!)
        AlertSupport.waitFor { edit.isFinishing }
        // The edit screen is finishing, so going back returns the list activity, which the cast
        // expects.
        return AlertSupport.back() as FragmentActivity
    }

    /**
     * Only rows with at least one record count as listed, so a pair whose alerts were deleted
     * drops out.
     */
    private fun listed(list: FragmentActivity) = Boot.views<AlertSettingRow>(list.window.decorView).filter { it.records.isNotEmpty() }

    @Test fun anAlertAddedForAPairIsListedUnderThatPair() {
        val list = settings(AlertSupport.start())
        val edit = addFor(list, 4)   // EUR/JPY
        // The trigger is half a yen above the EUR/JPY bid, rounded to three places: a bid of
        // 164.1234 gives 164623.4, rounded to 164623, so 164.623.
        val rate = Math.round((Market.bid(2) + 0.5) * 1000) / 1000.0
        set(edit, 0, rate, 3)
        register(edit)
        AlertSupport.waitFor { listed(list).any { it.currencyPairLabel!!.text == "EUR/JPY" } }
        val alert = listed(list).single { it.currencyPairLabel!!.text == "EUR/JPY" }.records.single()
        // The tolerance of 0.0005 is half of the last of the three digits typed.
        assertEquals(rate, alert.triggerRate, 0.0005)
        assertEquals(MoreLessCode.MORE, alert.moreLess)   // above the price when set
    }

    @Test fun tappingAPairEditsItsAlertsAndAnEmptiedRateIsNotSent() {
        val list = settings(AlertSupport.start())
        val edit = addFor(list, 1)   // EUR/USD
        // The bid is rounded to five places so the rates typed and read back can be compared
        // within 0.000005.
        val bid = Math.round(Market.bid(11) * 100000) / 100000.0
        set(edit, 0, bid - 0.01); set(edit, 1, bid + 0.01)
        register(edit)
        AlertSupport.waitFor { listed(list).any { it.currencyPairLabel!!.text == "EUR/USD" } }
        Boot.tap(listed(list).single { it.currencyPairLabel!!.text == "EUR/USD" })
        val again = AlertSupport.next(list)
        // The edit screen counts as loaded only when the price has come and both saved slots show
        // switched on.
        AlertSupport.waitFor { loaded(again) && slots(again).count { it.enabledSwitch!!.isChecked } == 2 }
        assertEquals(bid - 0.01, slots(again)[0].rateInput!!.value, 0.000005)
        Boot.tap(slots(again)[1].enabledSwitch!!)   // the user switches the second rate off, which empties it
        register(again)
        AlertSupport.waitFor { listed(list).single { it.currencyPairLabel!!.text == "EUR/USD" }.records.size == 1 }
        // Only the rate below the bid remains, so its direction is LESS.
        assertEquals(MoreLessCode.LESS, listed(list).single { it.currencyPairLabel!!.text == "EUR/USD" }.records.single().moreLess)
    }

    @Test fun alertsInSlotsOneAndThreeAreShownAndKeptWhenRegisteredUnchanged() {
        val main = AlertSupport.start()
        // Rounds to five places, so two doubles can be compared exactly: 1.234567 × 100000 =
        // 123456.7, rounded to 123457, so 1.23457.
        val r5 = { x: Double -> Math.round(x * 100000) / 100000.0 }
        val bid = r5(Market.bid(11)); val low = r5(bid - 0.02); val high = r5(bid + 0.02)
        // EUR/USD alerts set on the web: slots 1, 2 and 3, the middle one deleted, so slots 1 and 3 remain
        var done = false
        // Sets three EUR/USD slots through the API as the web channel: slot 2 is sent DELETED,
        // slot 1 below the bid is LESS, slot 3 above it is MORE; the callback fails on any error
        // and otherwise sets `done`.
        jp.co.ixriria.ispeedfx.fxapi.APISetAlertSetting(11, arrayOf(1 to low, 2 to bid, 3 to high).map { (n, rate) ->
            jp.co.ixriria.ispeedfx.fxapi.APISetAlertSettingParam(n, n, if (n == 2) AlertStatusKbnCode.DELETED else AlertStatusKbnCode.WATCHING,
                if (rate < bid) MoreLessCode.LESS else MoreLessCode.MORE, BidAskCode.BID, rate) }.toTypedArray(), TradeChannelCode.WEB, null)
            .invoke { _, _, e -> check(e == null) { e!! }; done = true }
        // The list is opened only after the server holds the web alerts, so its first load
        // includes them.
        AlertSupport.waitFor { done }
        val list = settings(main)
        AlertSupport.waitFor { listed(list).any { it.currencyPairLabel!!.text == "EUR/USD" && it.records.size == 2 } }
        // A lambda, so each call finds the row again instead of holding one that the list has
        // replaced.
        val eurUsd = { listed(list).single { it.currencyPairLabel!!.text == "EUR/USD" } }
        val before = eurUsd().records
        Boot.tap(eurUsd())
        val edit = AlertSupport.next(list)
        AlertSupport.waitFor { AlertSupport.find<AlertEditFragment>(edit)?.price != null && slots(edit).any { it.enabledSwitch!!.isChecked } }
        val shown = slots(edit).filter { it.enabledSwitch!!.isChecked }.map { r5(it.rateInput!!.value) }
        assertEquals(listOf(low, high), shown)
        register(edit)   // unchanged
        // Compared by identity: the wait ends when the row holds a new record list from the
        // reload, even if its contents are equal.
        AlertSupport.waitFor { eurUsd().records !== before }   // the list's answer after the return
        assertEquals(listOf(low, high), eurUsd().records.map { r5(it.triggerRate) })
    }

    @Test fun inEditModeATapDeletesThePairsAlertsAfterConfirmation() {
        val list = settings(AlertSupport.start())
        val edit = addFor(list, 3)   // AUD/USD
        set(edit, 0, Market.bid(13) + 0.01)
        register(edit)
        AlertSupport.waitFor { listed(list).any { it.currencyPairLabel!!.text == "AUD/USD" } }
        AlertSupport.tapRight(AlertSupport.find<AlertFragment>(list)!!)   // Edit
        Boot.tap(listed(list).single { it.currencyPairLabel!!.text == "AUD/USD" })
        // The tap in edit mode asks for confirmation; the alerts go only after its positive
        // button.
        Boot.tap((ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        AlertSupport.waitFor { listed(list).none { it.currencyPairLabel!!.text == "AUD/USD" } }
    }

    @Test fun aFiredAlertIsCountedOnTheMenusAlertBadgeAtTheNextLogin() {
        val list = settings(AlertSupport.start())
        val edit = addFor(list, 2)   // GBP/USD
        val rate = Market.bid(12) + 0.002
        set(edit, 0, rate)
        register(edit)
        // The trigger was 0.002 above the bid, so a bid 0.001 above the trigger crosses it and the
        // MORE alert fires.
        Market.setBid(12, rate + 0.001)
        AlertSupport.waitFor { stubs.Alerts.unread(stubs.Sessions.CUSTOMERS["live01"]!!.data)[0] == 1 }   // fired at the app's next poll
        AlertSupport.close()
        val again = Boot.start()
        Boot.login(again)
        Boot.tap(again.tabBar.tabButtons[jp.co.ixriria.ispeedfx.ng.NG.TAB_TAG_MENU]!!)
        // The badge is read in the new session after login, and must count the one alert that
        // fired.
        AlertSupport.waitFor { again.menu.button_alert!!.badge == 1 }
    }

    @Test fun aFiredAlertIsListedOnTheStatusPageAndItsTapOpensTheChart() {
        val main = AlertSupport.start()
        val list = settings(main)
        val edit = addFor(list, 2)   // GBP/USD
        val rate = Market.bid(12) + 0.002
        set(edit, 0, rate)
        register(edit)
        AlertSupport.waitFor { listed(list).any { it.currencyPairLabel!!.text == "GBP/USD" } }
        Market.setBid(12, rate + 0.001)
        AlertSupport.waitFor { stubs.Alerts.unread(stubs.Sessions.CUSTOMERS["live01"]!!.data)[0] == 1 }   // fired at the app's next poll
        list.finish(); AlertSupport.back()   // the page lists what had fired when it opened: open it again
        val status = settings(main)
        // Segment 1 of the toolbar's control switches to the status page.
        Boot.tapSegment(AlertSupport.find<AlertFragment>(status)!!.toolbar!!.segmentedControl, 1)   // the status page
        AlertSupport.waitFor { Boot.views<AlertStatusRow>(status.window.decorView).any { it.record?.currencyPairCode == 12 } }
        // Scrolls until the GBP/USD status row is on screen, so the tap below lands on a shown
        // row.
        AlertSupport.scrolledIn(status) { Boot.views<AlertStatusRow>(status.window.decorView).first { it.record?.currencyPairCode == 12 } }
        val row = Boot.views<AlertStatusRow>(status.window.decorView).first { it.record?.currencyPairCode == 12 }
        // The first argument is the failure message, the row's texts; the expected text puts the
        // rate to five decimals in the default locale's format.
        assertEquals(Boot.texts(row).toString(), "GBP/USD BID at or above " + String.format("%.5f", rate), row.messageLabel!!.text)
        Boot.tap(row)
        AlertSupport.waitFor { status.isFinishing }
        // The status screen finishes with a result; the test hands that result to `MainActivity`
        // itself, which then opens the pair's chart.
        shadowOf(main).receiveResult(status.intent, shadowOf(status).resultCode, shadowOf(status).resultIntent)
        AlertSupport.waitFor { AlertSupport.find<MultiChartRootFragment>(main) != null }
        assertEquals(12, ViewModelProviders.of(main).get(SingleChartModel::class.java).currencyPairCode)
    }
}
