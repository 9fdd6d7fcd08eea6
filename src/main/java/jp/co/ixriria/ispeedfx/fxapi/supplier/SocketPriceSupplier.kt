/*
 * Keeps the latest price row for each currency pair code, built from two socket messages: a price
 * feed for every pair in APIInvoker's list and a margin-ratio feed. start registers with the
 * shared connector, sends both requests and stores their unique numbers; stop cancels those two
 * requests, zeroes the numbers and unregisters. Incoming results are routed by type to a handler
 * that updates or creates a SocketRow in the prices map and then tells the listener which rows
 * changed and when. currentPrice, currentPriceRow and allRows read that same map, so they show
 * whatever the last message left there.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAskPrice
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunFeed
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunMarginRatio

/**
 * ソケットの価格電文・証拠金率電文を受信し、価格を配信する
 */
class SocketPriceSupplier : PriceSupplier(), SocketConnector.Listener {


    /**
     * Set only after both requests are sent; it blocks a second set of requests until stop clears
     * it.
     */
    override var isStarted: Boolean = false

    private val connector: SocketConnector = SocketConnector.shared
    /**
     * Read once when the object is built; a list that is empty then keeps start from requesting
     * anything.
     */
    private val allCurrencyPairCodes: List<Int> = APIInvoker.shared.allCurrencyPairs
    /**
     * Keyed by currency pair code; entries are never removed, stop included, so old prices stay
     * readable after stopping.
     */
    private var prices: MutableMap<Int, NGAPIGetPrice.SocketRow> = mutableMapOf()

    /** 価格電文のユニークNo */
    private var feedUniqueNo: Int = 0
    /** 証拠金率電文のユニークNo */
    private var marginRatioUniqueNo: Int = 0
    /** 最終更新日時 */
    private var updatedTime: Long = 0

    override fun lastUpdatedTime(): Long {
        return updatedTime
    }

    override fun start() {
        // Registration happens before the guards, so a start that returns early still leaves this
        // object listening.
        this.connector.addListener(this)
        if (isStarted) return
        if (this.allCurrencyPairCodes.isEmpty()) return
        this.isStarted = true

        val feedRequest = DenbunFeed.Request(currencyPairCodes = allCurrencyPairCodes)
        val marginRatioRequest = DenbunMarginRatio.Request()

        // These numbers are what stop passes to stopDenbun, so they must be kept until then.
        this.feedUniqueNo = this.connector.requestDenbun(feedRequest)
        this.marginRatioUniqueNo = this.connector.requestDenbun(marginRatioRequest)
    }

    override fun stop() {
        this.connector.stopDenbun(uniqueNo = this.feedUniqueNo)
        this.connector.stopDenbun(uniqueNo = this.marginRatioUniqueNo)
        this.feedUniqueNo = 0
        this.marginRatioUniqueNo = 0
        this.connector.removeListener(this)
        this.isStarted = false
    }

    /**
     * 指定された通貨ペアの最新のBID/ASK価格を取得する
     * @param  currencyPairCode  通貨ペアコード
     * @return 最新のBID/ASK価格
     */
    override fun currentPrice(currencyPairCode: Int): BidAskPrice? {
        // Built from the stored close values only; null when no message has yet carried this pair.
        return currentPriceRow(currencyPairCode = currencyPairCode)?.let {
            BidAskPrice(bid = it.bidClose, ask = it.askClose)
        }
    }

    /**
     * 指定された通貨ペアの最新の価格行を取得する
     * @param  currencyPairCode  通貨ペアコード
     * @return 最新の価格行
     */
    override fun currentPriceRow(currencyPairCode: Int): NGAPIGetPrice.Row? {
        return prices[currencyPairCode]
    }

    /**
     * 全通貨の最新の価格行を取得する
     * @return 最新の価格行
     */
    override fun allRows(): Array<NGAPIGetPrice.Row> {
        // The array is new, but it holds the same row objects that later messages go on updating.
        return prices.values.toTypedArray()
    }

    /**
     * Unlike the chart supplier, results are matched by type only, not by unique number, and other
     * types are ignored.
     */
    override fun onReceiveDenbun(connector: SocketConnector, denbun: DenbunResult) {
        when (denbun) {
            is DenbunFeed.Result -> handleFeedDenbun(denbun)
            is DenbunMarginRatio.Result -> handleMarginRatioDenbun(denbun)
        }
    }

    override fun onError(connector: SocketConnector, error: SocketConnector.ErrorReason) {
        // Errors are only logged; the listener is not told.
        App.log("error=${error.toString()}")

    }

