/*
 * Robolectric tests of the chart tab. Each test boots the app, waits for App.isBootComplete and
 * opens the chart, then clicks buttons by their label and waits with frames until the chart's
 * state matches. One test follows a bid set on the Market stub into the last candle, then switches
 * the price side, the period and the pair. The other checks that the Tick period drops the trend
 * lines and that H8 brings them back.
 */
package jp.co.ixriria.ispeedfx.trchart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.foundation.Period
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market

@RunWith(RobolectricTestRunner::class)
class TrChartTest {
    @After fun close() {
        Boot.close()
        idleFrames()
        // Puts the stub's walk back to the arguments the other tests run with, since
        // chartTabShowsCandlesAndLivePriceAndSwitches sets the third one to 0.
        Market.setWalk(0.3, 0.4, 500)
    }

    @Test fun chartTabShowsCandlesAndLivePriceAndSwitches() {
        Market.setWalk(0.3, 0.4, 0)
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val chart = openTrChart(activity)
        frames { chart.core.ohlcCount > 50 && chart.currencyPairCode == 1 }
        Market.setBid(1, 151.234)
        // ohlc may give null for the last index, and the condition then stays false, so frames
        // keeps waiting until that bar's close equals the bid set on pair 1.
        frames { chart.core.ohlc(chart.core.dataEndIndex)?.c == 151.234 }

        click(activity, "Bid")
        frames { chart.bidAsk.name == "ASK" && chart.core.ohlc(chart.core.dataEndIndex)?.c == Market.ask(1) && texts(activity).contains("Ask") }

        click(activity, "DAY")
        click(activity, "H1")
        frames { chart.period == Period.H1 && chart.core.ohlcCount > 50 && texts(activity).contains("H1") }

        click(activity, "USD/JPY")
        click(activity, "EUR/USD")
        // Each switch clicks the current label first and the new one second; for pairs, code 11 is
        // expected once EUR/USD is picked.
        frames { chart.currencyPairCode == 11 && chart.core.ohlc(chart.core.dataEndIndex)?.c == Market.ask(11) }
    }

    @Test fun tickPeriodDropsTheTechnicalsAndTheyComeBack() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val chart = openTrChart(activity)
        frames { chart.core.ohlcCount > 0 && chart.core.trends.isNotEmpty() }
        click(activity, "DAY"); click(activity, "Tick")
        frames { chart.isTick() && chart.core.trends.isEmpty() && chart.core.ohlcCount > 0 }
        click(activity, "Tick"); click(activity, "H8")
        frames { chart.period == Period.H8 && chart.core.trends.isNotEmpty() }
    }
}
