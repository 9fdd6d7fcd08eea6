/*
 * Robolectric tests of the rate list's settings screen, which the market toolbar opens in a
 * RelayActivity. openConfig first waits until the rate list shows every stub pair in the stub's
 * order, so later assertions can compare against codes. One test toggles pair 11, drags the last
 * row to the top and saves. The other toggles a row and cancels. Each then checks the list that
 * the market tab shows.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.ixriria.ispeedfx.Boot
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.market.Drive.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PriceListConfigTest {
    @After fun close() = Drive.close()

    private val codes = StubServer.symbols.map { it[0].toInt() }   // the stub's pairs, in its list's order
    private fun shown(a: MainActivity) = find<PriceDetailFragment>(a)?.view?.let { views<PriceListRow>(it) }?.map { it.currencyPairCode }

    /** The market tab's settings button, then the settings screen it starts. */
    private fun openConfig(a: MainActivity): Pair<RelayActivity, PriceListConfigFragment> {
        // Until every pair is listed in order, the list the later assertions start from would not
        // be codes.
        Boot.waitUntil(10, clock = true) { shown(a) == codes }
        val market = a.supportFragmentManager.findFragmentById(R.id.container) as MarketFragment
        Boot.tap(market.toolbar!!.findViewById(R.id.bar_button_right1))
        val relay = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        Boot.waitUntil(5, clock = true) { relay.supportFragmentManager.fragments.any { it is PriceListConfigFragment } }
        return relay to relay.supportFragmentManager.fragments.first { it is PriceListConfigFragment } as PriceListConfigFragment
    }
    private fun rows(f: PriceListConfigFragment) = views<PriceConfigRow>(f.view!!)
    private fun tapBar(f: PriceListConfigFragment, id: Int) = Boot.tap(f.toolbar!!.findViewById(id))

    @Test fun choosingAndDraggingPairsChangesTheRateList() {
        val a = Drive.boot()
        val (relay, config) = openConfig(a)
        // Tapping pair 11's touch area toggles its choice; the final assertion expects 11 to be
        // absent, so the tap turns it off.
        Boot.tap(rows(config).first { it.record?.currencyPairCode == 11 }.findViewById(R.id.touch_area))
        val last = rows(config).last()
        val dragger = last.findViewById<View>(R.id.dragger)
        val t = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) = dragger.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, y, 0))
        // Move coordinates are relative to the dragger, so going from 1000 to 1000 - top - 1 lifts
        // the row by its top plus one pixel, just past the first row. With last.top 900, for
        // example, the move goes to y 99.
        touch(MotionEvent.ACTION_DOWN, 1000f); touch(MotionEvent.ACTION_MOVE, 1000f - last.top - 1); touch(MotionEvent.ACTION_UP, 0f)
        // The order changes at once while the screen is still open; saving is what carries it to
        // the rate list.
        assertEquals(listOf(codes.last()) + codes.dropLast(1), rows(config).map { it.record?.currencyPairCode })
        Boot.waitUntil(1, clock = true) { !relay.window.decorView.isLayoutRequested }
        tapBar(config, R.id.bar_button_right1)
        assertTrue(relay.isFinishing)
        // Expected: the last pair moved first, then 11 removed. For example, codes [1, 11, 27]
        // give [27, 1].
        Boot.waitUntil(5, clock = true) { shown(a) == listOf(codes.last()) + codes.dropLast(1) - 11 }
    }

    @Test fun cancelLeavesTheListAsItWas() {
        val a = Drive.boot()
        val (relay, config) = openConfig(a)
        Boot.tap(rows(config).first().findViewById(R.id.touch_area))
        tapBar(config, R.id.bar_button_left1)
        assertTrue(relay.isFinishing)
        // With a condition that is true at once, this call only lets the app advance before the
        // unchanged list is compared.
        Boot.waitUntil(1, clock = true) { true }
        assertEquals(codes, shown(a))
    }
}
