/*
 * Feeds OHLCData rows through appendResultRow and commitAppend and checks which candles stay.
 * commit builds each row with a fixed open, high and low on both bid and ask sides, then commits
 * the batch. A buffer of three drops its oldest candle for a new time. A row with a time already
 * kept replaces that candle and reports its index in updated.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.ng.OHLCData
import org.junit.Assert.assertEquals
import org.junit.Test

/** The chart's candle buffer: once full, new candles push out the oldest and a later update of a kept candle finds it. */
class OHLCDataTest {
    private fun OHLCData.commit(vararg bars: Pair<Long, Double>) {
        for ((t, close) in bars) appendResultRow(NGAPIGetChartData.Row().apply { time = t; bidOpen = 1.0; bidHigh = 5.0; bidLow = 0.5; bidClose = close; askOpen = 1.0; askHigh = 5.0; askLow = 0.5; askClose = close })
        commitAppend()
    }

    @Test fun anUpdateAfterTheBufferShiftedReplacesItsOwnCandle() {
        val d = OHLCData(3, 1, PeriodCode.D)
        d.commit(1L to 1.0, 2L to 2.0, 3L to 3.0)
        d.commit(4L to 4.0)
        // Time 3 sits at index 1 after the shift, so the update must land there and updated must
        // list 1.
        d.commit(3L to 3.5)
        assertEquals(listOf(2L, 3L, 4L), d.data.map { it.time })
        assertEquals(listOf(2.0, 3.5, 4.0), d.data.map { it.c })
        assertEquals(listOf(1), d.updated)
    }

    @Test fun aBatchLongerThanTheBufferKeepsTheNewestCandlesEachOnce() {
        val d = OHLCData(3, 1, PeriodCode.D)
        d.commit(1L to 1.0, 2L to 2.0, 3L to 3.0)
        // Time 7 comes twice in one batch, and the later close, 7.5, must be the one kept.
        d.commit(4L to 4.0, 5L to 5.0, 6L to 6.0, 7L to 7.0, 7L to 7.5)
        assertEquals(listOf(5L, 6L, 7L), d.data.map { it.time })
        assertEquals(listOf(5.0, 6.0, 7.5), d.data.map { it.c })
    }
}
