/*
 * Keeps the latest market price per currency pair code from a market info API run through the
 * shared invoker. start registers as listener and invokes the API with the invoker's interval.
 * Each accepted result updates or creates a cached PLRow per pair and passes only new or changed
 * rows to the listener, with the result time. currentPrice, currentPriceRow and allRows read that
 * cache, and isStarted follows listenerID.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.foundation.BidAskPrice
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMarketInfo
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.ng.BaseRow

class PLPriceSupplier : PriceSupplier(), APIInvokerListener {
    private var invokeID: Int = 0
    private var listenerID: Int = 0
    override val isStarted: Boolean
        get() = listenerID > 0

    override fun start() {
        // A second start while registered does nothing.
        if (this.listenerID > 0) return

        listenerID = APIInvoker.shared.addListener(this)
        val api: APIGetMarketInfo = APIGetMarketInfo()
        api.interval = APIInvoker.shared.interval
        invokeID = APIInvoker.shared.invoke(listenerID, api)
    }

    override fun stop() {
        // Unregisters only; the cache and updatedTime are kept, so prices stay readable after
        // stop.
        APIInvoker.shared.removeListener(listenerID)
        listenerID = 0
        invokeID = 0
    }

    override fun currentPrice(currencyPairCode: Int): BidAskPrice? {
        val row = currentPriceRow(currencyPairCode)

        return if (row == null) {
            null
        } else {
            BidAskPrice(row.bidClose, row.askClose)
        }
    }

    override fun currentPriceRow(currencyPairCode: Int): NGAPIGetPrice.Row? {
        return prices[currencyPairCode]
    }


    /**
     * Cache keyed by currency pair code. Known rows are changed in place, so rows handed out
     * earlier show later values.
     */
    private var prices: MutableMap<Int, NGAPIGetPrice.PLRow> = mutableMapOf<Int, NGAPIGetPrice.PLRow>()

    override fun onReceiveResult(api: API, result: APIResult) {
        // A result without rows, or from a call other than the current one, is ignored.
        val rows: List<BaseRow>? = result.rows ?: return
        if (api.invokeID != invokeID) return

        val doneRows = mutableListOf<NGAPIGetPrice.Row>()
        // Rows are taken as market info rows. A pair seen for the first time is always reported; a
        // known pair is reported only when it changed.
        for (row in rows as List<APIGetMarketInfo.Row>) {
            val ccyCode = row.currencyPairCode
            val savedRow = prices[ccyCode]
            if (savedRow == null) {
                val newRow = NGAPIGetPrice.PLRow(row)
                prices[ccyCode] = newRow
                doneRows.add(newRow)
            } else {
                if (updateWithAPIGetMarketInfoRow(savedRow, row)) {
                    doneRows.add(savedRow)
                }
            }
        }
        // The time update and listener call happen on every accepted result, even when doneRows is
        // empty.
        updatedTime = result.time
        listener?.onReceivePrice(this, doneRows, updatedTime)
    }

    override fun onError(api: API, error: String) {
        listener?.onError(this, error)
    }

    /**
     * Returns false and leaves the row untouched when both close dates and the margin match.
     * Otherwise the tick indicators compare old closes with new ones (bid 110.20 to 110.25 gives
     * UP), but only if an old close is positive; if neither is, the indicators stay as they were.
     * The source row is then replaced and the old closes are kept as previous closes.
     */
    fun updateWithAPIGetMarketInfoRow(row: NGAPIGetPrice.PLRow, getMarketInfoRow: APIGetMarketInfo.Row): Boolean {
        if (row.bidCloseDate == getMarketInfoRow.bidCloseDate &&
                row.askCloseDate == getMarketInfoRow.askCloseDate &&
                row.margin == getMarketInfoRow.margin
        ) {
            // 変化がなければ更新しない
            return false
        }

        val previousBidClose = row.bidClose
        val previousAskClose = row.askClose

        val newBidClose = getMarketInfoRow.bidClose
        val newAskClose = getMarketInfoRow.askClose

        if (0 < row.bidClose || 0 < row.askClose) {
            if (previousBidClose < newBidClose) {
                row.bidIndicator = TickIndicator.UP
            } else if (previousBidClose > newBidClose) {
                row.bidIndicator = TickIndicator.DOWN
            } else {
                row.bidIndicator = TickIndicator.NEUTRAL
            }

            if (previousAskClose < newAskClose) {
                row.askIndicator = TickIndicator.UP
            } else if (previousAskClose > newAskClose) {
                row.askIndicator = TickIndicator.DOWN
            } else {
                row.askIndicator = TickIndicator.NEUTRAL
            }
        }

        row.getMarketInfoRow = getMarketInfoRow

        row.bidPreviousClose = previousBidClose
        row.askPreviousClose = previousAskClose

        return true
    }

    /// 最後にデータを更新した時刻
    var updatedTime: Long = 0
        private set

    override fun lastUpdatedTime(): Long {
        return updatedTime
    }

    /**
     * Returns a new array of the cached rows in the order pairs were first seen; the rows
     * themselves are shared with the cache.
     */
    override fun allRows(): Array<NGAPIGetPrice.Row> {
        return prices.values.toTypedArray<NGAPIGetPrice.Row>()
    }
}
