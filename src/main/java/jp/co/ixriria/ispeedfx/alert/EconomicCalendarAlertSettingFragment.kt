/*
 * Loads a customer's economic-indicator alert settings from the server, lets the user edit them on
 * one screen, and saves them back. onViewCreated finds the views, configures the master switch,
 * the two segmented controls and the country list, registers the notification-permission launcher,
 * and then calls getSetting. onReceiveResult copies the header row into the switch, the timing and
 * importance controls and their values, and marks countries from the body rows. The register
 * button checks notification permission and creates the notification channel before setSetting
 * sends the edited state and closes the screen. The timing and importance values are written both
 * by the segment listeners and by the server response, and each country item's switch flag is
 * written by the list rows, the select-all button and the response handler.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.NotificationManagerCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetEconomicAlertSettingList
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISetEconomicAlertSetting
import jp.co.ixriria.ispeedfx.ng.ImageCache
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.finish

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

// 経済指標アラーム
class EconomicCalendarAlertSettingFragment: NGFragment() {

    // Top Titlebar
    var backButton: TextView? = null

    // マスタースイッチ
    var masterSwitch: SwitchCompat? = null

    // 通知タイミング
    var termSegmented: SegmentedControl? = null
    /**
     * Starts at 1, which equals TimingCode.BEFORE_1MIN.code, while the segmented control shows no
     * selection. The server header row can replace it with null, and setSetting then returns
     * without saving.
     */
    var timingValue: Int? = 1

    // 重要度
    var importanceSegmented: SegmentedControl? = null
    /**
     * Starts at 1, which equals ImportanceCode.ALL.code. A null from the server stops setSetting
     * in the same way as a null timing value.
     */
    var importanceValue: Int? = 1

    // 対象国
    var countryAllSetButton: TextView? = null
    var countryListView: ListView? = null
    /**
     * Stays null until setCountryListView assigns defaultCountryAlertList itself, not a copy.
     * Flags that onReceiveResult sets on defaultCountryAlertList are therefore the same ones that
     * setSetting reads through this field.
     */
    var countryList: ArrayList<EconomicCountryAlertItem>? = null

    /**
     * Holds the ID returned by invokeAPI so that onReceiveResult can tell the settings-list reply
     * apart from other API results.
     */
    private var getEconomicAlertSettingListInvokeID: Int = 0
    private var setEconomicAlertSettingInvokeID: Int = 0

    // 通知パーミッション要求
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    override val layoutID: Int = R.layout.fragment_economic_calendar_alert_setting

    /**
     * Built when the fragment is constructed, so each flag key must already be in
     * ImageCache.shared.FLAGS, or the !! throws. For TRY, MXN, CNH and PLN the second argument
     * differs from the flag key, and the third argument matches the flag key. Every item is
     * created with false as its last argument.
     */
    val defaultCountryAlertList = arrayListOf<EconomicCountryAlertItem>(
        with(ImageCache.shared.FLAGS["JPY"]) {
            EconomicCountryAlertItem(this!!, "JPY", "JPY", "日本", false)
        },
        with(ImageCache.shared.FLAGS["USD"]) {
            EconomicCountryAlertItem(this!!, "USD", "USD", "米国", false)
        },
        with(ImageCache.shared.FLAGS["EUR"]) {
            EconomicCountryAlertItem(this!!, "EUR", "EUR", "ユーロ", false)
        },
        with(ImageCache.shared.FLAGS["DEM"]) {
            EconomicCountryAlertItem(this!!, "DEM", "DEM", "ドイツ", false)
        },
        with(ImageCache.shared.FLAGS["FRF"]) {
            EconomicCountryAlertItem(this!!, "FRF", "FRF", "フランス", false)
        },
        with(ImageCache.shared.FLAGS["GBP"]) {
            EconomicCountryAlertItem(this!!, "GBP", "GBP", "イギリス", false)
        },
        with(ImageCache.shared.FLAGS["AUD"]) {
            EconomicCountryAlertItem(this!!, "AUD", "AUD", "オーストラリア", false)
        },
        with(ImageCache.shared.FLAGS["NZD"]) {
            EconomicCountryAlertItem(this!!, "NZD", "NZD", "ニュージーランド", false)
        },
        with(ImageCache.shared.FLAGS["ZAR"]) {
            EconomicCountryAlertItem(this!!, "ZAR", "ZAR", "南アフリカ", false)
        },
        with(ImageCache.shared.FLAGS["TRY"]) {
            EconomicCountryAlertItem(this!!, "TRL", "TRY", "トルコ", false)
        },
        with(ImageCache.shared.FLAGS["MXN"]) {
            EconomicCountryAlertItem(this!!, "MXP", "MXN", "メキシコ", false)
        },
        with(ImageCache.shared.FLAGS["CAD"]) {
            EconomicCountryAlertItem(this!!, "CAD", "CAD", "カナダ", false)
        },
        with(ImageCache.shared.FLAGS["CHF"]) {
            EconomicCountryAlertItem(this!!, "CHF", "CHF", "スイス", false)
        },
        with(ImageCache.shared.FLAGS["CNH"]) {
            EconomicCountryAlertItem(this!!, "CNY", "CNH", "中国", false)
        },
        with(ImageCache.shared.FLAGS["HKD"]) {
            EconomicCountryAlertItem(this!!, "HKD", "HKD", "香港", false)
        },
        with(ImageCache.shared.FLAGS["SGD"]) {
            EconomicCountryAlertItem(this!!, "SGD", "SGD", "シンガポール", false)
        },
        with(ImageCache.shared.FLAGS["NOK"]) {
            EconomicCountryAlertItem(this!!, "NOK", "NOK", "ノルウェー", false)
        },
        with(ImageCache.shared.FLAGS["SEK"]) {
            EconomicCountryAlertItem(this!!, "SEK", "SEK", "スウェーデン", false)
        },
        with(ImageCache.shared.FLAGS["BRL"]) {
            EconomicCountryAlertItem(this!!, "BRL", "BRL", "ブラジル", false)
        },
        with(ImageCache.shared.FLAGS["RUB"]) {
            EconomicCountryAlertItem(this!!, "RUB", "RUB", "ロシア", false)
        },
        with(ImageCache.shared.FLAGS["INR"]) {
            EconomicCountryAlertItem(this!!, "INR", "INR", "インド", false)
        },
        with(ImageCache.shared.FLAGS["KRW"]) {
            EconomicCountryAlertItem(this!!, "KRW", "KRW", "韓国", false)
        },
        with(ImageCache.shared.FLAGS["PLN"]) {
            EconomicCountryAlertItem(this!!, "PLZ", "PLN", "ポーランド", false)
        },
    )

    /**
     * The progress shown here is dismissed through App.dismissFullProgress in onReceiveResult or
     * onError. A logged-out state makes loginAccount!! throw.
     */
    private fun getSetting() {
        showProgress()
        val customerNo: String = App.loginAccount!!.customerNo
        getEconomicAlertSettingListInvokeID = invokeAPI(
            APIGetEconomicAlertSettingList(
                customerNo
            )
        )
    }

    private fun setSetting() {
        // The API receives the master switch as an integer flag: 1 when the switch is checked and
        // 0 otherwise.
        val economicAlertFlag: Int = if (masterSwitch!!.isChecked) {
            1
        } else {
            0
        }

        // A null timing value ends the save silently, with no progress indicator and no message.
        val timingValue: Int
        if (this.timingValue == null) {
            return
        } else {
            timingValue = this.timingValue!!
        }

        val importanceCode: Int
        if (this.importanceValue == null) {
            return
        } else {
            importanceCode = this.importanceValue!!
        }

        // Only the cur values of countries whose switch is on are sent. If no country is on, an
        // empty list is sent. A null switch or cur throws.
        val countrySelectedList = arrayListOf<String>()
        this.countryList?.forEach {
            if (it.switch!!) {
                countrySelectedList.add(it.cur!!)
            }
        }
        val customerNo: String = App.loginAccount!!.customerNo

        val setting = APISetEconomicAlertSetting(
            customerNo,
            economicAlertFlag,
            timingValue,
            importanceCode,
            countrySelectedList
        )

        showProgress()
        // The request goes through a callback instead of invokeAPI, so its reply does not pass
        // through onReceiveResult. The screen closes only on success.
        setting.invoke { apiRef, result, error ->
            dismissProgress()

            if (error != null) {
                showErrorMessage(error)
            } else {
                finish()

            }

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setView must run first because every later step uses the view fields it fills.
        setView(view)
        setMasterSwitch()
        setTermArea()
        setImportanceArea()
        // Runs while countryList is still null, so isCountryFlagAllOn returns false and the button
        // starts as すべて選択.
        setCountryAllSetButton()
        setCountryListView()
        // The launcher must be registered here, before the fragment starts, and before any
        // register tap can pass it to showSettingDialog.
        createPermissionLauncher()
        // The load starts last, so the response finds every view and adapter already set up.
        getSetting()
    }

    override fun leftBarButtons(): List<BarButtonDefinition> {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.BACK),
        )
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Register")),
        )
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        // 通知ON OFF
        val manager = PushPermissionSettingManager()
        // Only an enabled master switch needs notification permission. In that case the save waits
        // for the permission result handled in createPermissionLauncher. A disabled master switch
        // is saved without the check.
        if (!manager.isMobileNotificationEnable(requireContext()) && masterSwitch!!.isChecked) {
            manager.showSettingDialog(requireActivity(), notificationPermissionLauncher)
            return
        } else {
            // チャンネル作成
            val notificationManager = NotificationManagerCompat.from(requireContext().applicationContext)
            val channelId = requireContext().getString(R.string.default_economic_calendar_notification_channel_id)
            val channelName = requireContext().getString(R.string.default_economic_calendar_notification_channel_name)
            // Creating a channel with an existing ID on a later tap is allowed by Android. The
            // existing channel keeps the importance it already has.
            val channel =
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            channel.enableVibration(true)
            notificationManager.createNotificationChannel(channel)
        }

        setSetting()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        if (api.invokeID == getEconomicAlertSettingListInvokeID) {

            // A header row sets the master switch, timing and importance. Each body row switches
            // on the matching country.
            for (row in result.rows) {

                if (row is APIGetEconomicAlertSettingList.HeaderRow) {

                    if (row.economicAlertFlag == 0) {
                        masterSwitch?.isChecked = false
                    } else {
                        masterSwitch?.isChecked = true
                    }

                    val timingCode = row.timingCode
                    timingValue = timingCode
                    // Maps the server code to a segment index. For example, a timingCode of 10
                    // selects index 2. An unknown code leaves the segment as it was but is still
                    // stored in timingValue.
                    if (timingCode != null && timingCode == TimingCode.BEFORE_1MIN.code) {
                        termSegmented?.selectedIndex = 0
                    } else if (timingCode != null && timingCode == TimingCode.BEFORE_5MIN.code) {
                        termSegmented?.selectedIndex = 1
                    } else if (timingCode != null && timingCode == TimingCode.BEFORE_10MIN.code) {
                        termSegmented?.selectedIndex = 2
                    } else if (timingCode != null && timingCode == TimingCode.BEFORE_30MIN.code) {
                        termSegmented?.selectedIndex = 3
                    }

                    val importanceCode = row.importanceCode
                    importanceValue = importanceCode
                    // Works the same way for importance. For example, code 2 selects index 1, the
                    // ★以上 segment.
                    if (importanceCode != null && importanceCode == ImportanceCode.ALL.code) {
                        importanceSegmented?.selectedIndex = 0
                    } else if (importanceCode != null && importanceCode == ImportanceCode.NOT_LESS_THAN_SINGLE.code) {
                        importanceSegmented?.selectedIndex = 1
                    } else if (importanceCode != null && importanceCode == ImportanceCode.DOUBLE.code) {
                        importanceSegmented?.selectedIndex = 2
                    }
                } else if (row is APIGetEconomicAlertSettingList.BodyRow) {
                    // Only sets flags to true, never to false. A reload starts from whatever flags
                    // the items already hold.
                    defaultCountryAlertList.forEach {
                        if (it.cur == row.countryCode) {
                            it.switch = true
                        }
                    }

                    // Runs once for each body row, rebuilding the button label and the adapter
                    // each time.
                    setCountryAllSetButton()

                    setCountryListView()
                }
            }
        }
        // Runs for every result, including ones that do not match the stored invoke ID.
        App.dismissFullProgress()
    }

    override fun onError(api: API, error: String) {
        App.dismissFullProgress()
        showErrorMessage(error)
    }

    //  View設定と各種ListView設定

    private fun setView(view: View) {
        backButton = view.findViewById(R.id.back_button)
        masterSwitch = view.findViewById(R.id.economic_calendar_alert_master_switch)
        termSegmented = view.findViewById(R.id.term_segmented)
        importanceSegmented = view.findViewById(R.id.importance_segmented)
        countryAllSetButton = view.findViewById(R.id.country_all_set_button)
        countryListView = view.findViewById(R.id.country_list)

    }

    // マスタースイッチ機能
    private fun setMasterSwitch() {
        // Stays unchecked until the header row reports the stored flag.
        masterSwitch?.isChecked = false
    }

    // 通知タイミング
    private fun setTermArea() {
        // The item order gives indices 0 to 3, matching the TimingCode entries in declaration
        // order. The null index leaves every segment unselected.
        val items = listOf("1分前", "5分前", "10分前", "30分前")

        termSegmented?.items = items
        termSegmented?.selectedIndex = null
        termSegmented?.listener = object: SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // For example, selecting index 3 stores 30, the code of BEFORE_30MIN.
                when (segmented.selectedIndex) {
                    0 -> {
                        timingValue = TimingCode.BEFORE_1MIN.code
                    }
                    1 -> {
                        timingValue = TimingCode.BEFORE_5MIN.code
                    }
                    2 -> {
                        timingValue = TimingCode.BEFORE_10MIN.code
                    }
                    3 -> {
                        timingValue = TimingCode.BEFORE_30MIN.code
                    }
                }
            }

        }
    }

    // 重要度
    private fun setImportanceArea() {
        // Indices 0 to 2 match ImportanceCode ALL, NOT_LESS_THAN_SINGLE and DOUBLE. For example,
        // index 1 stores code 2.
        val items = listOf("すべて", "★以上", "★★")

        importanceSegmented?.items = items
        importanceSegmented?.selectedIndex = null
        importanceSegmented?.listener = object: SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                when (segmented.selectedIndex) {
                    0 -> {
                        importanceValue = ImportanceCode.ALL.code
                    }
                    1 -> {
                        importanceValue = ImportanceCode.NOT_LESS_THAN_SINGLE.code
                    }
                    2 -> {
                        importanceValue = ImportanceCode.DOUBLE.code
                    }
                }
            }

        }
    }

    /**
     * Each call builds a new adapter over the same list, so the rows are redrawn from the items'
     * current switch flags.
     */
    private fun setCountryListView() {

        if (countryList == null) {
            countryList = defaultCountryAlertList
        }

        val adapter = EconomicCountryListAdapter(requireContext(), countryList!!)

        countryListView?.setAdapter(adapter)

        countryListView?.overScrollMode = View.OVER_SCROLL_NEVER

    }

    /**
     * Keeps a reference to the list it is given, so switch changes in a row write directly into
     * the items that setSetting and isCountryFlagAllOn read.
     */
    class EconomicCountryListAdapter(context: Context, economicCountryList: ArrayList<EconomicCountryAlertItem>): BaseAdapter() {

        val economicCountryList = economicCountryList

        override fun getCount(): Int {
            return economicCountryList.size
        }

        override fun getItem(position: Int): Any {
            return economicCountryList[position]
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Inflates a fresh row on every call and ignores convertView, so no listener from an
            // earlier row carries over.
            val layout = LayoutInflater.from(App.context).inflate(R.layout.item_economic_country_alert, null)

            val countryImage = layout.findViewById<ImageView>(R.id.country_image)
            val countryName = layout.findViewById<TextView>(R.id.country_name)
            val countrySwitch = layout.findViewById<SwitchCompat>(R.id.country_switch)

            val country: EconomicCountryAlertItem = getItem(position) as EconomicCountryAlertItem

            countryImage.setImageResource(country.image!!)
            countryName.text = country.name
            countrySwitch.isChecked = country.switch!!

            // Toggles from the item's stored flag rather than from isChecked. Setting isChecked to
            // the value the switch already has does not trigger this listener again. For example,
            // when an item is off and the user taps, the switch is already on, the item becomes
            // true, and nothing fires twice.
            countrySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (country.switch!!) {
                    countrySwitch.isChecked = false
                    country.switch = false
                } else {
                    countrySwitch.isChecked = true
                    country.switch = true
                }

                // Carries no data. Its only purpose is to get the select-all button label
                // recomputed.
                EventBus.getDefault().post(CountryAlertSwitchChangeEvent())
            }

            return layout
        }

    }

    class CountryAlertSwitchChangeEvent()

    /**
     * Lets the button label follow single-row toggles.
     */
    @Subscribe
    fun onEvent(ev: CountryAlertSwitchChangeEvent) {
        setCountryAllSetButton()
    }

    private fun countryFlagAllSetting(flag: Boolean) {
        // The cast throws if no EconomicCountryListAdapter is set, which setCountryListView
        // ensures during onViewCreated.
        val adapter: EconomicCountryListAdapter = countryListView?.adapter as EconomicCountryListAdapter

        // すべての国を一括設定
        for (index in 0 until adapter.count) {
            val country: EconomicCountryAlertItem = countryListView?.adapter?.getItem(index) as EconomicCountryAlertItem
            // Writes into the items shared with countryList, so the next save sees the new flags.
            // notifyDataSetChanged then rebuilds the rows to show them.
            country.switch = flag
        }

        (countryListView?.adapter as EconomicCountryListAdapter).notifyDataSetChanged()
    }

    /**
     * Returns false for a null or empty list, and true only when every item's switch is true. A
     * null switch counts as off. For example, 22 items on and 1 off gives false.
     */
    private fun isCountryFlagAllOn(): Boolean {
        val max = countryList?.size ?: 0
        if (max == 0) {
            return false
        }

        for (index in 0 until max) {
            val country: EconomicCountryAlertItem? = countryList?.get(index)
            if (country?.switch ?: false) {
                continue
            } else {
                return false
            }
        }
        return true
    }

    /**
     * Sets the label and then replaces the click listener. A click decides its action from the
     * current flags, not from the label.
     */
    private fun setCountryAllSetButton() {
        if (isCountryFlagAllOn()) {
            countryAllSetButton?.text = "すべて解除"
        } else {
            countryAllSetButton?.text = "すべて選択"
        }

        countryAllSetButton?.setOnClickListener {
            if (isCountryFlagAllOn()) {
                countryFlagAllSetting(false)
                countryAllSetButton?.text = "すべて選択"
            } else {
                countryFlagAllSetting(true)
                countryAllSetButton?.text = "すべて解除"
            }
        }
    }

    // 通知許可
    private fun createPermissionLauncher() {
        // When permission is granted, the setting is saved at once. When it is denied, every
        // country is cleared, the label is refreshed, and the settings are reloaded. The reload
        // can switch countries back on from the server's body rows. Both branches then persist the
        // store through App.saveRootStore.
        notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, true)
                setSetting()
            } else {
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, false)
                countryFlagAllSetting(false)
                setCountryAllSetButton()
                getSetting()
            }

            App.saveRootStore()
        }
    }


    /**
     * The codes are minute counts, passed to the API and compared with the server's timingCode.
     * The declaration order matches the segment order in setTermArea.
     */
    enum class TimingCode(val code: Int) {
        BEFORE_1MIN(1),
        BEFORE_5MIN(5),
        BEFORE_10MIN(10),
        BEFORE_30MIN(30),
    }

    /**
     * These are the codes sent as importanceCode. The declaration order matches the segment order
     * in setImportanceArea.
     */
    enum class ImportanceCode(val code: Int) {
        ALL(1),
        NOT_LESS_THAN_SINGLE(2),
        DOUBLE(3),
    }
}
