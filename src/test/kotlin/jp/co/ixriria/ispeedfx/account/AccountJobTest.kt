/*
 * Robolectric tests of the account screen, reached through the side menu after login against the
 * stub server: net assets and required margin, the P/L page with its detail and disclaimer dialogs
 * and its currency picker, an HKD account's figures, and the P/L term segments. The helpers move
 * the main looper's clock on so the app's polls come due, and read values from the texts laid out
 * on screen.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Intent
import android.os.Looper
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.market.Drive
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AccountJobTest {
    /**
     * Puts the stub market's price walk back to 0.3, 0.4, 500 and clears the data stored for
     * live01, so held prices and whatever one test stored do not carry into the next.
     */
    @After fun close() { Boot.close(); stubs.Market.setWalk(0.3, 0.4, 500); stubs.Sessions.CUSTOMERS["live01"]?.data?.clear() }

    /**
     * Moves the main looper's clock on by ms, running every post that comes due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A tap on segment [index] of the account screen's segmented control [id], once the screen shows it. */
    private fun tapSegment(account: AccountFragment, id: Int, index: Int) {
        fun control() = account.requireView().findViewById<SegmentedControl>(id)
        // Lays the control out on each poll, since until it is laid out its width stays 0 and the
        // tap would fail.
        Boot.waitUntil(5) { Boot.layOut(control()); control().isShown && control().width > 0 }
        Boot.tapSegment(control(), index)
        // Gives the posts that follow the segment change 300 ms of looper time.
        idle(300)
    }

    private fun account(activity: MainActivity): AccountFragment {
        Boot.tap(activity.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)   // the account tab is not in the bar: the side menu's account button
        // clock = true lets the menu's delayed posts come due while waiting for it to become
        // visible.
        Boot.waitUntil(5, clock = true) { activity.menu.visibility == View.VISIBLE }
        Boot.tap(activity.menu.button_account!!)
        Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is AccountFragment }
        return activity.supportFragmentManager.findFragmentById(R.id.container) as AccountFragment
    }

    /**
     * Reads the text laid out right after the label key, e.g. texts "Net assets", "1,000.00 USD"
     * give "1,000.00 USD"; with key absent, indexOf is -1 and the first text comes back.
     */
    private fun valueOf(view: View, key: String): String { val t = Boot.texts(view); return t[t.indexOf(key) + 1] }

    /**
     * The last P/L fragment among the account's children; last() throws when there is none.
     */
    private fun pl(account: AccountFragment) = account.childFragmentManager.fragments.filterIsInstance<ProfitAndLossInformationFragment>().last()

    private fun plRows(account: AccountFragment) = Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListRow>(pl(account).requireView())

    /**
     * Today's local date in the form the P/L rows show it; its first 7 and 4 characters give the
     * month and year forms.
     */
    private val today get() = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd"))

    @Test
    fun accountTabShowsBalanceAndPLInformation() {
        stubs.Market.setWalk(0.3, 0.4, 0)   // prices hold still: the margin follows them
        val activity = Boot.start()
        Boot.login(activity)
        jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition(11, jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode.BUY, 10000)
        val account = account(activity)
        // Each poll first moves the clock 1 s so the margin poll can come due, until the
        // placeholder "- USD" gives way to a figure.
        Boot.waitUntil { idle(1000); valueOf(account.requireView(), "Net assets") != "- USD" }
        // Formatted as the screen shows it: grouping separators and two decimals, then the
        // currency.
        assertEquals(String.format("%,.2f USD", App.accountMarginInfo!!.netAssets), valueOf(account.requireView(), "Net assets"))
        // the required margin of the 10,000 EUR/USD bought: ten trade units' margin, as the rate list shows it
        Boot.waitUntil { idle(1000); valueOf(account.requireView(), "Required margin") == String.format("%,.2f USD", jp.co.ixriria.ispeedfx.ng.Symbols.getMargin(11) * 10) }

        // P/L information: the rows of APIGetPLInfo, and a row's details in the dialog
        tapSegment(account, R.id.account_mode_select, 1)
        // Rows arrive from the stub server after the segment tap, so wait before reading the first
        // one's date.
        Boot.waitUntil { plRows(account).isNotEmpty() }
        assertEquals(today, Boot.texts(plRows(account).first()).first())
        assertEquals(View.GONE, account.requireView().findViewById<View>(R.id.account_pl_demo_over).visibility)
        Boot.tap(plRows(account).first())
        // The row tap opens the detail dialog, the latest one shown.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(Boot.texts(dialog.window!!.decorView).containsAll(listOf("P/L details", today, "Pair：All")))
        // its question mark shows the disclaimer, its back button closes it
        Boot.tap(dialog.findViewById(R.id.pl_dialog_disclaimer_question_area))
        val disclaimer = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(Boot.texts(disclaimer.window!!.decorView).contains("About P/L"))
        Boot.tap(disclaimer.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
        Boot.tap(dialog.findViewById(R.id.pl_dialog_back_button_area))
        // Lets the dismissal run before isShowing is checked.
        idle(100)
        assertTrue(!dialog.isShowing)

        // The currency picker narrows the P/L to one pair
        Boot.tap(account.requireView().findViewById(R.id.account_pl_symbol_button))
        // Robolectric records the picker's start instead of running it, so the test builds
        // RelayActivity from that intent itself and later hands its result back with
        // receiveResult.
        val started = shadowOf(activity).nextStartedActivityForResult
        val relay = Robolectric.buildActivity(RelayActivity::class.java, started.intent).setup()
        idle(100)
        Boot.tap(Boot.views<jp.co.ixriria.ispeedfx.ng.listview.NGListRow>(relay.get().window.decorView).first { "EUR/USD" in Boot.texts(it) })
        Boot.waitUntil { relay.get().isFinishing }
        shadowOf(activity).receiveResult(started.intent, shadowOf(relay.get()).resultCode, shadowOf(relay.get()).resultIntent)
        // Ends the relay as Android would after it finished.
        relay.pause().stop().destroy()
        idle(500)
        // The button shows the chosen pair followed by ▼.
        assertEquals("EUR/USD▼", account.requireView().findViewById<android.widget.Button>(R.id.account_pl_symbol_button).text)
        Boot.waitUntil { pl(account).currencyPairCode == 11 && plRows(account).isNotEmpty() }
    }

    @Test
    fun theHkdBooksAccountIsShownInHkd() {
        val activity = Boot.start()
        Boot.login(activity, "HH0001")
        val account = account(activity)
        Boot.waitUntil { idle(1000); valueOf(account.requireView(), "Net assets") != "- HKD" }
        // a new customer's cash, in HKD
        assertEquals(String.format("%,.2f HKD", stubs.Trading.initialCash * stubs.Market.hkdPerUsd), valueOf(account.requireView(), "Net assets"))
        // and the book's currency balance row of the same poll
        assertEquals(stubs.Trading.initialCash * stubs.Market.hkdPerUsd, App.instance.currencyBalance[jp.co.ixriria.ispeedfx.fxapi.hayabusa.CurrencyCode.HKD]!!.balance, 0.01)
    }

    @Test
    fun theTermSetsThePeriodAndTheDateForm() {
        val activity = Boot.start()
        Boot.login(activity)
        val account = account(activity)
        tapSegment(account, R.id.account_mode_select, 1)
        Boot.waitUntil(clock = true) { plRows(account).isNotEmpty() }
        tapSegment(account, R.id.pl_term_mode_select, 2) // month
        // Segment index 2 gives termTypeCode 3 and the month form, index 3 gives 4 and the year
        // form, each checked against the first row's label.
        Boot.waitUntil(clock = true) { pl(account).termTypeCode == 3 && Boot.texts(plRows(account).first()).first() == today.substring(0, 7) }
        tapSegment(account, R.id.pl_term_mode_select, 3) // year
        Boot.waitUntil(clock = true) { pl(account).termTypeCode == 4 && Boot.texts(plRows(account).first()).first() == today.substring(0, 4) }
    }

}