    //region socket
    /**
     * APIのFeed電文を受信
     *
     * @param    denbun   受信データ
     */
    private fun handleFeedDenbun(denbun: DenbunFeed.Result) {
        // Each row in one message yields one entry here, new or existing, and all of them go to
        // the listener together.
        val updated = arrayListOf<NGAPIGetPrice.SocketRow>()
        denbun.rows.forEach { feedRow ->
            val price = prices[feedRow.currencyPairCode]
            if (price != null) {
                price.update(feedRow)
                updated.add(price)
            } else {
                val newPrice = NGAPIGetPrice.SocketRow()
                newPrice.update(row = feedRow)
                prices[feedRow.currencyPairCode] = newPrice
                updated.add(newPrice)
            }
        }

        // An empty message changes neither updatedTime nor the listener.
        if (updated.isNotEmpty()) {
            updatedTime = NGDate.now()
            listener?.onReceivePrice(priceSupplier = this, rows = updated, time = updatedTime)
        }
    }

    /**
     * APIの証拠金率電文を受信
     *
     * @param    denbun   受信データ
     */
    private fun handleMarginRatioDenbun(denbun: DenbunMarginRatio.Result) {
        val updated = arrayListOf<NGAPIGetPrice.SocketRow>()
        denbun.rows.forEach { marginRatioRow ->
            val price = prices[marginRatioRow.currencyPairCode]
            if (price != null) {
                price.marginRatio = marginRatioRow.marginRatio
                updated.add(price)
            } else {
                // A pair first seen in the margin-ratio feed gets a row with only marginRatio set;
                // its prices and pair code stay at their defaults until a feed row arrives.
                val newPrice = NGAPIGetPrice.SocketRow()
                newPrice.marginRatio = marginRatioRow.marginRatio
                prices[marginRatioRow.currencyPairCode] = newPrice
                updated.add(newPrice)
            }
        }

        if (updated.isNotEmpty()) {
            updatedTime = NGDate.now()
            listener?.onReceivePrice(priceSupplier = this, rows = updated, time = updatedTime)
        }
    }

    private fun NGAPIGetPrice.SocketRow.update(row: DenbunFeed.ResultRow) {
        // The closes are captured before they are overwritten, because the tick direction and the
        // previous-close fields below need the old values.
        val previousBid = this.bidClose
        val previousAsk = this.askClose
        val currentBid = row.bidClose
        val currentAsk = row.askClose

        // A pair code of 0 means none was sent, so the stored code stays.
        if (row.currencyPairCode != 0) {
            this.currencyPairCode = row.currencyPairCode
        }
        // A NaN field means no change: the stored value stays, so a partial message updates only
        // the fields it carries.
        this.bidClose = if (row.bidClose.isNaN()) this.bidClose else row.bidClose
        this.askClose = if (row.askClose.isNaN()) this.askClose else row.askClose
        this.bidOpen = if (row.bidOpen.isNaN()) this.bidOpen else row.bidOpen
        this.askOpen = if (row.askOpen.isNaN()) this.askOpen else row.askOpen
        this.bidHigh = if (row.bidHigh.isNaN()) this.bidHigh else row.bidHigh
        this.askHigh = if (row.askHigh.isNaN()) this.askHigh else row.askHigh
        this.bidLow = if (row.bidLow.isNaN()) this.bidLow else row.bidLow
        this.askLow = if (row.askLow.isNaN()) this.askLow else row.askLow
        this.bidCloseChange = if (row.bidChange.isNaN()) this.bidCloseChange else row.bidChange
        this.askCloseChange = if (row.askChange.isNaN()) this.askCloseChange else row.askChange
        // A time of 0 leaves both close dates as they were.
        if (row.priceDayTime != 0L) {
            this.bidCloseDate = row.priceDayTime
            this.askCloseDate = row.priceDayTime
        }
        this.sellSwap = if (row.bidSwap.isNaN()) this.sellSwap else row.bidSwap
        this.buySwap = if (row.askSwap.isNaN()) this.buySwap else row.askSwap

        // TickIndicator
        if (!this.bidClose.isNaN() && !this.askClose.isNaN()) {
            // Compares the old stored close with the raw incoming one, e.g. 110.20 to 110.25 gives
            // UP. A NaN incoming close makes both tests false, so the result is NEUTRAL.
            this.bidIndicator = when {
                previousBid < currentBid -> TickIndicator.UP
                previousBid > currentBid -> TickIndicator.DOWN
                else -> TickIndicator.NEUTRAL
            }
            this.askIndicator = when {
                previousAsk < currentAsk -> TickIndicator.UP
                previousAsk > currentAsk -> TickIndicator.DOWN
                else -> TickIndicator.NEUTRAL
            }
        }

        // Set on every update, so after the first feed row they hold whatever the row held before
        // that update.
        this.bidPreviousClose = previousBid
        this.askPreviousClose = previousAsk
    }

    //endregion
}
