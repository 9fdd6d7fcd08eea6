/*
 * An activity where the user picks up to three currency pairs and an update interval for a mini
 * app, then stores the picks as JSON. On creation it announces itself with MiniAppSettingOpen,
 * reads the offered pair codes from the intent and loads the stored settings. It turns both into
 * group rows and option lists for SymbolListSettingExpandableListAdapter, which tracks each row's
 * current pick. The complete and boot buttons write the adapter's picks back to the store through
 * save(). Every stop posts MiniAppSettingComplete, whether or not anything was saved.
 */
package jp.co.ixriria.ispeedfx.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.gson.Gson
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.MiniAppSettingComplete
import jp.co.ixriria.ispeedfx.MiniAppSettingOpen
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.symbol
import org.greenrobot.eventbus.EventBus

class SymbolListSetting: Activity(), SymbolListSettingExpandableListAdapterListener {

    /**
     * Pair codes offered as options, taken from the intent in setup(); empty when the extra is
     * missing.
     */
    var symbolList: Array<Int> = arrayOf()
    /**
     * Settings loaded by load(), which always yields four entries: three pair rows, then the
     * interval row.
     */
    var settingConfig: MutableList<Config> = mutableListOf()

    var backgroundView: View? = null
    var settingView: View? = null
    var settingTitleText: TextView? = null
    var expandableListView: ExpandableListView? = null
    var completeButton: Button? = null
    var bootButton: Button? = null

    /**
     * One row's stored setting, written and read with Gson; type is a StoreKeys value that says
     * whether value is a pair code or an interval raw value.
     */
    data class Config(
        var rowID: Int,
        var type: String,
        var value: Int,
    )

