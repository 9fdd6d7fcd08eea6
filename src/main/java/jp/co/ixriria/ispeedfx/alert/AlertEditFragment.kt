/*
 * Lets the user edit the price alerts for one currency pair, shown as a fixed number of slots with
 * the pair's current price and position above them. onStart requests the pair's alert list and
 * price and starts a streaming feed. onReceiveResult tells the replies apart by their invoke IDs
 * and fills the shared alertSettingRows map and price field. Choosing another pair in the
 * selection dialog restarts the same requests. The Register button first checks notification
 * permission, then sends every slot that has a trigger rate, with its more/less direction derived
 * from the latest price, and closes the screen on success.
 */
package jp.co.ixriria.ispeedfx.alert

import android.animation.ValueAnimator
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.frameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.linearLayoutParam
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.setSize
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISetAlertSetting
import jp.co.ixriria.ispeedfx.fxapi.APISetAlertSettingParam
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.AlertStatusKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MoreLessCode
import jp.co.ixriria.ispeedfx.market.PriceDetailRow
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/**
 * List screen with one AlertEditRow per alert slot and a price detail row plus position view above
 * the list.
 */
class AlertEditFragment : NGListFragment() {
    override val layoutID = R.layout.fragment_alert_edit

    var currencyPairCode: Int = 0
    var currencyPairButton: Button? = null
    var positionTitleLabel: TextView? = null
    var averageRateTitleLabel: TextView? = null
    var longPositionLabel: TextView? = null
    var shortPositionLabel: TextView? = null
    var longAverageRateLabel: TextView? = null
    var shortAverageRateLabel: TextView? = null

    /**
     * Keyed by zero-based slot index (server frontNumber minus one). After each alert-list reply,
     * every index from 0 to numberOfAlertsInCurrencyPair - 1 is present, with placeholders for
     * empty slots.
     */
    var alertSettingRows: MutableMap<Int, APIGetAlertSettingList.Row> = mutableMapOf()
    var priceDetailArea: FrameLayout? = null
    var priceDetailRow: PriceDetailRow? = null
    /**
     * Latest price reply for the selected pair. startAPI clears it, and onTapRightBarButton does
     * nothing until it is set again, because the more/less direction needs it.
     */
    var price: NGAPIGetPrice.Row? = null
    /**
     * Each ID is the value returned by invokeAPI for the latest request and is used in
     * onReceiveResult to route replies. stopAPI resets both to 0.
     */
    var alertListInvokeID: Int = 0
    var priceInvokeID: Int = 0
    var streamingAPI: StreamingAPI? = null

    var padView: View? = null
    var positionInfo: PositionInfoView? = null

    /**
     * Slot count read from Env. It sets both the number of rows and the range of indices padded
     * with placeholders.
     */
    val numberOfAlertsInCurrencyPair = Env.int_("NumberOfAlertsInCurrencyPair")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = this.arguments
        if (args == null || !args.containsKey(ArgumentKeys.CURRENCY_PAIR_CODE)) {
            finish()
        }
        // Reads the pair to show from the fragment arguments. The dialog result can replace it
        // later.
        currencyPairCode = args!!.getInt(ArgumentKeys.CURRENCY_PAIR_CODE)

