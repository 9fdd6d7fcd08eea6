/*
 * Tests the buy/sell ratio page and the price distribution it opens. openRatios moves the pager
 * and waits until the ratio fragment is resumed and shows rows. A row's distribution button starts
 * a RelayActivity, reached through Drive.relay, which hosts PriceDistributionFragment. rates reads
 * that fragment's rate texts only once its adapter holds 20 levels, so a list still filling reads
 * as empty. A visitor gets the login cover and no ratios.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.ixriria.ispeedfx.Boot
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market

@RunWith(RobolectricTestRunner::class)
class BuySellRatioTest {
    @After fun close() = Drive.close()

    /**
     * Gives an empty list while the fragment or its view is missing, so waits can poll before the
     * page exists.
     */
    private fun ratioRows(a: MainActivity) = find<BuySellRatioFragment>(a)?.view?.let { views<BuySellRatioRow>(it) } ?: emptyList()
    private fun openRatios(a: MainActivity) {
        Drive.page(a, 5)
        Boot.waitUntil(clock = true) { find<BuySellRatioFragment>(a)?.isResumed == true && ratioRows(a).isNotEmpty() }
    }
    /**
     * Returns null until the relay has added the fragment, which lets waits poll it.
     */
    private fun distribution(relay: RelayActivity): PriceDistributionFragment? =
        relay.supportFragmentManager.fragments.firstOrNull { it is PriceDistributionFragment } as PriceDistributionFragment?
    /** The rates of the shown rows, once the list holds its twenty levels. */
    private fun rates(f: PriceDistributionFragment) = if (f.priceDistributionListView?.adapter?.count != 20) emptyList()
        else views<TextView>(f.view!!).filter { it.id == R.id.distribution_rate_text }.map { it.text.toString() }

    @Test fun aMemberSeesTheRatiosAndOpensAPairsPriceDistribution() {
        val a = Drive.boot()
        Boot.login(a)
        Market.setBid(1, Market.bid(1) + 20.0) // far above the day's open: the stub's sell share tops out at 95%
        openRatios(a)
        fun usdJpy() = ratioRows(a).first { it.currencyPairCode == 1 }
        Boot.waitUntil(90, clock = true) { usdJpy().firstRatioText?.text == "95%" && usdJpy().secondRatioText?.text == "5%" }   // past one 60 s poll, on a loaded machine
        Boot.tap(usdJpy().priceDistributionButton!!)
        val relay = Drive.relay(a)
        // Looks the fragment up again on each poll, and passes only when its list holds all twenty
        // rates.
        Boot.waitUntil(clock = true) { distribution(relay)?.view?.let { rates(distribution(relay)!!).isNotEmpty() } == true }
        val f = distribution(relay)!!
        assertEquals("USD/JPY\u25BC", f.symbolButton!!.text.toString())
        // The USD/JPY rates have three decimals. The EUR/USD check later expects five, which shows
        // that the list reloaded for the new pair.
        assertTrue(rates(f).all { it.matches(Regex("\\d+\\.\\d{3}")) })
    }

    @Test fun theDistributionFollowsThePairChosenInTheSymbolDialog() {
        val a = Drive.boot()
        Boot.login(a)
        openRatios(a)
        Boot.tap(ratioRows(a).first { it.currencyPairCode == 1 }.priceDistributionButton!!)
        val relay = Drive.relay(a)
        Boot.waitUntil(clock = true) { distribution(relay)?.view?.let { rates(distribution(relay)!!).isNotEmpty() } == true }
        Boot.tap(distribution(relay)!!.symbolButton!!)
        Boot.waitUntil(5, clock = true) { relay.supportFragmentManager.fragments.any { it is SymbolSelectDialog } }
        val dialog = relay.supportFragmentManager.fragments.first { it is SymbolSelectDialog } as SymbolSelectDialog
        // The pair is picked by the toggle's on-text, so it does not depend on where the toggle
        // sits in the dialog.
        Boot.tap(views<ToggleButton>(dialog.dialog!!.window!!.decorView).first { it.textOn == "EUR/USD" })
        Boot.waitUntil(clock = true) { rates(distribution(relay)!!).let { r -> r.isNotEmpty() && r.all { it.matches(Regex("\\d+\\.\\d{5}")) } } }
        assertEquals("EUR/USD\u25BC", distribution(relay)!!.symbolButton!!.text.toString())
    }

    @Test fun aVisitorSeesTheLoginCoverAndNoRatios() {
        val a = Drive.boot()
        // The boot's login dialog is dismissed, so the app stays a visitor.
        find<LoginFragment>(a)!!.dismiss()
        openRatios(a)
        // The condition always holds, so this only lets 2 s pass; a late ratio load would show
        // before the asserts.
        Boot.waitUntil(2, clock = true) { true }
        val cover = find<BuySellRatioFragment>(a)!!.view!!.findViewById<View>(R.id.login_cover)
        assertEquals(View.VISIBLE, cover.visibility)
        // Every row must have no ratio, and an empty list also passes.
        assertTrue(ratioRows(a).all { it.ratio == null })
    }
}
