/*
 * Edits the bar style and technical indicator of a chart, either a mini chart whose settings
 * travel in and out as Config JSON or a full chart whose values are written straight into the
 * parent ChartConfigFragment's ChartModel. updateRowIDs turns the current config into the rows
 * list of layout/data pairs; onSetupRow binds each row from that list, onSelectRow and
 * onChangeSliderValue change the config or model, and reloadData redraws the list. Config is
 * restored from the saved-state JSON before any rows exist, and mini chart edits leave only
 * through finish bundles built by the bar button handlers. isBackGroundReturn and
 * chartSliderRowsAreaIsPaletteMode carry each slider's palette or slider visibility across a
 * pause, while chartSliderRows and the colour-change flags drive the all-setting colour switch.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys.BAR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.BOLLINGER
import jp.co.ixriria.ispeedfx.chart.ChartKeys.CANDLE
import jp.co.ixriria.ispeedfx.chart.ChartKeys.COLOR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.MA
import jp.co.ixriria.ispeedfx.chart.ChartKeys.MA_COLOR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.POLY
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_0
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_1
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_1_COLOR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_2
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_2_COLOR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SIGMA_3
import jp.co.ixriria.ispeedfx.chart.ChartKeys.SMA
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_LONG
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_LONG_COLOR
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_MIDDLE
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_SHORT
import jp.co.ixriria.ispeedfx.chart.ChartKeys.TERM_SHORT_COLOR
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.order.ChartConfigFragment
import jp.co.ixriria.ispeedfx.order.ChartModel

/**
 * Registers itself as each slider row's listener, so every slider move reaches
 * onChangeSliderValue.
 */
class ChartItemConfigFragment: NGListFragment(), ChartSliderRow.Listener {

    /**
     * ミニチャートの設定
     */
    class Config {

        //ミニチャートか否かのフラグ
        @SerializedName("isMiniChart")
        var isMiniChart: Boolean = false

        //表示通貨ペア
        @SerializedName("currencyPairCode")
        var currencyPairCode: Int = 0

        // Bid/Ask
        @SerializedName("bidAsk")
        var bidAskRawValue: Int = BidAsk.BID.rawValue

        // 足
        @SerializedName("period")
        var periodRawValue: Int = Period.DAY.rawValue

        //ロウソク等の設定
        @SerializedName("bar")
        var barType: String = ""

        //テクニカルの設定
        @SerializedName("technical")
        var technicalType: String = ""

        //テクニカルの設定（MAの期間）
        @SerializedName("technicalParameter")
        var technicalParameter: MutableMap<String, Any> = mutableMapOf()

        //テクニカルの設定
        @SerializedName("technicalColor")
        var technicalColor: MutableMap<String, Int> = mutableMapOf()

        //オールセッティング画面か否かのフラグ
        @SerializedName("isAllSetting")
        var isAllSetting: Boolean = false

        //一度も色設定されていないテクニカル色情報
        var firstColorSetting: MutableMap<String, Int> = mutableMapOf(
            "" + SMA + "_" + TERM_SHORT_COLOR    to getSkinColor("MiniChartShortColor"),
            "" + SMA + "_" + TERM_MIDDLE + COLOR to getSkinColor("MiniChartMiddleColor"),
            "" + SMA + "_" + TERM_LONG_COLOR     to getSkinColor("MiniChartLongColor"),
            "" + BOLLINGER + "_" + MA_COLOR      to getSkinColor("MiniChartShortColor"),
            "" + BOLLINGER + "_" + SIGMA_1_COLOR to getSkinColor("MiniChartMiddleColor"),
            "" + BOLLINGER + "_" + SIGMA_2_COLOR to getSkinColor("MiniChartLongColor"))
        /**
         * Set in onCreate to the same map object as firstColorSetting, not an independent copy;
         * switchFunction reads the default colours from it. It has no SerializedName, but Gson
         * still writes it with the rest of Config, so it also survives a restore from saved state.
         */
        var firstColorSettingImmutable: Map<String, Int> = mapOf()

        // 表示通貨ペアやBid/Ask/足等の選択変更可否フラグ
        @SerializedName("useTargetSelector")
        var useTargetSelector: Boolean = false

        //注文画面のミニチャートか否かのフラグ
        @SerializedName("isOrderDisplayMiniChart")
        var isOrderDisplayMiniChart: Boolean = false