        val symbol = symbol(currencyPairCode)
        // The tracking option uses the pair's English name with slashes turned into hyphens, so a
        // name such as "USD/JPY" is sent as "USD-JPY".
        SiteCatalyst.shared.track(
            pageName = "setting:alert:setting:single",
            channel = "setting",
            option = mapOf(Pair("r3", symbol!!.nameEn.replace("/", "-")))
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The price detail row is inflated here and placed in price_detail_area, with its layout
        // params set to fill that area.
        val priceDetailRow = LayoutInflater.from(context)?.inflate(R.layout.row_price_detail, null) as PriceDetailRow
        val priceDetailArea = view.findViewById<FrameLayout>(R.id.price_detail_area)
        priceDetailArea?.addView(priceDetailRow)

        priceDetailRow.frameLayoutParams?.also { layoutParams ->
            layoutParams.topMargin = 0
            layoutParams.leftMargin = 0
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT
            priceDetailRow.layoutParams = layoutParams
        }

        priceDetailRow.onInitRow()
        priceDetailRow.onUpdateSkin()
        priceDetailRow.currencyPairCode = currencyPairCode
        this.priceDetailArea = priceDetailArea
        this.priceDetailRow = priceDetailRow

        // 通貨ペアセレクトボタン
        if (priceDetailRow != null) {
            // A pair-selection button is inserted as the first child of the price detail row. The
            // row's own symbol_area is hidden, and the pair column is widened to 80dp to make
            // room.
            val currencyButton = Button(priceDetailRow.context).apply {
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
                setBackgroundResource(R.drawable.button_ok_bg)
                val padding = 3.dpToPx()
                setPadding(padding, padding, padding, padding)
            }
            view.findViewById<LinearLayout>(R.id.symbol_area)?.visibility = View.GONE
            priceDetailRow.currencyPairWidth = 80.dpToPx()

            priceDetailRow.addView(currencyButton, 0)
            currencyButton.linearLayoutParam?.let {
                it.topMargin = 20.dpToPx()
                it.leftMargin = 5.dpToPx()
                it.height = 30.dpToPx()
            }
            this.currencyPairButton = currencyButton
            priceDetailRow.canSelectRow = false
        }
        // Opens the selection dialog preselected on the current pair. The chosen code comes back
        // through onDialogResult under the same tag.
        currencyPairButton?.setOnClickListener {
            val dialog = SymbolSelectDialog.newInstance(currencyPairCode)
            dialog.show(childFragmentManager, "SymbolSelectDialog")
        }

        this.padView = view.findViewById(R.id.pad)
        this.positionInfo = view.findViewById(R.id.position_info)

        // The launcher is a lateinit field read by onTapRightBarButton. registerForActivityResult
        // must be called before the fragment is started, which holds in onViewCreated.
        createPermissionLauncher()
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)

        if (tag == "SymbolSelectDialog") {
            if (result == null) {
                return
            }
            // Switches the screen to the chosen pair. startAPI then requests the new alert list
            // and price and overwrites the stored invoke IDs.
            currencyPairCode = result.getInt("result")
            priceDetailRow!!.currencyPairCode = currencyPairCode
            startAPI()
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        priceDetailRow?.updateSkin()
        priceDetailArea?.setBackgroundColor(Skin.basicBG)
        padView?.setBackgroundColor(Skin.basicBG)
    }

    /**
     * The progress indicator shown here is dismissed only when the alert list arrives or an API
     * reports an error.
     */
    override fun onStart() {
        super.onStart()
        showProgress()
        startAPI()
    }

    override fun onStop() {
        super.onStop()
        stopAPI()
    }

    /**
     * Binds the slot at this index, or null if the alert list has not arrived yet, and hooks the
     * enable switch to the height animation.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        val row = row as? AlertEditRow ?: return
        row.currencyPairCode = currencyPairCode
        row.row = alertSettingRows[index]
        row.canSelectRow = false

        row.alertEditListener = object : AlertEditRow.AlertEditListener {
            override fun onChangeEnabled(row: AlertEditRow) {
                fun getRowHeight(enabled: Boolean): Int {
                    // Expand: 70dp, Collapse:50dp
                    return (if (enabled) 70 else 50).dpToPx()
                }
                // Toggling the switch animates the row between 50dp and 70dp. Rows below it move
                // by the same amount, so collapsing from 70dp to 50dp slides them up by 20dp over
                // 200ms.
                val enabled = row.enabledSwitch?.isChecked == true
                val startHeight = row.height
                val endHeight = getRowHeight(enabled)
                if (startHeight == endHeight) {
                    return
                }
                val views = mutableListOf<Pair<NGListRow, Int>>()
                // Only rows whose top is below the toggled row are moved. Their original tops are
                // captured once, so each frame sets them to original top plus delta instead of
                // adding to the delta.
                for ((_, rowView) in allRowViews()) {
                    if (row.top < rowView.top) {
                        views.add(Pair(rowView, rowView.top))
                    }
                }

                val animator = ValueAnimator.ofInt(startHeight, endHeight).apply {
                    this.addUpdateListener {
                        val value = this.animatedValue as Int
                        row.setSize(height = value)
                        val delta = value - startHeight
                        views.forEach { it.first.setPosition(y = it.second + delta) }
                    }
                }
                animator.duration = 200
                animator.start()
            }

            override fun onChangeTriggerRate(row: AlertEditRow) = Unit
        }
        row.refresh()
    }

    /**
     * A WATCHING slot gets the expanded 70dp height. Any other status, a placeholder (OCCURED) or
     * a missing entry gets 50dp, matching the heights used by the switch animation.
     */
    override fun heightForRow(index: Int): Int {
        val alertSetting = alertSettingRows[index]?.alertStatusType
        fun getRowHeight(enabled: Boolean): Int {
            // Expand: 70dp, Collapse:50dp
            return (if (enabled) 70 else 50).dpToPx()
        }
        return getRowHeight(alertSetting == AlertStatusKbnCode.WATCHING)
    }

