/*
 * Lets the user edit and save the economic calendar filter: a period choice, an importance choice
 * and an on/off switch for each country. On view creation, the stored JSON is read from shared
 * preferences into termValue, importanceValue and countryList. The segmented controls and a
 * ListView adapter are then bound to those fields. The adapter holds the same list object, so
 * switch toggles change countryList directly. Each toggle posts a CountrySwitchChangeEvent that
 * refreshes the select-all label, and the decide button writes the adapter's items back to the
 * same preferences key with Gson before closing the screen.
 */
package jp.co.ixriria.ispeedfx.market

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.ng.ImageCache
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class EconomicCalendarConfigFragment: NGFragment() {
    /* view */
    var backButton: TextView? = null
    var termSegmented: SegmentedControl? = null
    var importanceSegmented: SegmentedControl? = null
    var countryAllSetButton: TextView? = null
    var countryListView: ListView? = null
    var decideButton: Button? = null

    /* data */
    var termValue: Int? = 0 // 0: 翌日まで、1: ３日後まで、2: １週間後まで
    var importanceValue: Int? = 1 // 0: すべて、1: ★以上、2: ★★
    /**
     * Null until load finds stored data or setCountryListView falls back to defaultCountryList.
     * Once set, the adapter shares this exact list, so row switches and the select-all button edit
     * it in place.
     */
    var countryList: ArrayList<EconomicCountryItem>? = null
    /**
     * Each FLAGS lookup is force-unwrapped when the fragment is constructed, so a missing
     * currency code throws before any view exists.
     */
    val defaultCountryList = arrayListOf<EconomicCountryItem>(
        EconomicCountryItem(ImageCache.shared.FLAGS["JPY"]!!, "JPY", "日本", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["USD"]!!, "USD", "米国", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["EUR"]!!, "EUR", "ユーロ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["DEM"]!!, "DEM", "ドイツ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["FRF"]!!, "FRF", "フランス", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["GBP"]!!, "GBP", "イギリス", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["AUD"]!!, "AUD", "オーストラリア", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["NZD"]!!, "NZD", "ニュージーランド", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["ZAR"]!!, "ZAR", "南アフリカ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["TRY"]!!, "TRY", "トルコ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["MXN"]!!, "MXN", "メキシコ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["CAD"]!!, "CAD", "カナダ", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["CHF"]!!, "CHF", "スイス", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["CNH"]!!, "CNH", "中国", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["HKD"]!!, "HKD", "香港", true),
        EconomicCountryItem(ImageCache.shared.FLAGS["SGD"]!!, "SGD", "シンガポール", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["NOK"]!!, "NOK", "ノルウェー", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["SEK"]!!, "SEK", "スウェーデン", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["BRL"]!!, "BRL", "ブラジル", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["RUB"]!!, "RUB", "ロシア", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["INR"]!!, "INR", "インド", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["KRW"]!!, "KRW", "韓国", false),
        EconomicCountryItem(ImageCache.shared.FLAGS["PLN"]!!, "PLN", "ポーランド", false)
    )

    override val layoutID: Int get() {
        return R.layout.fragment_economic_calendar_config
    }

    override fun titleText(): String? {
        return "経済カレンダー絞り込み"
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

    /**
     * Order matters. setView must run first because load assigns an adapter to countryListView,
     * and load must run before the set* calls because they read termValue, importanceValue and
     * countryList to set the initial selections and the select-all label.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // initialize view
        setView(view)
        // get sp -> json to data class -> countryListAdapter -> countryList
        load()

        setBackButton()
        setTermArea()
        setImportanceArea()
        setCountryAllSetButton()
        setCountryListView()
        setDecideButton()
    }

    /**
     * Writes period 0, importance 1 and defaultCountryList, with its current switch values, as
     * JSON under a preferences file and key that differ from the ones load reads, so nothing in
     * this class reads this copy back.
     */
    fun defaultConfigData(context: Context) {
        val data = EconomicCalendarConfigData()
        data.termData = 0
        data.importanceData = 1
        data.countryListData = defaultCountryList

        val json: String = Gson().toJson(data)
        val sp : SharedPreferences = context.getSharedPreferences("economic_calendar_default_config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sp.edit()
        editor?.putString("economicCalendarDefaultConfigData", json)
        editor?.apply()
        editor?.commit()
    }

    /**
     * Overwrites the same preferences entry that load and save use, so the next load shows period
     * 0, importance 1 and the default switches. If this instance's rows already share and have
     * toggled defaultCountryList items, those toggled values are what get written.
     */
    fun setDefaultConfig(context: Context) {
        val data = EconomicCalendarConfigData()
        data.termData = 0
        data.importanceData = 1
        data.countryListData = defaultCountryList

        val json: String = Gson().toJson(data)
        val sp : SharedPreferences = context.getSharedPreferences("economic_calendar_config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sp.edit()
        editor?.putString("economicCalendarConfigData", json)
        editor?.apply()
        editor?.commit()
    }

    private fun setView(view: View) {
        backButton = view.findViewById(R.id.back_button)
        termSegmented = view.findViewById(R.id.term_segmented)
        importanceSegmented = view.findViewById(R.id.importance_segmented)
        countryAllSetButton = view.findViewById(R.id.country_all_set_button)
        countryListView = view.findViewById(R.id.country_list)
        decideButton = view.findViewById(R.id.decide_button)
    }

    private fun setBackButton() {
        backButton?.setOnClickListener {
            finish()
        }
    }

    private fun setTermArea() {
        termSegmented?.run {
            items = listOf("翌日まで", "３日後まで", "１週間後まで")
            // selectedIndex takes the stored value directly, so the order of items must match the
            // saved codes. The listener copies every change back into termValue, which save reads.
            termSegmented?.selectedIndex = termValue
            listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    termValue = segmented.selectedIndex
                }
            }
        }
    }

    private fun setImportanceArea() {
        importanceSegmented?.run {
            items = listOf("すべて", "★以上", "★★")
            importanceSegmented?.selectedIndex = importanceValue
            listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    importanceValue = segmented.selectedIndex
                }
            }
        }
    }

    /**
     * The label reflects the state at call time, and the click handler checks again at click time.
     * If all rows are on, a press turns every row off; otherwise it turns every row on, so 15 on
     * and 8 off becomes 23 on.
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

    /**
     * When load found stored data, countryList is already set and this replaces load's adapter
     * with a new one over the same list. Otherwise the defaultCountryList object itself becomes
     * countryList, so toggles change the defaults.
     */
    private fun setCountryListView() {
        if (countryList == null) {
            // default
            countryList = defaultCountryList
        }

        val adapter: EconomicCountryListAdapter = EconomicCountryListAdapter(requireContext(), countryList!!)
        countryListView?.adapter = adapter
        countryListView?.overScrollMode = ListView.OVER_SCROLL_NEVER
    }

    private fun setDecideButton() {
        decideButton?.run {
            setOnClickListener {
                save()
                finish()
            }
        }
    }

    /**
     * Builds the saved list from the adapter's items, which are countryList's objects, so the
     * stored order is the display order.
     */
    private fun save() {
        val data = EconomicCalendarConfigData()
        data.termData = termValue
        data.importanceData = importanceValue

        // adapterからlistを生成
        if ((countryListView?.adapter?.count ?: 0) == 0) {
            return
        }

        // n is the last index, so 23 rows give n = 22 for the inclusive loop below.
        val n: Int = countryListView?.adapter?.count?.minus(1) ?: 0
        val list = arrayListOf<EconomicCountryItem>()
        for (i in 0..n) {
            val country = countryListView?.adapter?.getItem(i) as EconomicCountryItem
            list.add(country)
        }
        data.countryListData = list

        val json: String = Gson().toJson(data)

        // save sp
        val sp : SharedPreferences = requireContext().getSharedPreferences("economic_calendar_config", Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor? = sp.edit()
        editor?.putString("economicCalendarConfigData", json)
        editor?.apply()
        editor?.commit()
    }

    /**
     * A missing preference becomes an empty string and returns early. That leaves termValue 0,
     * importanceValue 1 and countryList null, so setCountryListView uses the defaults.
     */
    private fun load() {
        val sp : SharedPreferences = requireContext().getSharedPreferences("economic_calendar_config", Context.MODE_PRIVATE)
        val json = sp.getString("economicCalendarConfigData", null) ?: ""

        if (json.isEmpty()) {
            return
        }

        // Gson fills fields by their serialized names. After the mapping below, a saved row named
        // 日本 with switch false comes back as the default JPY item with its switch set to false. A
        // saved name absent from defaultCountryList keeps the stored item as is.
        val data: EconomicCalendarConfigData = Gson().fromJson(json, EconomicCalendarConfigData::class.java)
        termValue = data.termData
        importanceValue = data.importanceData
        // Stored image ids can go stale across builds, so rows that match a default item take its current image.
        countryList = ArrayList(data.countryListData.map { saved ->
            defaultCountryList.firstOrNull { it.name == saved.name }?.also { it.switch = saved.switch } ?: saved
        })

        // The adapter is set here and again in setCountryListView, each time over the same
        // countryList object.
        val adapter: EconomicCountryListAdapter = EconomicCountryListAdapter(requireContext(), countryList!!)
        countryListView?.adapter = adapter
        countryListView?.overScrollMode = ListView.OVER_SCROLL_NEVER
    }

    /**
     * Returns false for a null or empty list, so with no rows the button shows the select-all
     * label and a click calls countryFlagAllSetting(true).
     */
    private fun isCountryFlagAllOn(): Boolean {
        val n: Int = countryList?.size ?: 0
        if (n == 0) {
            return false
        }

        for (i in 0..n - 1){
            if (countryList?.get(i)?.switch != true) {
                return false
            }
        }

        return true
    }

    /**
     * Sets the switch on each adapter item, which are the countryList objects, and
     * notifyDataSetChanged makes the ListView call getView again so the rows show the new state.
     * Setting items this way posts no CountrySwitchChangeEvent, so the caller updates the label
     * itself.
     */
    private fun countryFlagAllSetting(flag: Boolean) {
        val n = (countryListView?.adapter as EconomicCountryListAdapter).count - 1
        for (i in 0..n) {
            val item = (countryListView?.adapter as EconomicCountryListAdapter).getItem(i) as EconomicCountryItem
            item.switch = flag
        }

        (countryListView?.adapter as EconomicCountryListAdapter).notifyDataSetChanged()
    }

    /**
     * When delivered, recomputes the select-all label from countryList and reattaches the button's
     * click listener after any row switch toggles.
     */
    @Subscribe
    fun onEvent(ev: CountrySwitchChangeEvent) {
        setCountryAllSetButton()
    }

    /**
     * Gson payload stored under one preferences key. The SerializedName strings fix the JSON field
     * names, so the Kotlin properties can be renamed without breaking stored data, but changing
     * these strings would leave earlier JSON fields unmatched.
     */
    class EconomicCalendarConfigData {
        @SerializedName("economicCalendarTermData")
        var termData: Int? = null
        @SerializedName("economicCalendarImportanceData")
        var importanceData: Int? = null
        @SerializedName("economicCalendarCountryListData")
        var countryListData: ArrayList<EconomicCountryItem> = arrayListOf()
    }

    /**
     * Wraps the given list without copying, so the adapter, countryList and any edits made through
     * getItem all touch the same items.
     */
    class EconomicCountryListAdapter(context: Context, list: ArrayList<EconomicCountryItem>) : BaseAdapter() {
        val economicCountryList: ArrayList<EconomicCountryItem> = list

        override fun getCount(): Int {
            return economicCountryList.size
        }

        override fun getItem(position: Int): Any {
            return economicCountryList[position]
        }

        /**
         * Every row reports id 0.
         */
        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * convertView is ignored, so each row is built fresh and carries only the listener bound
         * to its own item.
         */
        @SuppressLint("ViewHolder")
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            // a new row view is inflated on every call
            val view = LayoutInflater.from(App.context).inflate(R.layout.item_economic_country, null)

            val image: ImageView = view.findViewById(R.id.country_image)
            val name: TextView = view.findViewById(R.id.country_name)
            val switch: SwitchCompat = view.findViewById(R.id.country_switch)

            val item: EconomicCountryItem = economicCountryList[position]
            image.setImageResource(item.image)
            name.text = item.name
            switch.isChecked = item.switch
            // The listener flips item.switch from its prior value and syncs the switch to match. A
            // row stored as true that the user unchecks ends with item.switch false. Setting
            // isChecked to the value it already has does not fire the listener again.
            switch.setOnCheckedChangeListener { _, _ ->
                if (item.switch) {
                    switch.isChecked = false
                    item.switch = false
                } else {
                    switch.isChecked = true
                    item.switch = true
                }

                // Posted after every toggle so the select-all label can refresh. The event carries
                // no data, so the receiver rereads countryList.
                val event: CountrySwitchChangeEvent = CountrySwitchChangeEvent()
                EventBus.getDefault().post(event)
            }

            return view
        }

    }

    /**
     * Marker type with no fields, used as the EventBus event for switch changes.
     */
    class CountrySwitchChangeEvent
}
