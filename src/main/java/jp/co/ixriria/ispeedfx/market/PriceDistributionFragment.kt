/*
 * Shows, for one currency pair, the sell and buy ratio at each price level as two horizontal bars
 * per row, and refreshes the data by polling. onViewCreated turns the saved segment choices into
 * request codes, binds the views and starts the request. Each response reaches onReceiveResult,
 * which rebuilds the item list and the shared maxPercent and then installs a new adapter. Bar
 * widths depend on companion state that all adapters share; the first layout pass measures the bar
 * area and triggers one redraw. Segment changes, a new pair from the dialog, or onStart restart
 * the polling, and onStop ends it.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.SessionExpiredEvent
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPriceDistributionRatio
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PriceDistributionFragment : NGFragment() {

    var symbolButton: Button? = null
    var updateTimeText: TextView? = null
    var targetSegmented: SegmentedControl? = null
    var unitSegmented: SegmentedControl? = null
    var priceDistributionListView: ListView? = null

    /**
     * A value of 0 means no pair is chosen, and getPriceDistributionData sends nothing while it
     * stays 0.
     */
    var selectCurrencyPairCode: Int = 0
    /**
     * Request codes are the segment index plus one: target 1 is order and 2 is position; unit 1 is
     * quantity and 2 is people.
     */
    var targetCode: Int = 0
    var unitCode: Int = 0
    /**
     * These strings are used only as the s1/s2 values of the tracking call.
     */
    var targetCodeRAT: String = ""
    var unitCodeRAT: String = ""
    /**
     * Invoke ID of the running poll, or 0 after a stop. onReceiveResult ignores any result whose
     * ID differs, so late responses from a replaced request are dropped.
     */
    var getPriceDistributionInvokeID: Int = 0
    var priceDistributionList = ArrayList<PriceDistributionItem>()

    override val layoutID: Int get() {
        return R.layout.fragment_price_distribution
    }

    override fun titleText(): String {
        return getLocalized("PriceDistribution")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // load must run before the button label is set because it fills selectCurrencyPairCode.
        // setView must run before the setters, which skip views that are still null.
        load()
        setView(view)
        setCurrencyPairCodeButton()
        setUpdateTimeText("")
        setPriceDistributionTargetSegmented()
        setPriceDistributionUnitSegmented()
        // onStart calls this again. Each call stops the current poll before starting a new one, so
        // only one poll is left running.
        getPriceDistributionData()
    }

    override fun onStart() {
        super.onStart()
        getPriceDistributionData()
    }

    override fun onStop() {
        super.onStop()
        stopPriceDistributionAPI()
    }

    override fun onDestroy() {
        super.onDestroy()
        // These companion values are static and outlive this fragment. Resetting them makes the
        // next adapter measure its width and redraw once more.
        PriceDistributionListAdapter.allBarWidth = 0
        PriceDistributionListAdapter.maxPercent = 0.0
        PriceDistributionListAdapter.isObserver = true
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

    private fun load() {
        // A stored index of 0 or 1 maps to code 1 or 2, and any other stored value falls back to
        // the first option.
        when (val savedTargetSegment = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, 0)) {
            0 -> {
                targetCode = 1
                targetCodeRAT = "order"
            }
            1 -> {
                targetCode = 2
                targetCodeRAT = "position"
            }
            else -> {
                targetCode = 1
                targetCodeRAT = "order"
            }
        }

        when (val savedUnitSegment = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, 0)) {
            0 -> {
                unitCode = 1
                unitCodeRAT = "quantity"
            }
            1 -> {
                unitCode = 2
                unitCodeRAT = "people"
            }
            else -> {
                unitCode = 1
                unitCodeRAT = "quantity"
            }
        }

        (App.viewParameter as? Int)?.let { symbol(it) }?.let { selectCurrencyPairCode = it.currencyPairCode }
    }

    private fun setView(view: View) {
        symbolButton = view.findViewById(R.id.symbol)
        updateTimeText = view.findViewById(R.id.update_time_text)
        targetSegmented = view.findViewById(R.id.target_segmented)
        unitSegmented = view.findViewById(R.id.unit_segmented)
        priceDistributionListView = view.findViewById(R.id.price_distribution_list)
    }

    private fun setCurrencyPairCodeButton() {
        symbolButton?.let {
            it.text = "${symbol(selectCurrencyPairCode)?.name}\u25BC"
        }
        // The chosen pair comes back through onEvent(DialogResultEvent) under the same tag,
        // "SymbolSelectDialog".
        symbolButton?.setOnClickListener { v ->
            val symbolSelectDialog = SymbolSelectDialog.newInstance(selectCurrencyPairCode)
            symbolSelectDialog.show(this.requireActivity().supportFragmentManager, "SymbolSelectDialog")
        }
    }

    private fun setUpdateTimeText(text: String) {
        updateTimeText?.text = text
    }

    private fun setPriceDistributionTargetSegmented() {
        targetSegmented?.let {
            it.items = listOf(
                    getLocalized("BuySellRatioOrder"),
                    getLocalized("BuySellRatioPosition")
            )
            // Reads the same store key as load, so the shown segment matches targetCode.
            it.selectedIndex = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, 0)
            it.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    // The choice is saved before the codes change, so it is restored on the next
                    // load. Any index other than 0 or 1 leaves the codes as they were but still
                    // re-requests.
                    App.globalStore.set(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, it.selectedIndex!!)
                    App.saveRootStore()

                    when (it.selectedIndex) {
                        0 -> {
                            targetCode = 1
                            targetCodeRAT = "order"
                        }
                        1 -> {
                            targetCode = 2
                            targetCodeRAT = "position"
                        }
                    }

                    getPriceDistributionData()
                }
            }
        }
    }

    private fun setPriceDistributionUnitSegmented() {
        unitSegmented?.let {
            it.items = listOf(
                    getLocalized("BuySellRatioQuantity"),
                    getLocalized("BuySellRatioPeople")
            )
            it.selectedIndex = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, 0)
            it.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    App.globalStore.set(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, it.selectedIndex!!)
                    App.saveRootStore()

                    when (it.selectedIndex) {
                        0 -> {
                            unitCode = 1
                            unitCodeRAT = "quantity"
                        }
                        1 -> {
                            unitCode = 2
                            unitCodeRAT = "people"
                        }
                    }

                    getPriceDistributionData()
                }
            }
        }
    }

    internal fun getPriceDistributionData() {
        // Returns early until both controls have a selection. The setters in onViewCreated give
        // them one before the first call.
        if (targetSegmented?.selectedIndex == null || unitSegmented?.selectedIndex == null) {
            return
        }
        if (selectCurrencyPairCode != 0 && targetCode != 0 && unitCode != 0) {
            // Shows an empty list at once so that rows from the previous pair or segment do not
            // stay on screen while the new request runs.
            priceDistributionList = ArrayList()
            setPriceDistributionListView()
            stopPriceDistributionAPI()
            startPriceDistributionAPI()

            SiteCatalyst.shared.track("market:buysellratio:price", "market", mapOf("s1" to targetCodeRAT, "s2" to unitCodeRAT, "r4" to selectCurrencyPairCode.toString()))
        }
    }

    private fun setPriceDistributionListView() {
        // Builds a new adapter every time instead of notifying the old one. The adapter keeps a
        // reference to the current list instance.
        val adapter = PriceDistributionListAdapter(requireContext(), priceDistributionList, selectCurrencyPairCode)
        priceDistributionListView?.setAdapter(adapter)
        priceDistributionListView?.setOverScrollMode(View.OVER_SCROLL_NEVER)
    }

    private fun startPriceDistributionAPI() {
        val api = APIGetPriceDistributionRatio(selectCurrencyPairCode, targetCode, unitCode)
        // Marked as polling so it repeats at the given interval until stopAPI is called with its
        // ID.
        api.isPollingAPI = true
        api.interval = 60.0
        getPriceDistributionInvokeID = invokeAPI(api)
    }

    private fun stopPriceDistributionAPI() {
        stopAPI(getPriceDistributionInvokeID)
        getPriceDistributionInvokeID = 0
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: DialogResultEvent) {
        when (ev.tag) {
            "SymbolSelectDialog" -> {
                val result = ev.data.getInt("result")
                // Picking the pair already shown causes no relabel and no reload.
                if (result == selectCurrencyPairCode) {
                    return
                }
                selectCurrencyPairCode = result
                symbolButton?.let {
                    it.text = "${symbol(selectCurrencyPairCode)?.name}\u25BC"
                }
                getPriceDistributionData()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SessionExpiredEvent) {
        val context = App.context as MainActivity
        context.sessionRevival()
        finish()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        if (api.invokeID == getPriceDistributionInvokeID) {
            priceDistributionList = ArrayList()
            // maxPercent is reset before the scan so the bar scale follows only this response.
            PriceDistributionListAdapter.maxPercent = 0.0
            for (row in result.rows) {
                if (row is APIGetPriceDistributionRatio.HeaderRow) {
                    val time = "${row.updatedTime}"
                    // Reads the first 12 characters of updatedTime as year(4), month, day, hour
                    // and minute, then appends a fixed suffix. substring throws if the value has
                    // fewer than 12 characters.
                    var date = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8)
                    date += " " + time.substring(8, 10) + ":" + time.substring(10, 12)
                    date += " \u73FE\u5728"
                    setUpdateTimeText(date)
                } else if (row is APIGetPriceDistributionRatio.Row){
                    val item = PriceDistributionItem(row.rate, row.sellRatio, row.buyRatio)
                    priceDistributionList.add(item)
                    // maxPercent ends as the largest sell or buy value. For example, rows (3.0,
                    // 5.0) and (7.5, 2.0) give 7.5.
                    if (row.sellRatio > PriceDistributionListAdapter.maxPercent) {
                        PriceDistributionListAdapter.maxPercent = row.sellRatio
                    }
                    if (row.buyRatio > PriceDistributionListAdapter.maxPercent) {
                        PriceDistributionListAdapter.maxPercent = row.buyRatio
                    }
                }
            }
            setPriceDistributionListView()
        }
    }

    /**
     * Turns each item into a rate label and two bars, a sell bar and a buy bar, whose widths are
     * scaled by the companion values.
     */
    class PriceDistributionListAdapter(context: Context, val priceDistributionList: ArrayList<PriceDistributionItem>, val currencyPairCode: Int) : BaseAdapter() {

        override fun getCount(): Int {
            return priceDistributionList.size
        }

        override fun getItem(position: Int): Any {
            return priceDistributionList[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Inflates a new row on every call and ignores convertView.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val inflater = LayoutInflater.from(App.context)
            val view = inflater.inflate(R.layout.item_price_distribution, null)
            val distributionRateText = view.findViewById<TextView>(R.id.distribution_rate_text)
            val allBatView = view.findViewById<LinearLayout>(R.id.first_distribution_all_bar)
            val firstBarView = view.findViewById<View>(R.id.first_distribution_bar)
            val secondBarView = view.findViewById<View>(R.id.second_distribution_bar)
            val priceDistributionItem = priceDistributionList[position]

            // The row at index 10, the eleventh row, gets a yellow background and black text.
            if (position == 10) {
                distributionRateText?.setBackgroundColor(Color.parseColor("#FFFF54"))
                distributionRateText?.setTextColor(Color.parseColor("#000000"))
            }

            val symbol = symbol(currencyPairCode)
            // The rate is shown with the pair's decimal digits. If the pair is unknown, the text
            // is set to null.
            distributionRateText.text = symbol?.let { priceDistributionItem.rate.format(it.decimalDigits) }

            // Once the bar area is laid out, its width is saved in allBarWidth. Only the first
            // listener to fire while isObserver is true calls notifyDataSetChanged, so rows are
            // redrawn once with the real width. Each listener then removes itself.
            allBatView.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    allBarWidth = allBatView.getMeasuredWidth()
                    if (isObserver) {
                        isObserver = false
                        notifyDataSetChanged()
                    }
                    allBatView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            // Pixels per percent. For example, a width of 300 and maxPercent 7.5 give 40. A sell
            // of 5.0 becomes 200 px, and a sell of 0.02 becomes 0.8, which is raised to 1 so small
            // nonzero values stay visible. Before measurement the width is 0, so every bar gets 0
            // px. If maxPercent is 0, the scale becomes NaN or infinite, and toInt() then yields 0
            // or Int.MAX_VALUE.
            var multiplication = allBarWidth / maxPercent
            firstBarView.layoutParams.width = if ((multiplication * priceDistributionItem.sell) > 0.0 && (multiplication * priceDistributionItem.sell) < 1.0) 1 else (multiplication * priceDistributionItem.sell).toInt()
            secondBarView.layoutParams.width = if ((multiplication * priceDistributionItem.buy) > 0.0 && (multiplication * priceDistributionItem.buy) < 1.0) 1 else (multiplication * priceDistributionItem.buy).toInt()
            return view
        }

        /**
         * Shared by every adapter instance and by the fragment. Only onDestroy restores the
         * defaults.
         */
        companion object {
            /**
             * Measured width in pixels of the full bar area. It is 0 until the first layout pass.
             */
            var allBarWidth = 0
            var maxPercent = 0.0
            /**
             * true until the first measurement has triggered its single redraw.
             */
            var isObserver = true
        }
    }
}
