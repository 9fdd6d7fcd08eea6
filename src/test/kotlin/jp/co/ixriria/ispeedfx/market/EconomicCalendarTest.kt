/*
 * Robolectric tests of the market tab's economic calendar page. Each test boots through Drive,
 * turns the tab's pager to segment 4 and waits until rows appear. The helpers read each row back
 * as its label texts joined by spaces, then reduce it to the indicator name it contains, so
 * assertions compare names and their order. The filter test goes through the settings
 * RelayActivity and back, and relies on Drive.relay and Drive.back to pause, stop and resume the
 * activities in the order Android would.
 */
package jp.co.ixriria.ispeedfx.market

import jp.co.ixriria.ispeedfx.Boot
import android.view.View
import android.widget.TextView
import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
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

@RunWith(RobolectricTestRunner::class)
class EconomicCalendarTest {
    /**
     * Drive.close destroys any relays still on its stack, then closes the main activity and resets
     * the price hub.
     */
    @After fun close() = Drive.close()

    /** The shown indicators as "country name" texts of the rows, in order. */
    private fun shown(a: MainActivity) = find<EconomicCalendarFragment>(a)?.view?.let { views<EconomicRow>(it) }
        ?.map { r -> views<TextView>(r).joinToString(" ") { it.text } } ?: emptyList()
    /**
     * first throws NoSuchElementException when a row contains none of the six names, so an
     * unexpected row fails the test rather than being skipped.
     */
    private fun names(a: MainActivity) = shown(a).map { s -> listOf("Trade balance", "Retail sales", "ZEW survey", "Consumer prices",
        "Industrial production", "Employment change").first { s.contains(it) } }

    private fun openCalendar(a: MainActivity) {
        Drive.page(a, 4)
        // shown returns an empty list until the fragment exists and holds rows, so this one wait
        // covers both the page turn and the data arriving.
        Boot.waitUntil(10, clock = true) { shown(a).isNotEmpty() }
    }

    @Test fun theCalendarShowsTheDaysIndicatorsOfTheChosenCountriesInTimeOrder() {
        val a = Drive.boot()
        openCalendar(a)
        // Importance one star and up, from yesterday to tomorrow, Singapore switched off by default.
        assertEquals(listOf("Trade balance", "ZEW survey", "Retail sales", "Consumer prices"), names(a))
        assertTrue(shown(a)[0].contains("-0.15T"))   // a past indicator shows its result
        assertFalse(shown(a)[2].contains("0.5%"))    // a coming one does not yet
    }

    @Test fun theFilterScreenNarrowsTheListToTwoStars() {
        val a = Drive.boot()
        openCalendar(a)
        val market = a.supportFragmentManager.findFragmentById(R.id.container) as MarketFragment
        Boot.tap(market.toolbar!!.findViewById(R.id.bar_button_right1))
        val relay = Drive.relay(a)
        // The relay adds its fragment after setup, so the test waits for it before looking it up.
        Boot.waitUntil(5, clock = true) { relay.supportFragmentManager.fragments.any { it is EconomicCalendarConfigFragment } }
        val config = relay.supportFragmentManager.fragments.first { it is EconomicCalendarConfigFragment }
        val importance = config.view!!.findViewById<SegmentedControl>(R.id.importance_segmented)
        Boot.tapSegment(importance, 2) // two stars
        Boot.tap(config.view!!.findViewById(R.id.decide_button))
        assertTrue(relay.isFinishing)
        Drive.back()
        // Only the two-star indicators remain, in the same time order as before.
        Boot.waitUntil(10, clock = true) { names(a) == listOf("Retail sales", "Consumer prices") }
    }
}