        // delegate with enum
        var period: Period
            get() = Period.init(periodRawValue) ?: Period.DAY
            set(value) {
                // Only the raw Int is serialized. Reads map it back through Period.init and fall
                // back to Period.DAY when that returns null, so an unknown stored value shows as
                // DAY instead of failing.
                periodRawValue = value.rawValue
            }
        /**
         * Same pattern as period: the raw value is stored, and an unrecognised value reads back as
         * BidAsk.BID.
         */
        var bidAsk: BidAsk
            get() = BidAsk.init(bidAskRawValue) ?: BidAsk.BID
            set(value) {
                bidAskRawValue = value.rawValue
            }

        /**
         * Serializes the whole Config, including the colour maps, and is used both for saved
         * instance state and for every result bundle handed back through finish.
         */
        fun toJSONString(): String {
            val gson = Gson()
            return gson.toJson(this)
        }

        companion object {
            /**
             * The string must hold a Config JSON object. Because Config has a no-arg constructor,
             * Gson starts from the defaults, so any field missing from the JSON keeps its initial
             * value.
             */
            fun fromJSONString(s: String): Config {
                val gson = Gson()
                return gson.fromJson(s, Config::class.java)
            }

            /**
             * Builds a mini chart config from a MiniChartConfig. The maps are copied with
             * toMutableMap, so edits made on this screen do not reach the source maps.
             * isAllSetting and useTargetSelector stay false.
             */
            fun fromMiniChartConfig(miniChartConfig: MiniChartConfig): Config {
                val config = Config()
                config.isMiniChart = true
                config.currencyPairCode = miniChartConfig.currencyPairCode
                config.bidAskRawValue = miniChartConfig.bidAsk.rawValue
                config.periodRawValue = miniChartConfig.period.rawValue
                config.barType = miniChartConfig.barType
                config.technicalType = miniChartConfig.technicalType
                config.technicalParameter = miniChartConfig.technicalParameter.toMutableMap()
                config.technicalColor = miniChartConfig.technicalColor.toMutableMap()
                return config
            }

            /**
             * Same as fromMiniChartConfig, but it also flags the order-screen variant and leaves
             * currencyPairCode at its default of 0.
             */
            fun fromOrderDisplayMiniChartConfig(miniChartConfig: MiniChartConfig): Config {
                val config = Config()
                config.isMiniChart = true
                config.isOrderDisplayMiniChart = true
                config.bidAskRawValue = miniChartConfig.bidAsk.rawValue
                config.periodRawValue = miniChartConfig.period.rawValue
                config.barType = miniChartConfig.barType
                config.technicalType = miniChartConfig.technicalType
                config.technicalParameter = miniChartConfig.technicalParameter.toMutableMap()
                config.technicalColor = miniChartConfig.technicalColor.toMutableMap()
                return config
            }
        }
    }

    override val layoutID: Int
        get() = R.layout.fragment_generic_list

    override fun titleType(): NGFragment.TitleType = NGFragment.TitleType.TEXT

    /**
     * Full chart mode titles the screen with the localized technical name. Mini chart and
     * all-setting modes both show the localized "Chart".
     */
    override fun titleText(): String = if (!config.isMiniChart && !config.isAllSetting) getLocalized(config.technicalType) else getLocalized("Chart")

    /**
     * Replaced in onCreate, either from saved state or from arguments, before updateRowIDs builds
     * the rows from it.
     */
    var config = Config()

    /**
     * Takes one of three paths: saved JSON present, fresh creation with arguments, or a restore
     * that carries no DATA. The last path leaves the default Config and an empty rows list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved JSON takes priority, so edits made before process or configuration loss are kept
        // rather than reloaded from the arguments.
        val savedData = savedInstanceState?.getString(ArgumentKeys.DATA)
        if (savedData != null) {
            this.config = Config.fromJSONString(savedData)
            updateRowIDs()
        } else if (savedInstanceState == null) {
            // Without arguments, the default Config is kept and no rows are built.
            val args = arguments ?: return

            val dataStr = args.getString(ArgumentKeys.DATA)
            // The argument bundle must contain DATA, or the non-null assertion throws.
            this.config = Config.fromJSONString(dataStr!!)

            // An all-setting mini chart seeds its parameters from the environment default table.
            // Each Double is truncated to Int, so 25.0 is stored as 25, and these values overwrite
            // any parameters already present for the same keys.
            if (config.isMiniChart && this.config.isAllSetting) {

                val myDict = Env.any("PriceListChartDefaultTechnicalConfig") as Map<String, Double>

                for ((key, value) in myDict) {
                    this.config.technicalParameter[key] = value.toInt();
                }
            }

            // Rows must be rebuilt after config is final, because the slider rows depend on
            // technicalType.
            updateRowIDs()

            // On the restore path this assignment is skipped, and the value comes back from the
            // saved JSON instead.
            this.config.firstColorSettingImmutable = this.config.firstColorSetting

            isBackGroundReturn = false

        }
    }

    /**
     * Becomes true in onPause and false again when a row is selected. While it is true, onSetupRow
     * keeps chartSliderRowsAreaIsPaletteMode and reapplies the remembered palette visibility
     * instead of resetting it.
     */
    private var isBackGroundReturn: Boolean = false

