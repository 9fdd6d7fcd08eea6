/*
 * Loads bar data from a raw resource on the first call, keeps it in the companion object, and
 * returns the stored list on later calls.
 */
package jp.co.ixriria.ispeedfx.chart.bar

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.util.FXAPI
import jp.co.ixriria.ispeedfx.util.StreamReaderTool

internal class DummyOHLC{

    companion object {

        private var data: List<OHLC>? = null

        fun data(): List<OHLC> {
            val data = this.data
            if(data != null) return data
            val list = ArrayList<OHLC>()

            val text = StreamReaderTool.getTextFromRawResource(R.raw.dummy_ohlc)
            val body = FXAPI.parse(text).body

            // Rows with fewer than nine fields are skipped. Field 0 is read as a Long, then fields
            // 1, 3, 5, 7 and then 2, 4, 6, 8 fill the constructor in that order.
            body.forEach { f ->
                if (9 <= f.size) {
                    list.add(OHLC(
                            f[0].toLong(),
                            f[1].toDouble(), f[3].toDouble(),
                            f[5].toDouble(), f[7].toDouble(),
                            f[2].toDouble(), f[4].toDouble(), f[6].toDouble(), f[8].toDouble()))
                }
            }
            this.data = list.toList()
            return list
        }
    }
}