    override fun numberOfRows() = numberOfAlertsInCurrencyPair

    /**
     * Returns without doing anything if the code maps to no symbol. Otherwise it relabels the
     * button, fires both requests, restarts streaming, and resets the labels and price until new
     * data arrives.
     */
    private fun startAPI() {
        val symbol = symbol(currencyPairCode) ?: return
        currencyPairButton?.setText(symbol.name)

        val apiAlertSetting = APIGetAlertSettingList(currencyPairCode)
        val apiPrice = NGAPIGetPrice(currencyPairCode)
        alertListInvokeID = invokeAPI(apiAlertSetting)
        priceInvokeID = invokeAPI(apiPrice)

        // The previous stream is stopped before a new one is created, so only the stream held in
        // this field stays running.
        streamingAPI?.stop()
        streamingAPI = StreamingAPI(listenerID).apply { start(currencyPairCode) }

        positionTitleLabel?.text = getLocalized("PositionVolume")
        averageRateTitleLabel?.text = getLocalized("AverageRate")
        longPositionLabel?.text = illegalValueString
        shortPositionLabel?.text = illegalValueString
        longAverageRateLabel?.text = illegalValueString
        shortAverageRateLabel?.text = illegalValueString
        price = null
    }

    private fun stopAPI() {
        streamingAPI?.stop()
        streamingAPI = null
        alertListInvokeID = 0
        priceInvokeID = 0
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        // Streaming replies are checked first and passed to the StreamingAPI. Each visible row and
        // the position view then get the updated stream; the bid/ask close values are null until
        // the price reply has arrived.
        if (streamingAPI?.isCallingAPI(api.invokeID) == true) {
            val streamingAPI = this.streamingAPI ?: return
            streamingAPI.onReceiveResult(api, result)

            for ((_, value) in allRowViews()) {
                val row = value as? AlertEditRow
                row?.streamingAPI = streamingAPI
            }
            positionInfo?.currencyPairCode = currencyPairCode
            positionInfo?.refreshData(streamingAPI, price?.bidClose, price?.askClose, null)

        } else if (api.invokeID == priceInvokeID) {
            // Only the first row of the price reply is used. An empty or differently typed reply
            // leaves the previous price in place.
            val row = result.rows.firstOrNull() as? NGAPIGetPrice.Row
            if (row != null) {
                priceDetailRow?.price = row
                this.price = row
            }

        } else if (api.invokeID == alertListInvokeID) {
            // The map is rebuilt from scratch on every alert-list reply. This is the point where
            // the progress indicator from onStart ends.
            alertSettingRows.clear()
            dismissProgress()
            for (o in result.rows) {
                if (o !is APIGetAlertSettingList.Row) {
                    continue
                }
                // A server row with frontNumber 3 is stored under key 2. A later row with the same
                // frontNumber replaces the earlier one.
                alertSettingRows[o.frontNumber - 1] = o
            }
            // 常に numberOfAlertsInCurrencyPair 件のアイテムを表示する
            // サーバーから取得したアラート設定の無い枠を「アラート無し」としてセットアップ
            for (i in 0 until numberOfAlertsInCurrencyPair) {
                if (alertSettingRows.containsKey(i)) {
                    continue
                }
                // Placeholder slot: the NaN trigger rate makes onTapRightBarButton skip it, and
                // the OCCURED status keeps it at the collapsed height.
                val row = APIGetAlertSettingList.Row().apply {
                    currencyPairCode = this@AlertEditFragment.currencyPairCode
                    triggerRate = Double.NaN
                    alertStatusType = AlertStatusKbnCode.OCCURED
                    bidAsk = BidAskCode.BID
                }
                alertSettingRows[i] = row
            }
            reloadData(true)
        }
    }

