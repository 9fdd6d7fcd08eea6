/*
 * Robolectric tests of the market tab's rate list and swap page against the stub market. Prices
 * are frozen before each test with Market.setWalk and set by the test with setBid. close restores
 * the walk, the rate-selection preference and the market view state, so later tests start from
 * those values. Rows are found by walking the PriceDetailFragment's view tree, and bids are read
 * from each row's price. Visitor tests dismiss the login dialog and wait for the list to settle
 * before tapping. Member tests log in, then check prices over the socket and the margins derived
 * from them.
 */
package jp.co.ixriria.ispeedfx.market

import android.os.SystemClock
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.StreamingFragment
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.listview.NGListCommandView
import jp.co.ixriria.ispeedfx.preferences.ALWAYS_SELECT_COMMAND
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class RateListTest {
    // Prices hold still between the test's own changes (the walk would move a set bid on before a poll reads it).
    @Before fun holdPrices() = Market.setWalk(0.3, 0.4, 0)
    @After fun close() { Drive.close(); App.preferences.rateSelection = NGFXViews.asSpeed; Market.setWalk(0.3, 0.4, 500); ViewState.market = NGFXViews.marketDetail }

    private fun rows(a: MainActivity) = find<PriceDetailFragment>(a)?.view?.let { views<PriceListRow>(it) } ?: emptyList()
    /**
     * Null while the pair has no row or no price yet, so waits that compare it with a number keep
     * polling.
     */
    private fun bid(a: MainActivity, pair: Int) = rows(a).firstOrNull { it.currencyPairCode == pair }?.price?.bidClose

    @Test fun rateListShowsEveryPairAndFollowsThePolledPrices() {
        val a = Drive.boot()
        // Waits for the full list in the stub's order and for at least three rows that already
        // hold a price.
        Boot.waitUntil(clock = true) { rows(a).map { it.currencyPairCode } == StubServer.symbols.map { it[0].toInt() } && rows(a).count { it.price != null } >= 3 }
        Market.setBid(11, 1.23456)
        Boot.waitUntil(clock = true) { bid(a, 11) == 1.23456 }
    }

    @Test fun liveLoginStreamsRatesOverTheSocket() {
        val a = Drive.boot()
        Boot.login(a)
        Market.setBid(1, 161.234)
        // After login the new bid has to arrive over the socket rather than through polling.
        Boot.waitUntil(clock = true) { bid(a, 1) == 161.234 }
    }

    /**
     * Waits as a user does after dismissing the login: until the list has settled, its rows standing unchanged for
     * 500 ms (the rebuild that refreshModel posts 100 ms later removes the rows and cancels a touch on one).
     */
    private fun settle(a: MainActivity) {
        var first: PriceListRow? = null
        var since = 0L
        Boot.waitUntil(5, clock = true) {
            val now = rows(a).firstOrNull()
            // Compares by identity: a rebuilt list gives a new first row object, which restarts
            // the 500 ms count.
            if (now !== first) { first = now; since = SystemClock.uptimeMillis() }
            // The login dialog must be gone too, since it was dismissed just before and a tap
            // under it would not reach the row.
            find<LoginFragment>(a) == null && now != null && SystemClock.uptimeMillis() - since >= 500
        }
    }

    /**
     * Segment 2 of the market tab is the swap page.
     */
    private fun swapPage(a: MainActivity) = Boot.tapSegment(find<MarketFragment>(a)!!.requireView().findViewById(R.id.segmented), 2)
    private fun margin(a: MainActivity, pair: Int) =
        find<PriceSwapFragment>(a)?.view?.let { v -> views<PriceSwapRow>(v).firstOrNull { it.currencyPairCode == pair } }?.marginLabel?.text

    @Test fun aMembersSwapPageShowsTheMarginOfATradeUnitFromTheSocketsRatio() {
        val a = Drive.boot()
        Boot.login(a)
        Market.setBid(11, 1.08500)   // EUR/USD, ask 1.08504: a mid of 1.08502
        swapPage(a)
        // Worked example: 1,000 × 1.08502 is 1,085.02. With a leverage of 25 that is 43.4008, and
        // rounding up to the cent gives 43.41.
        val unit = Math.ceil(1_000 * 1.08502 / Market.leverage * 100) / 100   // the trade unit's margin, up to the cent
        // %,.2f groups thousands and keeps two decimals, the form the label is compared in.
        Boot.waitUntil(clock = true) { margin(a, 11) == String.format("%,.2f", unit) }
        // The Trade tab's streaming page: the margin of its 10,000 is ten trade units'
        OrderTestSupport.trade(a, 1, "EUR/USD")
        fun shown() = find<StreamingFragment>(a)?.takeIf { it.view != null }?.quantityRow?.initmr_text?.takeIf { it.isShown }?.text?.toString()
        // Ten times the rounded unit, not the 10,000 recomputed: 43.41 gives 434.10 USD.
        Boot.waitUntil(clock = true) { shown() == String.format("%,.2f USD", unit * 10) }
    }

    @Test fun theHkdBooksSwapPageShowsTheMarginInHkd() {
        val a = Drive.boot()
        Boot.login(a, "HH0001")
        Market.setBid(11, 1.08500); Market.setBid(27, 7.80000)   // mids 1.08502 and, USD/HKD, 7.80002
        swapPage(a)
        // The USD margin is multiplied by the USD/HKD mid before the rounding up, so the cent
        // rounding applies to the HKD amount.
        Boot.waitUntil(clock = true) { margin(a, 11) == String.format("%,.2f", Math.ceil(1_000 * 1.08502 / Market.leverage * 7.80002 * 100) / 100) }
    }

    @Test fun aVisitorTappingARowIsAskedToLogIn() {
        val a = Drive.boot()
        find<LoginFragment>(a)!!.dismiss()
        settle(a)
        Boot.tap(rows(a).first())
        Boot.waitUntil(5, clock = true) { find<LoginFragment>(a)?.isResumed == true }
    }

    @Test fun aRowsCommandStripOpensTheChartForAVisitorAndAsksLoginForAnOrder() {
        // Set before boot; close sets it back to asSpeed.
        App.preferences.rateSelection = ALWAYS_SELECT_COMMAND
        val a = Drive.boot()
        find<LoginFragment>(a)!!.dismiss()
        settle(a)
        // With this preference, a tap on the row brings up a command strip, which the next wait
        // looks for in the window.
        Boot.tap(rows(a).first { it.currencyPairCode == 11 })
        Boot.waitUntil(clock = true) { views<NGListCommandView>(a.window.decorView).isNotEmpty() }
        val strip = views<NGListCommandView>(a.window.decorView).first()
        Boot.tap(strip.findViewById(R.id.button1))   // new order
        Boot.waitUntil(5, clock = true) { find<LoginFragment>(a)?.isResumed == true }
        find<LoginFragment>(a)!!.dismiss()
        Boot.tap(strip.findViewById(R.id.button4))   // chart
        // The chart opens as a visitor, unlike the order button, which asked for login.
        Boot.waitUntil(5, clock = true) { a.supportFragmentManager.findFragmentById(R.id.container) is MultiChartRootFragment }
    }

    @Test fun economicAndRatioPagesAreSegmentsOfTheMarketTab() {
        val a = Drive.boot()
        Drive.page(a, 4)
        Boot.waitUntil(10, clock = true) { find<EconomicCalendarFragment>(a)?.isResumed == true }
        Drive.page(a, 5)
        Boot.waitUntil(10, clock = true) { find<BuySellRatioFragment>(a)?.isResumed == true }
    }
}