    /**
     * Called by the adapter when a child is tapped, so the list folds after a pick.
     */
    override fun closeGroup(groupPosition: Int) {
        expandableListView?.collapseGroup(groupPosition)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Logic.wrapContext(newBase))
    }

    /**
     * Both onCreate overloads run the same setup; the framework calls only one of them, depending
     * on how the activity is declared.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        setContentView(R.layout.view_symbol_list_setting)
        setup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_symbol_list_setting)
        setup()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        // Posted on every stop, so it also fires when the screen is dismissed through the
        // background without saving.
        EventBus.getDefault().post(MiniAppSettingComplete())
        super.onStop()
    }

    private fun setup() {
        EventBus.getDefault().post(MiniAppSettingOpen())

        // With no extra, the first pair row has no options, and rows two and three offer only the
        // DisplayNone entry.
        symbolList = intent.getIntArrayExtra(SymbolListJobService.PARAMETER_KEY)?.toTypedArray() ?: arrayOf()
        // Must run before the adapter is built, because createSettingList() reads settingConfig.
        settingConfig = load().toMutableList()

        backgroundView = findViewById(R.id.symbol_list_setting)
        settingView = findViewById(R.id.setting_view)
        settingTitleText = findViewById(R.id.setting_title)
        expandableListView = findViewById(R.id.setting_list)

        // 各行のID
        val rowID = listOf(symbol1Row, symbol2Row, symbol3Row, updateRow)
        // rowID, the groups and the child lists are matched by position, so all three must keep
        // the same order and length.
        expandableListView?.setAdapter(SymbolListSettingExpandableListAdapter(this,
            rowID,
            createSettingList(),
            createSettingListItem()).apply { listener = this@SymbolListSetting })

        // The group row draws its own ▲/▼ text, so the built-in indicator is removed.
        expandableListView?.setGroupIndicator(null)

        completeButton = findViewById(R.id.completeButton)

        bootButton = findViewById(R.id.bootButton)

        setupEvent()
        // Pads the root view by the system bar insets; the !! throws if the layout lacks this id.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.symbol_list_setting)!!) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    private fun setupEvent() {
        // Tapping outside the panel closes the screen without saving; the zero transitions remove
        // the animation.
        backgroundView?.setOnClickListener {
            App.logD(TAG, "background: ${it.findViewById<View>(R.id.name)}")
            finishAndRemoveTask()
            overridePendingTransition(0, 0)
        }
        // This listener makes the panel clickable, so taps inside it are handled here and do not
        // reach the background listener that closes the screen.
        settingView?.setOnClickListener {
            App.logD(TAG, "settingView: ${it.findViewById<View>(R.id.name)}")
        }
        completeButton?.setOnClickListener {
            save()
            finishAndRemoveTask()
            overridePendingTransition(0, 0)
        }
        // Saves and closes, then opens the app's launch activity; if the package has no launch
        // intent, nothing is started.
        bootButton?.setOnClickListener {
            save()
            finishAndRemoveTask()
            overridePendingTransition(0, 0)

            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(this)
            }
        }
    }

    /**
     * Builds one group per setting, in order. A pair row is titled by its position, e.g. index 1
     * gives "Symbol(2)". A code of -1, or a code that symbol() cannot resolve, is shown as
     * DisplayNone rather than skipped, so rows stay aligned with rowID. An interval entry whose
     * raw value fromRawValue cannot resolve adds no group.
     */
    private fun createSettingList(): List<MiniAppSymbolGroup> {
        val tmp = mutableListOf<MiniAppSymbolGroup>()
        // 設定値から作成
        settingConfig.forEachIndexed { index, config ->
            if (config.type == StoreKeys.CURRENCY_PAIR_CODE) {
                symbol(config.value)?.let { symbol ->
                    tmp.add(MiniAppSymbolGroup(config.value, "${getLocalized("Symbol")}(${index + 1})", symbol.name))
                } ?: run {
                    // 通貨ペアコード-1の時は非表示としている
                    // 解決できないコードも行をずらさないよう非表示として追加する
                    tmp.add(MiniAppSymbolGroup(config.value, "${getLocalized("Symbol")}(${index + 1})", getLocalized("DisplayNone")))
                }
            } else if (config.type == StoreKeys.UPDATE_INTERVAL) {
                MiniApplicationUpdateInterval.fromRawValue(config.value)?.let { interval ->
                    tmp.add(MiniAppSymbolGroup(config.value, getLocalized("MiniApplicationUpdateTitle"), interval.labelString()))
                }
            }
        }
        return tmp
    }

    /**
     * Builds the option lists by group position. Codes that symbol() cannot resolve are dropped.
     * The first pair row gets only real pairs, so it cannot be hidden. Rows two and three get
     * DisplayNone, code -1, first.
     */
    private fun createSettingListItem(): List<List<MiniAppSymbolChild>> {
        val symbolChildren = mutableListOf<MiniAppSymbolChild>()
        // 通貨ペア
        symbolList.forEach { code ->
            symbol(code)?.let { symbol ->
                symbolChildren.add(MiniAppSymbolChild(code, symbol.name))
            }
        }

        // 通貨ペア非表示用
        val hideableSymbolChildren = mutableListOf(MiniAppSymbolChild(hiddenCurrencyPairCode, getLocalized("DisplayNone")))
        hideableSymbolChildren.addAll(symbolChildren)

        // 更新周期
        val intervalChildren = listOf(
            MiniAppSymbolChild(MiniApplicationUpdateInterval._5.rawValue, MiniApplicationUpdateInterval._5.labelString()),
            MiniAppSymbolChild(MiniApplicationUpdateInterval._10.rawValue, MiniApplicationUpdateInterval._10.labelString()),
            MiniAppSymbolChild(MiniApplicationUpdateInterval._30.rawValue, MiniApplicationUpdateInterval._30.labelString()),
            MiniAppSymbolChild(MiniApplicationUpdateInterval._60.rawValue, MiniApplicationUpdateInterval._60.labelString()),
        )

        // Rows two and three share one list instance; the fourth entry holds the four fixed
        // interval choices.
        val symbolListSettingListItem = listOf(symbolChildren, hideableSymbolChildren, hideableSymbolChildren, intervalChildren)
        return symbolListSettingListItem
    }

    /**
     * Stores the adapter's current picks. The loaded settingConfig is used only if the list has no
     * adapter of this type, so unsaved picks in the adapter win.
     */
    private fun save() {
        val config = settingConfig

        val adapter = expandableListView?.expandableListAdapter as? SymbolListSettingExpandableListAdapter
        // adapter.config reads groups 0 to 3 by position, so it needs all four groups to be
        // present.
        val json = Gson().toJson((adapter?.config ?: config).toTypedArray())
        Store.shared.set(StoreKeys.MINI_APP, json)
        Store.shared.commit()
    }

    companion object {
        val TAG = SymbolListSetting::class.java.simpleName

        /**
         * Pair code marking a pair row as hidden.
         */
        val hiddenCurrencyPairCode = -1

        /**
         * Values stored in Config.rowID, not list positions: updateRow is 10 but sits at position
         * 3.
         */
        val symbol1Row = 1
        val symbol2Row = 2
        val symbol3Row = 3
        val updateRow = 10

        /**
         * Starts from the defaults and replaces them with the stored JSON if it parses; any parse
         * exception is swallowed and the defaults stay. Stored lists of 2 or 3 entries are padded
         * to 4 with hidden pair rows, placed before the last entry. For example, [pair A,
         * interval] becomes [pair A, hidden row 2, hidden row 3, interval].
         */
        fun load(): List<Config> {
            var tmp = defaultConfig().toMutableList()

            Store.shared.string(StoreKeys.MINI_APP)?.apply {
                try {
                    val settingConfig = Gson().fromJson(this, Array<Config>::class.java).toMutableList()
                    tmp = settingConfig
                } catch (e: Exception) {}
            }

            if (tmp.isEmpty()) {
                return defaultConfig()
            }

            // Entries are kept by position, with their stored rowID values. Sizes other than 2, 3
            // or 4 reset to the defaults.
            return when(tmp.size) {
                // メインのみ
                2 -> {
                    mutableListOf<Config>().apply {
                        add(tmp[0])
                        add(Config(symbol2Row, StoreKeys.CURRENCY_PAIR_CODE, hiddenCurrencyPairCode))
                        add(Config(symbol3Row, StoreKeys.CURRENCY_PAIR_CODE, hiddenCurrencyPairCode))
                        add(tmp[1])
                    }
                }
                // メインとサブ2
                3 -> {
                    mutableListOf<Config>().apply {
                        add(tmp[0])
                        add(tmp[1])
                        add(Config(symbol3Row, StoreKeys.CURRENCY_PAIR_CODE, hiddenCurrencyPairCode))
                        add(tmp[2])
                    }
                }
                // 3つとも埋まっている
                4 -> { tmp }
                // それ以外は初期値
                else -> { defaultConfig().toMutableList() }
            }
        }

        /**
         * Pair row one shows code 1, rows two and three are hidden, and the interval is _5.
         */
        fun defaultConfig(): List<Config> {
            return listOf(
                Config(symbol1Row, StoreKeys.CURRENCY_PAIR_CODE, 1),
                Config(symbol2Row, StoreKeys.CURRENCY_PAIR_CODE, hiddenCurrencyPairCode),
                Config(symbol3Row, StoreKeys.CURRENCY_PAIR_CODE, hiddenCurrencyPairCode),
                Config(updateRow, StoreKeys.UPDATE_INTERVAL, MiniApplicationUpdateInterval._5.rawValue))
        }
    }
}

/**
 * File-private log tag with the same text as the class's simple name.
 */
private const val TAG = "SymbolListSetting"
