/*
 * Keeps OHLC lists for each combination of currency pair, bid/ask and period in one shared
 * instance. It drops the oldest entries once more than capacity keys are held. The keys list
 * records insertion order alongside the data map, and the two are always changed together.
 */
package jp.co.ixriria.ispeedfx.multichart

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig

class MultiChartCache {

    companion object {
        val shared = MultiChartCache()
    }

    private val data = mutableMapOf<String, List<OHLC>>()

    private val keys = mutableListOf<String>()

    /**
     * Checked only when a new key is added, so lowering it takes effect on the next new insert.
     */
    var capacity: Int = 24

    // operations

    fun clear() {
        data.clear()
        keys.clear()
    }

    /**
     * Returns null when nothing is cached for the combination.
     */
    operator fun get(currencyPairCode: Int, bidAsk: BidAsk, period: Period): List<OHLC>? =
        data[createKey(currencyPairCode, bidAsk, period)]

    fun get(config: MiniChartConfig): List<OHLC>? =
        get(config.currencyPairCode, config.bidAsk, config.period)

    fun put(currencyPairCode: Int, bidAsk: BidAsk, period: Period, ohlcList: List<OHLC>) {
        val key = createKey(currencyPairCode, bidAsk, period)
        // Replacing the data of an existing key keeps that key's original place in the eviction
        // order.
        val hasKey = data.containsKey(key)
        data[key] = ohlcList
        if (!hasKey) {
            keys.add(key)
            // Evicts from the front of keys. For example, with capacity 24 the 25th distinct key
            // removes the first one inserted.
            while (capacity < keys.size) {
                val oldKey = keys.first()
                data.remove(oldKey)
                keys.removeAt(0)
            }
        }
    }

    fun put(config: MiniChartConfig, ohlcList: List<OHLC>) =
        put(config.currencyPairCode, config.bidAsk, config.period, ohlcList)

    // tech

    private fun createKey(currencyPairCode: Int, bidAsk: BidAsk, period: Period): String =
        "${currencyPairCode}_${bidAsk.rawValue}_${period.rawValue}"

}