    override fun onPause() {
        super.onPause()

        isBackGroundReturn = true
    }

    /**
     * Stores the current config under DATA so that onCreate takes its saved-data branch on
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(ArgumentKeys.DATA, config.toJSONString())
    }

    /**
     * All-setting mode shows a Cancel text button, and every other mode shows a back arrow.
     */
    override fun leftBarButtons(): List<BarButtonDefinition> {
        return if (config.isAllSetting) {
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getString(R.string.cancel)))
        } else {
            listOf(BarButtonDefinition(NGToolbar.BarButtonType.BACK))
        }
    }

    /**
     * Returns AllSet for all-setting, Default for a full chart, and Done for an order-screen mini
     * chart. Any other mini chart gets null, meaning no right button at all.
     */
    override fun rightBarButtons(): List<BarButtonDefinition>? {
        var list: MutableList<BarButtonDefinition> = mutableListOf<BarButtonDefinition>()

        if (config.isAllSetting) {

            var buttonType = NGToolbar.BarButtonType.TEXT

            // AllSet is shown disabled while neither a bar type nor a technical is chosen;
            // onTapRightBarButton applies the same check.
            if (config.barType.length == 0 && config.technicalType.length == 0) {
                buttonType = NGToolbar.BarButtonType.TEXT_DISABLED
            }

            list.add(BarButtonDefinition(buttonType, getLocalized("AllSet")))
        } else {
            if (!config.isMiniChart) {
                list.add(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Default")))
            } else if (config.isOrderDisplayMiniChart) {
                list.add(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Done")))
            } else {
                return null
            }
        }

        return list
    }

    /**
     * For a mini chart, all-setting and order-screen modes close without returning the config,
     * which discards their edits. A plain mini chart returns its config JSON, so back is how its
     * edits are kept. A full chart just removes this fragment.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {

        if (config.isMiniChart) {

            if (this.config.isAllSetting) {
                this.finish()
                return
            }

            if (this.config.isOrderDisplayMiniChart) {
                this.finish()
                return
            }

            val bundle = Bundle()
            bundle.putString(ArgumentKeys.DATA, config.toJSONString())
            this.finish(0, bundle)
            return
        }

        // Returns silently when the fragment is no longer attached to a manager.
        val fragmentManager = fragmentManager ?: return
        val fragmentTransaction = fragmentManager.beginTransaction() ?: return
        fragmentTransaction.remove(this)
        fragmentTransaction.commit()
    }

    /**
     * All-setting returns the config plus the COLOR_CHANGE flag. A full chart resets every schema
     * item of the current technical to its default value. An order-screen mini chart returns the
     * config JSON. A plain mini chart does nothing.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

        if (config.isAllSetting) {
            // Mirrors the disabled-button rule from rightBarButtons, because a tap can still
            // arrive.
            if (config.barType.length == 0 && config.technicalType.length == 0) {
                return
            }

            val bundle = Bundle()
            bundle.putString(ArgumentKeys.DATA, config.toJSONString())
            bundle.putBoolean("COLOR_CHANGE", this.isColorChange)
            this.finish(0, bundle)
            return
        }

        if (!config.isMiniChart) {
            val chartConfigFragment = this.parentFragment as? ChartConfigFragment ?: return
            val chartModel = chartConfigFragment.model ?: return
            val items = ChartModel.CONFIG_SCHEMA[config.technicalType] ?: return
            for (item in items) {
                // ChartModel keeps the Bollinger period under MA rather than TERM. This mapping is
                // repeated in onSetupRow wherever the model is read.
                val key: String = if (config.technicalType == BOLLINGER && item.configKey == TERM){
                    MA
                } else {
                    item.configKey
                }
                chartModel.updateTechnicalParam(config.technicalType, key, item.defaultValue)
            }
            // Redraws so that the sliders show the reset defaults read back from the model.
            this.reloadData()
            return
        }

        if (config.isOrderDisplayMiniChart) {

            val bundle = Bundle()
            bundle.putString(ArgumentKeys.DATA, config.toJSONString())
            this.finish(0, bundle)
            return
        }
    }

    /**
     * These bars and technicals are listed in mini chart mode in this order, each as a GenericRow.
     */
    private val MINI_CHART_BARS = arrayOf(CANDLE, BAR, POLY)
    private val MINI_CHART_TECHNICALS = arrayOf(SMA, BOLLINGER)

    private val MIN_TERM = 3
    private val MAX_TERM = 100

    /**
     * Captured while the rows are bound, so onSelectRow can move the bar checkmark directly
     * without a reload.
     */
    var candleRow: GenericRow? = null
    var barRow: GenericRow? = null
    var polyRow: GenericRow? = null

    /**
     * The SMA and BOLLINGER flags set the initial state of the colour switch for each type.
     * isColorChange is sent back as COLOR_CHANGE.
     */
    var isSMAColorChange = false
    var isBOLLINGERColorChange = false
    var isColorChange = false

    /**
     * Holds the slider rows bound in all-setting mode; switchFunction walks this list. It is
     * emptied whenever a GenericRow is bound, so sliders bound after that refill it.
     */
    var chartSliderRows: MutableList<ChartSliderRow>? = mutableListOf()

    /**
     * Palette-mode state for each slider, keyed by the row's mainTitle, so the state survives
     * rebinding after a pause.
     */
    var chartSliderRowsAreaIsPaletteMode = mutableMapOf<String, Boolean>()

    /**
     * Each entry pairs a row layout, which also decides the row class, with its data. That data is
     * a title, a bar or technical key, or a schema index given as a string.
     */
    var rows: MutableList<Pair<Int, String>> = mutableListOf() // ID, data

    override fun numberOfRows(): Int = rows.size

    override fun rowLayoutID(index: Int): Int = rows[index].first

    override val noStripeColors: Boolean
        get() = true

    /**
     * Section headers use their own height, and every other row uses the generic row height.
     */
    override fun heightForRow(index: Int): Int {
        val row = rows[index]
        return if (row.first == R.layout.row_section_header) {
            NGSectionHeaderRow.rowHeight
        } else {
            GenericRow.rowHeight
        }
    }

    /**
     * Binding is chosen by row class, and each class reads rowEntry.second in its own way.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        val rowEntry = rows[index]

        if (row is NGSectionHeaderRow) {
            row.mainTitle = rowEntry.second

        } else if (row is ChartTargetRow) {

            // When the currency pair code cannot be resolved, the button keeps its previous text
            // and gets no click listener.
            val pairInfo = symbol(config.currencyPairCode) ?: return

            row.button?.setText(pairInfo.name + " " + config.bidAsk.labelString + " " + config.period.labelString)

            val fragment = this
            // Opens the target selector preset to the current pair, Bid/Ask and period, with tick
            // periods excluded. The chosen values come back through onActivityResult.
            row.button?.setOnClickListener {
                val bundle = Bundle()
                val target = TargetSelectorFragment.Target()
                val config = TargetSelectorFragment.Config()
                target.currencyPairCode = fragment.config.currencyPairCode
                target.bidAsk = fragment.config.bidAsk
                target.period = fragment.config.period
                config.includeTickPeriod = false
                bundle.putParcelable(ArgumentKeys.TARGET, target)
                bundle.putParcelable(ArgumentKeys.CONFIG, config)
                fragment.showDialogFragment(TargetSelectorFragment().apply {
                    arguments = bundle
                }, "target")
            }
        } else if (row is GenericRow) {
            row.mainTitle = getLocalized(rowEntry.second)
            // A checkmark appears when this entry equals either the chosen bar type or the chosen
            // technical, so exactly one bar and one technical can be checked.
            row.accessory = if (rowEntry.second == config.barType || rowEntry.second == config.technicalType) {
                GenericRow.AccessoryType.CHECK
            } else {
                GenericRow.AccessoryType.NONE
            }

            // In all-setting mode, binding any generic row empties the slider list, and slider
            // rows bound afterwards add themselves back.
            if (this.config.isAllSetting) {
                this.chartSliderRows?.clear()
            }

            // Unless the screen is returning from the background, the remembered palette modes are
            // forgotten and sliders start in their default visibility.
            if (!isBackGroundReturn) {
                chartSliderRowsAreaIsPaletteMode.clear()
            }

            when (rowEntry.second) {
                CANDLE -> this.candleRow = row
                BAR -> this.barRow = row
                POLY -> this.polyRow = row
            }
        } else if (row is ChartSliderRow) {
            // The listener is set before any early return, so even a SIGMA_3 row stays registered.
            row.sliderListener = this
            // The data is an index into the technical's schema. For BOLLINGER, updateRowIDs
            // supplies 0, 1, 2 and 4, so schema item 3 never gets a row.
            val index = rows[index].second.toInt()

            var parameter: Int? = null
            var color: Int? = null
            // If the current technical has no schema, the slider is left unbound.
            val items = ChartModel.CONFIG_SCHEMA[config.technicalType] ?: return
            val item = items[index]
            row.mainTitle = item.title
            row.technicalType = config.technicalType

            if (config.isMiniChart) {
                // A SIGMA_3 row returns before setValues, so its slider keeps whatever values it
                // had.
                if (row.mainTitle == SIGMA_3){
                    return
                } else {
                    // The parameter key is technicalType + "_" + configKey. It is also stored in
                    // row.data so onChangeSliderValue can write back to the same entry.
                    val key: String = config.technicalType + "_" + item.configKey
                    val parameterRaw = config.technicalParameter[key]
                    // The value can be an Int from this screen, a Double after a Gson round trip
                    // (25.0 becomes 25), or a String. A missing or other value becomes 1.
                    parameter = when (parameterRaw) {
                        is Int -> parameterRaw
                        is Double -> parameterRaw.toInt()
                        is String -> parameterRaw.toInt()
                        else -> 1
                    }

                    // Bollinger's TERM colour is stored under MA, in the same way the model stores
                    // its period.
                    val key2: String =
                        if (config.technicalType == BOLLINGER && item.configKey == TERM) {
                            MA
                        } else {
                            item.configKey
                        }

                    val colorKey = config.technicalType + "_" + key2 + COLOR

                    var colorRaw = config.technicalColor[colorKey]

                    // When no colour has been saved yet, it falls back to a skin colour chosen by
                    // the row title; any title not listed gets 0.
                    if (colorRaw == null) {
                        colorRaw = when (config.technicalType) {
                            SMA -> {
                                when (row.mainTitle) {
                                    TERM_SHORT -> getSkinColor("MiniChartShortColor")
                                    TERM_MIDDLE -> getSkinColor("MiniChartMiddleColor")
                                    TERM_LONG -> getSkinColor("MiniChartLongColor")
                                    else -> 0
                                }
                            }
                            BOLLINGER -> {
                                when (row.mainTitle) {
                                    SIGMA_0 -> getSkinColor("MiniChartShortColor")
                                    SIGMA_1 -> getSkinColor("MiniChartMiddleColor")
                                    SIGMA_2 -> getSkinColor("MiniChartLongColor")
                                    else -> 0
                                }
                            }
                            else -> 0
                        }
                    }

                    // The colour is passed through ChartCommon.colorReplacementCheck before it
                    // reaches setValues.
                    color = ChartCommon.colorReplacementCheck(colorRaw)

                    // A Bollinger TERM row keeps only its slider, because its palette button is
                    // hidden. The sigma rows have their slider area hidden and are set by colour
                    // only.
                    if (config.technicalType == BOLLINGER) {
                        when (row.mainTitle) {
                            TERM -> row.paletteModeButton?.visibility = View.GONE
                            SIGMA_0 -> row.seekBarArea?.visibility = View.GONE
                            SIGMA_1 -> row.seekBarArea?.visibility = View.GONE
                            SIGMA_2 -> row.seekBarArea?.visibility = View.GONE
                        }
                    }

                    // After a pause, this reapplies the remembered visibility. A Bollinger
                    // non-TERM row keeps its slider hidden in either state, and its TERM row is
                    // left as bound.
                    if (isBackGroundReturn) {
                        when (config.technicalType) {
                            SMA -> {
                                if (chartSliderRowsAreaIsPaletteMode[row.mainTitle!!] == true) {
                                    row.seekBarArea?.setVisibility(View.GONE)
                                    row.paletteArea?.setVisibility(View.VISIBLE)
                                } else {
                                    row.seekBarArea?.visibility = View.VISIBLE
                                    row.paletteArea?.setVisibility(View.GONE)
                                }
                            }
                            BOLLINGER -> {
                                if (row.mainTitle == TERM) {
                                } else {
                                    if (chartSliderRowsAreaIsPaletteMode[row.mainTitle!!] == true) {
                                        row.seekBarArea?.setVisibility(View.GONE)
                                        row.paletteArea?.setVisibility(View.VISIBLE)
                                    } else {
                                        row.seekBarArea?.setVisibility(View.GONE)
                                        row.paletteArea?.setVisibility(View.GONE)
                                    }
                                }
                            }
                        }
                    }

                    // In all-setting mode the palette button starts hidden until the colour switch
                    // is turned on. The row is collected for switchFunction.
                    if (this.config.isAllSetting) {
                        row.paletteModeButton?.setVisibility(View.GONE)
                        this.chartSliderRows?.add(row)
                    }

                    // isPaletteMode is read from the palette area's visibility before
                    // paletteModeButtonFunction runs, and that pre-call value is what gets
                    // remembered. mainTitle must be non-null here.
                    row.paletteModeButton?.setOnClickListener {

                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRow.paletteModeButtonFunction()
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    // Each of the ten colour buttons selects its own palette line colour and then
                    // records whether the palette area is visible. The slider row reports the
                    // chosen colour through its listener.
                    row.paletteColorButton1?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE1_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    // Same as button 1, but with the second palette line colour.
                    row.paletteColorButton2?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE2_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton3?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE3_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton4?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE4_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton5?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE5_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton6?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE6_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton7?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE7_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton8?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE8_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton9?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE9_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    row.paletteColorButton10?.setOnClickListener {
                        (row as? ChartSliderRow)?.let { chartSliderRow ->
                            chartSliderRow.paletteColorSelect(ChartCommon.PALETTE_LINE10_COLOR)
                            chartSliderRow.isPaletteMode = chartSliderRow.paletteArea?.visibility == View.VISIBLE
                            chartSliderRowsAreaIsPaletteMode[chartSliderRow.mainTitle!!] =
                                chartSliderRow.isPaletteMode
                        }
                    }

                    // Pairs the parameter key with its schema item. onChangeSliderValue uses only
                    // the key.
                    row.data = Pair(key, item)
                }
            } else {
                // In full chart mode, values come from the parent's ChartModel. Without that
                // parent or model, the parameter falls back to 1 and row.data stays unset, so
                // onChangeSliderValue ignores this slider.
                val chartConfigFragment = this.parentFragment as? ChartConfigFragment
                val chartModel = chartConfigFragment?.model

                if (chartModel != null) {
                    val key: String =
                        if (config.technicalType == BOLLINGER && item.configKey == TERM){
                            MA
                        } else {
                            item.configKey
                        }

                    // A value that is not an Int yields null, which setValues turns into 1.
                    parameter = chartModel.getTechnicalParam(config.technicalType, key) as? Int
                    // Holds the technical type and the model key that onChangeSliderValue passes
                    // to updateTechnicalParam.
                    row.data = Pair(config.technicalType, key)
                }
            }
            // Missing values fall back to parameter 1 and colour 0, and the schema item supplies
            // the range and stepping.
            row.setValues(
                    parameter ?: 1,
                    color ?: 0,
                    item.minimumValue,
                    item.maximumValue,
                    item.stepping,
                    item.decimalDigits)

        } else if (row is ChartPaletteToggleRow) {
            // The colour toggle is only set up in all-setting mode; otherwise the row stays as its
            // layout made it.
            if (!this.config.isAllSetting) {
                return

            }
            // The toggle row's data is empty, so this returns, and the row stays hidden, when no
            // technical is chosen (technicalType "").
            if (this.config.technicalType == rowEntry.second) {
                return
            }

            row.setVisibility(View.VISIBLE)
            row.mainTitle = getLocalized("ChangeColor")

            // The switch's starting state is the saved flag for the technical type of the first
            // collected slider.
            if (chartSliderRows!![0].technicalType == SMA){
                row.switch!!.setChecked(this.isSMAColorChange)
            } else if (chartSliderRows!![0].technicalType == BOLLINGER){
                row.switch!!.setChecked(this.isBOLLINGERColorChange)
            }

            // Binding applies visibility without resetting colours. Only a user toggle passes
            // true, which restores the default colours.
            switchFunction(row, false)

            row.switch!!.setOnCheckedChangeListener { compoundButton, b ->

                switchFunction(row, true)

            }
        }
    }

    /**
     * When the switch is on, it sets the change flags, shows each slider's palette button and, on
     * a user toggle, resets colours to the first defaults. When it is off, it clears the flags,
     * shows the slider area for SMA, hides both areas for Bollinger non-TERM rows, and hides the
     * palette button.
     */
    fun switchFunction(row: ChartPaletteToggleRow, isOnCheckedChange: Boolean) {

        chartSliderRows?.let {
            for (sliderRow in it) {
                if (row.switch!!.isChecked) {
                    isColorChange = true

                    if (sliderRow.technicalType == SMA){
                        isSMAColorChange = true
                    } else {
                        isBOLLINGERColorChange = true
                    }

                    // A Bollinger TERM row has no colour, so it gets neither a colour reset nor a
                    // visible palette button.
                    if (sliderRow.technicalType == BOLLINGER && sliderRow.mainTitle == TERM) {
                        continue
                    }

                    if (isOnCheckedChange) {
                        // A SIGMA_0 row's colour is stored under MA, matching the key used in
                        // onSetupRow.
                        val key = if (sliderRow.mainTitle == SIGMA_0) {
                            MA
                        } else {
                            sliderRow.mainTitle
                        }
                        val firstColor =
                            config.firstColorSettingImmutable[sliderRow.technicalType + "_" + key + COLOR]
                        // A colour missing from the defaults becomes 0.
                        sliderRow.color = firstColor ?: 0
                    }

                    sliderRow.paletteModeButton?.setVisibility(View.VISIBLE)

                } else {
                    isColorChange = false

                    if (sliderRow.technicalType == SMA){
                        isSMAColorChange = false
                    } else {
                        isBOLLINGERColorChange = false
                    }

                    when (sliderRow.technicalType) {
                        SMA -> {
                            sliderRow.seekBarArea?.setVisibility(View.VISIBLE)
                            sliderRow.paletteArea?.setVisibility(View.GONE)
                        }
                        BOLLINGER -> {
                            if (sliderRow.mainTitle == TERM) {
                                // The continue also skips hiding the palette button for the
                                // Bollinger TERM row.
                                continue
                            } else {
                                sliderRow.seekBarArea?.visibility = View.GONE
                                sliderRow.paletteArea?.visibility = View.GONE
                            }
                        }
                    }

                    sliderRow.paletteModeButton?.setVisibility(View.GONE)

                }
            }
        }
    }

    /**
     * Selecting a row ends the background-return state, so the next binding resets the remembered
     * palette modes.
     */
    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        val row = rows[index]

        isBackGroundReturn = false

        when (row.second) {
            // Tapping an unchecked bar clears all bar checkmarks and checks this one, while
            // tapping a checked bar unchecks it. barTypeChange then decides what config stores.
            CANDLE -> {
                if (candleRow?.accessory == GenericRow.AccessoryType.NONE) {
                    checkClear()
                    candleRow?.accessory = GenericRow.AccessoryType.CHECK
                } else {
                    candleRow?.accessory = GenericRow.AccessoryType.NONE
                }
                barTypeChange(row)
            }
            BAR -> {
                if (barRow?.accessory == GenericRow.AccessoryType.NONE) {
                    checkClear()
                    barRow?.accessory = GenericRow.AccessoryType.CHECK
                } else {
                    barRow?.accessory = GenericRow.AccessoryType.NONE
                }
                barTypeChange(row)
            }
            POLY -> {
                if (polyRow?.accessory == GenericRow.AccessoryType.NONE) {
                    checkClear()
                    polyRow?.accessory = GenericRow.AccessoryType.CHECK
                } else {
                    polyRow?.accessory = GenericRow.AccessoryType.NONE
                }
                barTypeChange(row)
            }
            // In all-setting mode, tapping the chosen technical deselects it; in other modes, only
            // a different technical changes anything. Rows are rebuilt because the slider set
            // depends on the technical.
            SMA, BOLLINGER -> {

                if (config.isAllSetting) {
                    if (config.technicalType == row.second) {
                        config.technicalType = ""
                    } else {
                        config.technicalType = row.second
                    }

                    updateRowIDs()

                    this.reloadData(true)

                    // The AllSet button's enabled state depends on the selection, so the toolbar
                    // is rebuilt.
                    this.refreshToolBar()
                } else {
                    if (config.technicalType != row.second) {
                        config.technicalType = row.second
                        updateRowIDs()
                        this.reloadData(true)
                    }
                }

            }
        }
    }

    fun checkClear() {
        candleRow?.accessory = GenericRow.AccessoryType.NONE
        barRow?.accessory = GenericRow.AccessoryType.NONE
        polyRow?.accessory = GenericRow.AccessoryType.NONE
    }

    /**
     * In all-setting mode it toggles: with barType CANDLE, tapping CANDLE sets "" and tapping BAR
     * sets BAR. In other modes a bar can only be replaced, never cleared.
     */
    fun barTypeChange(r: Pair<Int, String>) {

        if (config.isAllSetting) {
            if (config.barType == r.second) {
                config.barType = ""
            } else {
                config.barType = r.second
            }

            this.refreshToolBar()
        } else {
            if (config.barType != r.second) {
                config.barType = r.second
            }
        }
    }

    /**
     * Receives the target selector's result. Each non-null field overwrites the config, and the
     * list is reloaded so the target row shows the new pair, Bid/Ask and period.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val bundle = data.getBundleExtra(ArgumentKeys.RESULT) ?: return
            val result = bundle.getParcelable<TargetSelectorFragment.Target>(ArgumentKeys.TARGET) ?: return
            result.currencyPairCode?.let {
                config.currencyPairCode = it
            }
            result.bidAsk?.let {
                config.bidAsk = it
            }
            result.period?.let {
                config.period = it
            }
            reloadData(true)
        }
    }

    /**
     * In mini chart mode the value goes into technicalParameter under the row's key, and the
     * colour under key + COLOR only when it is non-zero, so 0 never overwrites a saved colour. In
     * full chart mode it goes straight into the ChartModel.
     */
    override fun onChangeSliderValue(sender: ChartSliderRow, value: Int, colorValue: Int) {

        App.log("onChangeSliderValue $value")

        if (config.isMiniChart) {
            val dataPair = sender.data as? Pair<Any, Any> ?: return

            config.technicalParameter[dataPair.first as String] = value

            if(colorValue != 0) {
                config.technicalColor[dataPair.first as String + COLOR] = colorValue
            }

        } else {
            val dataPair = sender.data as? Pair<Any, Any> ?: return
            val chartConfigFragment = this.parentFragment as? ChartConfigFragment ?: return
            val chartModel = chartConfigFragment.model ?: return
            chartModel.updateTechnicalParam(dataPair.first as String, dataPair.second as String, value)
        }
    }

    /**
     * Mini chart rows, in order: an optional target section, bars, technicals, parameter sliders
     * and the colour toggle. For SMA with the target selector that makes 2 + 4 + 3 + 1 + 3 + 1 =
     * 14 rows. A full chart lists one slider per schema item, or nothing without a schema.
     */
    private fun updateRowIDs() {

        rows.clear()

        if (config.isMiniChart) {
            if (config.useTargetSelector) {
                rows.add(Pair(R.layout.row_section_header, getLocalized("ChartTarget")))
                rows.add(Pair(R.layout.row_chart_target, ""))
            }
            rows.add(Pair(R.layout.row_section_header, getLocalized("ChartBar")))

            for (data in MINI_CHART_BARS) {
                rows.add(Pair(R.layout.row_generic, data))
            }
            rows.add(Pair(R.layout.row_section_header, getLocalized("Technical")))
            for (data in MINI_CHART_TECHNICALS) {
                rows.add(Pair(R.layout.row_generic, data))
            }
            rows.add(Pair(R.layout.row_section_header, getLocalized("TechnicalParameter")))

            when (config.technicalType) {
                SMA -> {
                    rows.add(Pair(R.layout.row_chart_slider, "0"))
                    rows.add(Pair(R.layout.row_chart_slider, "1"))
                    rows.add(Pair(R.layout.row_chart_slider, "2"))
                }
                BOLLINGER -> {
                    rows.add(Pair(R.layout.row_chart_slider, "0"))
                    rows.add(Pair(R.layout.row_chart_slider, "1"))
                    rows.add(Pair(R.layout.row_chart_slider, "2"))
                    rows.add(Pair(R.layout.row_chart_slider, "4"))
                }
            }

            rows.add(Pair(R.layout.row_chart_palette_toggle, ""))
        } else {
            val items = ChartModel.CONFIG_SCHEMA[config.technicalType] ?: return
            for (i in 0 until items.size) {
                rows.add(Pair(R.layout.row_chart_slider, i.toString()))
            }
        }
    }

    companion object {
        /**
         * Tag under which this fragment is registered.
         */
        val FRAGMENT_TAG = "chartItemConfig"
    }
}
