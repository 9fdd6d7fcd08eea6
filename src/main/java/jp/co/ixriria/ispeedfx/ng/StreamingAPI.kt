/*
 * Keeps the order power and the buy and sell position figures for one currency pair, filled from
 * an APIGetASSpeedData request. start() stops the previous request, then either issues a new one
 * tagged with listenerID or, when not logged in, clears the data and notifies the listener at
 * once. Results come in through onReceiveResult, which rebuilds every figure from a header row and
 * buy/sell body rows and then notifies. stop() cancels and clears without notifying.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetASSpeedData
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

/**
 * @param listenerID 呼び出し元のListenerID。API呼び出し時にこの値を渡す。
 */
class StreamingAPI(private val listenerID: Int) {

    var currencyPairCode: Int = 0
        private set

    private var asSpeedDataInvokeID: Int = 0

    /**
     * NaN means no order power has been received yet; resetData puts it back.
     */
    var orderPower: Double = Double.NaN
        private set

    var buyPositionQuantity: Int = 0
        private set
    var buyAverageRate: Double = 0.0
        private set
    var buyBookPL: Double = 0.0
        private set

    var sellPositionQuantity: Int = 0
        private set
    var sellAverageRate: Double = 0.0
        private set
    var sellBookPL: Double = 0.0
        private set

    var listener: Listener? = null

    fun start(currencyPairCode: Int) {
        // Codes for which symbol returns null are ignored, so the running request and the current
        // figures stay as they are.
        if (symbol(currencyPairCode) == null) return
        if (!App.isLogin()) {
            APIInvoker.shared.stopAPI(asSpeedDataInvokeID)
            asSpeedDataInvokeID = 0
            this.currencyPairCode = currencyPairCode
            resetData()
            listener?.onUpdateStreamingData(this)
            return
        }

        // Stopping the old invocation first means only the newest invokeID is ever matched in
        // onReceiveResult.
        APIInvoker.shared.stopAPI(asSpeedDataInvokeID)
        this.currencyPairCode = currencyPairCode
        asSpeedDataInvokeID = APIGetASSpeedData(currencyPairCode).invoke(listenerID)
    }

    fun stop() {
        APIInvoker.shared.stopAPI(asSpeedDataInvokeID)
        currencyPairCode = 0
        asSpeedDataInvokeID = 0
        resetData()
    }

    fun resetData() {
        orderPower = Double.NaN
        buyPositionQuantity = 0
        buyAverageRate = 0.0
        buyBookPL = 0.0
        sellPositionQuantity = 0
        sellAverageRate = 0.0
        sellBookPL = 0.0
    }

    fun onReceiveResult(api: API, result: APIResult) {
        // Drops results from earlier invocations, so data for a previous pair cannot overwrite the
        // current pair.
        if (api.invokeID != asSpeedDataInvokeID) return

        val headerRow = result.rows.firstOrNull() as? APIGetASSpeedData.HeaderRow ?: return

        // Clearing first makes a side with no body row read as zero instead of keeping its old
        // values.
        resetData()
        orderPower = headerRow.orderPower

        // Starts at 1 because row 0 is the header.
        for (i in 1 until result.rows.size) {
            val row = result.rows[i] as? APIGetASSpeedData.BodyRow ?: continue

            when (row.buySell) {
                BuySellCode.BUY -> {
                    buyPositionQuantity = row.quantity
                    buyAverageRate = row.averageRate
                    buyBookPL = row.bookPL
                }
                BuySellCode.SELL -> {
                    sellPositionQuantity = row.quantity
                    sellAverageRate = row.averageRate
                    sellBookPL = row.bookPL
                }
            }
        }

        listener?.onUpdateStreamingData(this)
    }

    fun isCallingAPI(invokeID: Int): Boolean {
        return asSpeedDataInvokeID == invokeID
    }

    interface Listener {
        fun onUpdateStreamingData(sender: StreamingAPI)
    }
}