    /**
     * Assigned in createPermissionLauncher and handed to the permission dialog when notifications
     * are disabled.
     */
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Handles failures of any request started with invokeAPI, including the alert list, so the
     * progress indicator is cleared here too.
     */
    override fun onError(api: API, error: String) {
        dismissProgress()
        showErrorMessage(error)
    }

    override fun titleType() = TitleType.TEXT
    override fun titleText() = getLocalized("AlertSetting")
    override fun rightBarButtons() = listOf(BarButtonDefinition(
        type = NGToolbar.BarButtonType.IMPORTANT_TEXT,
        content = getLocalized("Register")
    ))

    override fun enableBackNavigation() = true
    override val noStripeColors: Boolean
        get() = true
    override val useFloatingFooter: Boolean
        get() = true
    override fun rowLayoutID(index: Int) = R.layout.row_alert_edit

    /**
     * Only one bar button is defined, so the index is not checked. Nothing is sent while mobile
     * notifications are off; the settings dialog is shown instead.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        //通知設定が許可されているかのチェック
        val pushPermissionSettingManager = PushPermissionSettingManager()
        if (!pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
            pushPermissionSettingManager.showSettingDialog(requireActivity(),
                notificationPermissionLauncher)
            return
        }
        val price = this.price ?: return

        val settingParamList = mutableListOf<APISetAlertSettingParam>()
        // Slots are numbered consecutively in the map's insertion order: server rows in reply
        // order, then placeholders. Skipped slots leave no gaps, so two set slots are sent with
        // index and frontNumber 1 and 2.
        var i = 1
        for ((_, value) in alertSettingRows) {
            val bidAsk = value.bidAsk
            var triggerRate = value.triggerRate
            if (triggerRate.isNaN()) {
                // トリガーレートが未設定の枠はスキップ
                continue
            }

            // トリガーレートと現在価格の大小関係から moreLess を決定する
            var moreLess = value.moreLess
            // The direction compares the trigger rate with the close price of the chosen side.
            // With BID, a bidClose of 150.00 and a trigger of 149.50 gives LESS, while 150.50
            // gives MORE. An equal value keeps the slot's stored moreLess.
            when (bidAsk) {
                BidAskCode.BID -> {
                    if (triggerRate < price.bidClose) {
                        moreLess = MoreLessCode.LESS
                    } else if (price.bidClose < triggerRate) {
                        moreLess = MoreLessCode.MORE
                    }
                }
                BidAskCode.ASK -> {
                    if (triggerRate < price.askClose) {
                        moreLess = MoreLessCode.LESS
                    } else if (price.askClose < triggerRate) {
                        moreLess = MoreLessCode.MORE
                    }
                }
            }

            val entry = APISetAlertSettingParam(
                index = i,
                frontNumber = i,
                alertStatusType = value.alertStatusType,
                moreLess = moreLess,
                bidAsk = bidAsk,
                triggerRate = triggerRate,
            )
            settingParamList.add(entry)
            i++
        }

        // When App.isVillage is set, MSG_2100 is shown and nothing is sent, even though the
        // parameter list has already been built.
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        val api = APISetAlertSetting(currencyPairCode, settingParamList.toTypedArray())
        showProgress()

        // The progress indicator is dismissed in both outcomes. An error keeps the screen open
        // with the message; success closes it.
        api.invoke { api: API, result: APIResult?, error: String? ->
            dismissProgress()
            if (error != null) {
                showErrorMessage(context, error)
                return@invoke
            }
            finish()
        }
    }

    /**
     * Stores whether the notification permission was granted in the global store and saves it at
     * once, whatever the answer.
     */
    private fun createPermissionLauncher() {
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { result ->
                if (result) {
                    App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = true
                } else {
                    App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = false
                }
                App.saveRootStore()
            }
    }
}
