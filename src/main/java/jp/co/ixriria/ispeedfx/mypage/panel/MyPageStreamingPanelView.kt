/*
 * A my-page tile that shows a speed-order panel for one currency pair and keeps it fed from three
 * sources: a price request, a multiband-setting request and a streaming subscription. start()
 * resolves the pair, configures the views and calls startAPI(), which first runs stopAPI() so only
 * one set of invoke IDs is live per tile. onReceiveResult routes each result by its invoke ID:
 * streaming calls go back to the StreamingAPI, the price result sets the panel rates using the
 * multiband rows stored so far, and a multiband result replaces those rows. Tapping the order lock
 * refreshes the lock state of every streaming panel in every my-page fragment. Item describes the
 * tile as a 2 by 5, login-only entry.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.SpeedPanel
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.symbol
import java.util.UUID

class MyPageStreamingPanelView : MyPageItemView, SpeedPanel.Listener {

    override fun useCurrencyPairCodeConfig(): Boolean {
        return true
    }

    private val currencyPairView: CurrencyPairView by lazy { findViewById(R.id.currency_pair) as CurrencyPairView }
    private val speedPanel: SpeedPanel by lazy { findViewById(R.id.speed_panel) as SpeedPanel }

    /**
     * Latest multiband rows; empty until the first multiband result arrives, so a price that comes
     * in earlier is applied with an empty list.
     */
    private var multiBandInfo: List<BaseRow> = listOf()

    /**
     * Zero means no request of that kind is running; stopAPI() resets both IDs to zero.
     */
    var multiBandInfoInvokeID: Int = 0
    var priceInvokeID: Int = 0
    var streamingAPI: StreamingAPI? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun setup() {
        super.setup()

        val titleLabel: TextView? = this.findViewById(R.id.title)

        if (titleLabel != null) {
            titleLabel.text = "MyPageStreamingPanel".getLocalized()
            titleLabel.setTextColor(Skin.basic)
        }

        // Each tile gets its own random key for order parameters; start() hands it to the panel,
        // and changeCurrencyPair() removes the entry under that key from App.orderParams.
        this.parameters[StoreKeys.ORDER_PARAM] = UUID.randomUUID().toString()
    }

    override fun start() {
        super.start()

        // Without a pair code, or when symbol() yields null, the tile stays idle and no API is
        // started.
        val symbol = currencyPairCode?.let { it.symbol() } ?: return
        // Falls back to "m" when no string key was stored.
        val orderParamKey = parameters[StoreKeys.ORDER_PARAM] as? String ?: "m"
        speedPanel.orderParamKey = orderParamKey
        currencyPairView.currencyPairCode = symbol.currencyPairCode
        currencyPairView.isOneLineMode = true

        startAPI()
    }

    override fun stop() {
        super.stop()

        stopAPI()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The key is cleared on attach and set to the stored one only when start() runs.
        speedPanel.orderParamKey = ""
        speedPanel.listener = this
        speedPanel.hideOrderParamButton()
        speedPanel.orderLock2?.visibility = View.VISIBLE
        // The lock state is shared, so after toggling it here every other streaming panel is told
        // to refresh.
        speedPanel.orderLock2?.setOnClickListener {
            speedPanel.orderLockSet()
            otherStreamingPanelOrderLockStateRefresh()
        }
    }

    // Private methods

    private fun startAPI() {

        this.currencyPairCode?.let { currencyPairCode ->
            this.stopAPI()

            this.speedPanel.currencyPairCode = currencyPairCode
            this.speedPanel.start()

            // The multiband request is given an interval of 1.0, while the price request below is
            // not given one.
            this.multiBandInfoInvokeID = this.invokeAPI(APIGetMultibandSetting(listOf(currencyPairCode)).apply { this.interval = 1.0 })
            this.priceInvokeID = this.invokeAPI(NGAPIGetPrice(currencyPairCode))
            // Streaming updates go straight into the panel; results of the streaming calls come
            // back through onReceiveResult.
            this.streamingAPI = StreamingAPI(this.getListenerID()).apply {
                this.listener = object : StreamingAPI.Listener {
                    override fun onUpdateStreamingData(sender: StreamingAPI) {
                        this@MyPageStreamingPanelView.speedPanel.refreshData(sender)
                    }
                }
            }
            this.streamingAPI?.start(currencyPairCode)
        }
    }

    private fun stopAPI() {
        // The panel is stopped before the requests so it stops taking data first.
        this.speedPanel.stop()

        this.stopAPI(this.priceInvokeID)
        // Zeroing the IDs means later results for the stopped calls no longer match either ID in
        // onReceiveResult.
        this.priceInvokeID = 0
        this.stopAPI(this.multiBandInfoInvokeID)
        this.multiBandInfoInvokeID = 0
        this.streamingAPI?.stop()
        this.streamingAPI = null
    }

    fun otherStreamingPanelOrderLockStateRefresh() {
        // Walks every registered fragment and item, including this tile, and refreshes only the
        // streaming panels.
        for ((_, myPageFragment) in App.myPageFragments) {
            for ((_, itemView) in myPageFragment.itemViews) {
                if ((itemView as? MyPageStreamingPanelView) != null) {
                    itemView.speedPanel.orderLockRefresh()
                }
            }
        }
    }

    // API Result

    override fun onReceiveResult(api: API, result: APIResult) {
        // Streaming calls are checked first, so a result is never handled both there and by the ID
        // branches below.
        if (this.streamingAPI?.isCallingAPI(api.invokeID) ?: false) {
            this.streamingAPI?.onReceiveResult(api, result)
        } else if (api.invokeID == this.priceInvokeID) {
            val price = result.rows.firstOrNull() as? NGAPIGetPrice.Row ?: return
            this.speedPanel.setRate(price.bidClose, price.askClose, multiBandInfo)
        } else if (api.invokeID == this.multiBandInfoInvokeID) {
            this.multiBandInfo = result.rows
        }
    }

    // SpeedPanel.Listener

    override fun onTapAllSettlement(panel: SpeedPanel) {
        // 実装なし
    }

    override fun onTapBuy(panel: SpeedPanel, rate: Double) {
        // 実装なし
    }

    /**
     * Reapplies the stored multiband rows at the default rate after the quantity changes.
     */
    override fun onChangeQuantity(panel: SpeedPanel) {
        // 既定のレートでマルチバンド情報を再設定する
        this.speedPanel.setRate(multiBandInfo = multiBandInfo)
    }

    override fun onChangeSlippage(panel: SpeedPanel) {
        // 実装なし
    }

    override fun onTapOrderParam(panel: SpeedPanel) {
        // 実装なし
    }

    override fun onTapSell(panel: SpeedPanel, rate: Double) {
        // 実装なし
    }

    // Editing

    override fun changeEditing() {
        super.changeEditing()

        // Taps on the panel are disabled while the page is being edited.
        this.speedPanel.isPanelEnabled = !this.isPanelEditing
    }

    override fun changeCurrencyPair() {
        super.changeCurrencyPair()

        val speedPanel = this.speedPanel ?: return
        // The panel's code is set only in startAPI(), so this is the pair that was last started.
        val oldCurrencyPairCode = speedPanel.currencyPairCode
        val newCurrencyPairCode = this.currencyPairCode

        // Example: moving the tile from one pair to another, or clearing it, drops the old order
        // parameters and, for a new pair, loads that pair's quantity and slippage.
        if (newCurrencyPairCode == null || oldCurrencyPairCode != newCurrencyPairCode) {
            App.orderParams.remove(speedPanel.orderParamKey) // オーダーパラメータは削除する
            this.currencyPairCode?.let { custParameter(it) }?.apply {
                speedPanel.quantity = this.quantity
                speedPanel.slippage = this.slippage
            }
        }
    }

    // Models

    class Item : MyPageItem() {

        /**
         * The same localized key is used for the tile title in setup().
         */
        override val title: String get() {
            return "MyPageStreamingPanel".getLocalized()
        }

        override val siteCatalyst: String get() {
            return "streamingPanelItem"
        }

        override val gxSize: Int get() {
            return 2
        }

        override val gySize: Int get() {
            return 5
        }

        override val layoutID: Int get() {
            return R.layout.mypage_item_streaming_panel
        }

        override val loginOnly: Boolean get() {
            return true
        }
    }
}
