/*
 * Builds a settings screen for one chart technical, listing one row per adjustable color or
 * parameter so the user can change it. A factory binds the fragment to either a full chart or a
 * mini chart, and that choice, together with technicalName, decides which rows appear and where
 * their current values are read. When the view is created, three builders run in order against the
 * same content list: transaction-line colors, chart-kind colors, then trend parameters from the
 * config schema. Each builder appends ChartParameterItem rows and wires their palette toggles. The
 * first two builders set flags that the reset button reads, so they must run before the button is
 * configured.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartBarUpdate
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.chart.trend.TransactionLineUpdate
import android.graphics.Color.alpha
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.order.ChartModel

class ChartParameterFragment : Fragment() {
    /**
     * Full-chart target, set only by the first factory. The transaction-line and chart-kind
     * builders read it whenever they add rows, and trend setup reads it outside mini mode, so it
     * must be assigned before any of those paths run.
     */
    lateinit var chart: NGChartView
    /**
     * Mini-chart target, set only by the second factory and read only while isMiniChart is true.
     */
    lateinit var miniChart: MiniChartView

    /**
     * Becomes true only after transactionLineConfigSet has added at least one row. Together with
     * isChartKind, it disables the reset button.
     */
    var isTransactionLine: Boolean = false
    /**
     * Becomes true only after chartKindConfigSet has added at least one row.
     */
    var isChartKind: Boolean = false
    /**
     * Set only by the mini-chart factory. It chooses the row layout, the rows that are filtered
     * out, the source of parameter values and which palette area is toggled.
     */
    var isMiniChart: Boolean = false

    /**
     * Key of the technical being edited, compared against ChartKeys constants by every builder and
     * localized for the title. It must be assigned before onViewCreated runs, because the title is
     * set from it there.
     */
    lateinit var technicalName: String

    lateinit var backButton: NGButton
    lateinit var initButton: NGButton
    lateinit var title: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        App.d("onCreate " + (savedInstanceState != null).toString())
        // The saved bundle is only logged; the base class receives null.
        super.onCreate(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.d("onCreateView " + (savedInstanceState != null).toString())
        // The inflated layout must contain backButton, title, initButton and content, which
        // onViewCreated looks up and casts to their concrete types.
        return inflater.inflate(R.layout.fragment_simple_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.d("onViewCreated " + (savedInstanceState != null).toString())

        backButton = view.findViewById(R.id.backButton) as NGButton
        backButton.isBack = true

        title = view.findViewById(R.id.title) as TextView
        title.text = technicalName.getLocalized()

        initButton = view.findViewById(R.id.initButton) as NGButton

        val content = view.findViewById(R.id.content) as LinearLayout
        // Rows are inflated with content as parent so they get its layout params, but each one is
        // attached explicitly with addView.
        val inflater = LayoutInflater.from(context)

        // The three builders share content and run in this order. The flags set by the first two
        // are read a few lines below when the buttons are configured.
        transactionLineConfigSet(content, inflater)

        chartKindConfigSet(content, inflater)

        trendConfigSet(content, inflater)

        backButton.setOnClickListener { back() }

        // Reset acts only on trend-parameter screens; on color-only screens a click does nothing.
        initButton.setOnClickListener {
            if (!isTransactionLine && !isChartKind) {
                initParameter(content)
            }
        }

        // Color-only screens blank and disable the reset button, so the check inside the listener
        // matters only for trend screens.
        if (isTransactionLine || isChartKind) {
            initButton.text = ""
            initButton.isEnabled = false
        }
    }

    /**
     * Adds one color row per order side for an order line (entry sell, entry buy, close sell,
     * close buy) and two rows (sell, buy) for a list or summary line. Any other technical leaves
     * result empty and adds nothing. The when below maps each localized label back to a
     * TransactionLineType, so a row only gets its intended type if the labels of one technical
     * differ from each other.
     */
    private fun transactionLineConfigSet(content: LinearLayout, inflater: LayoutInflater) {
        // transaction line color setting
        var result          = ArrayList<String>()
        var localSelEntry   = ""    //トランザクションラインの「売新規」のローカライズ
        var localBuyEntry   = ""    //トランザクションラインの「買新規」のローカライズ
        var localSelCLose   = ""    //トランザクションラインの「売返済」のローカライズ
        var localBuyClose   = ""    //トランザクションラインの「買返済」のローカライズ
        var localSelect     = ""    //リストラインの  「売り」のローカライズ
        var localBuySelect  = ""    //リストラインの  「買い」のローカライズ

        if (technicalName == ChartKeys.ORDER_LINE) {
            localSelEntry   = "EntrySell".getLocalized()
            localBuyEntry   = "EntryBuy".getLocalized()
            localSelCLose   = "CloseSell".getLocalized()
            localBuyClose   = "CloseBuy".getLocalized()
            result.add(localSelEntry)
            result.add(localBuyEntry)
            result.add(localSelCLose)
            result.add(localBuyClose)
        }else if (technicalName == ChartKeys.LIST_LINE){
            localSelect     = "Sell".getLocalized()
            localBuySelect  = "Buy".getLocalized()
            result.add(localSelect)
            result.add(localBuySelect)
        }else if(technicalName == ChartKeys.SUMMARY_LINE){
            localSelect     = "Sell".getLocalized()
            localBuySelect  = "Buy".getLocalized()
            result.add(localSelect)
            result.add(localBuySelect)
        }
        for (item in result) {
            // Set inside the loop, so the flag stays false when no row is built.
            isTransactionLine = true

            // The cast requires the root of item_chart_parameter to be a ChartParameterItem.
            val row = inflater.inflate(R.layout.item_chart_parameter, content, false) as ChartParameterItem
            content.addView(row)

            when (item) {
                localSelect ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.SELL
                }
                localBuySelect ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.BUY
                }
                localSelEntry ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.NEW_SELL
                }
                localBuyEntry ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.NEW_BUY
                }
                localSelCLose ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.SETTLEMENT_SELL
                }
                localBuyClose ->{
                    row.transactionLineType = TransactionLineUpdate.TransactionLineType.SETTLEMENT_BUY
                }
            }

            row.setupTransactionLine(technicalName,item,0)

            // hide seek bar
            row.seekBarArea.visibility = View.GONE
            row.paletteArea.visibility = View.GONE
            // Only the toggle button is visible at first. Each click opens or closes
            // doublePaletteArea, and isPaletteMode records which state the row is in.
            row.paletteModeButton.visibility = View.VISIBLE

            // set button action
            row.paletteModeButton.setOnClickListener {
                if (row.isPaletteMode) {
                    row.doublePaletteArea.visibility = View.GONE
                    row.isPaletteMode = false
                } else {
                    row.doublePaletteArea.visibility = View.VISIBLE
                    row.isPaletteMode = true
                }
            }

            // The key is technicalName followed by the string form of the row's type.
            // transactionLineConfigMap must hold an Int under every key built here, because a
            // missing entry makes the non-null cast throw.
            val tlConfigMapKey = technicalName+ row.transactionLineType
            val allTransactionLineConfigMap = chart.transactionLineConfigMap
            val color = allTransactionLineConfigMap[tlConfigMapKey] as Int
            // The stored color goes through colorReplacementCheck, and that result is used both to
            // mark the palette selection and to tint the toggle button.
            val referenceColor = ChartCommon.colorReplacementCheck(color)
            row.doublePaletteCheckWrite(referenceColor)
            row.paletteModeButtonColorChange(referenceColor)
        }
    }

    /**
     * Adds positive and negative rows for candle, bar and average charts, and a single end-point
     * row for dot and poly charts; any other technical adds none. keyKind is reassigned per row
     * from the matching key, so the stroke lookup below reads that row's color. For BAR, the first
     * row reads BAR_BULLISH_COLOR and the second reads BAR_BEARISH_COLOR.
     */
    private fun chartKindConfigSet(content: LinearLayout, inflater: LayoutInflater) {
        // chart kind color setting
        var result          = ArrayList<String>()
        var localPositive   = ""    //ローソク足・平均足の陽線
        var localNegative   = ""    //ローソク足・平均足の陰線
        var localSingle     = ""    //ドット・ポインタのローカライズ
        var keyPositive     = ""    //陽線のチャート設定情報のkey
        var keyNegative     = ""    //陰線のチャート設定情報のkey
        var keySingle       = ""    //ドット・ポインタのチャート設定情報のkey
        var keyKind         = ""    //チャート設定情報のkey

        if (technicalName == ChartKeys.CANDLE) {
            localPositive   = "positiveLine".getLocalized()
            localNegative   = "negativeLine".getLocalized()
            result.add(localPositive)
            result.add(localNegative)
            keyPositive = ChartKeys.CANDLE_BULLISH_COLOR
            keyNegative = ChartKeys.CANDLE_BEARISH_COLOR
        }else if (technicalName == ChartKeys.BAR){
            localPositive   = "positiveLine".getLocalized()
            localNegative   = "negativeLine".getLocalized()
            result.add(localPositive)
            result.add(localNegative)
            keyPositive = ChartKeys.BAR_BULLISH_COLOR
            keyNegative = ChartKeys.BAR_BEARISH_COLOR
        }else if(technicalName == ChartKeys.DOT){
            localSingle  = "endPointValue".getLocalized()
            result.add(localSingle )
            keySingle = ChartKeys.DOT_CHART_COLOR
        }else if(technicalName == ChartKeys.POLY){
            localSingle  = "endPointValue".getLocalized()
            result.add(localSingle )
            keySingle = ChartKeys.POLY_CHART_COLOR
        }else if(technicalName == ChartKeys.AVERAGE){
            localPositive   = "positiveLine".getLocalized()
            localNegative   = "negativeLine".getLocalized()
            result.add(localPositive)
            result.add(localNegative)
            keyPositive = ChartKeys.AVERAGE_BULLISH_COLOR
            keyNegative = ChartKeys.AVERAGE_BEARISH_COLOR
        }
        for (item in result) {
            // As with isTransactionLine, the flag is set only when at least one row is built.
            isChartKind = true

            val row = inflater.inflate(R.layout.item_chart_parameter, content, false) as ChartParameterItem
            content.addView(row)

            when (item) {
                localPositive ->{
                    row.barElementType = ChartBarUpdate.BarElementType.POSITIVE
                    keyKind = keyPositive
                }
                localNegative ->{
                    row.barElementType = ChartBarUpdate.BarElementType.NEGATIVE
                    keyKind = keyNegative
                }
                localSingle ->{
                    row.barElementType = ChartBarUpdate.BarElementType.SINGLE
                    keyKind = keySingle
                }
            }
            // The technical's default color for this element type is passed into setupChartKind,
            // separately from the current stroke read further down.
            val referenceColor = chart.getTechnicalDefaultColor(technicalName,row.barElementType)


            row.setupChartKind(technicalName,item,referenceColor)
            // hide seek bar
            row.seekBarArea.visibility = View.GONE
            row.paletteArea.visibility = View.GONE
            row.paletteModeButton.visibility = View.VISIBLE

            // set button action
            row.paletteModeButton.setOnClickListener {
                if (row.isPaletteMode) {
                    row.doublePaletteArea.visibility = View.GONE
                    row.isPaletteMode = false
                } else {
                    row.doublePaletteArea.visibility = View.VISIBLE
                    row.isPaletteMode = true
                }
            }
            // The current color is stored as a StrokeStyle under keyKind. When nothing is stored,
            // no palette selection is written and the button keeps whatever setup gave it.
            val stroke = chart.getTechnicalParam(technicalName, keyKind)
            if(stroke!=null){
                val color = ChartCommon.strokeToColor(stroke as StrokeStyle)
                val colorReferenceCheck = ChartCommon.colorReplacementCheck(color)
                //color check
                row.doublePaletteCheckWrite(colorReferenceCheck)
                //set parts color
                row.paletteModeButtonColorChange(colorReferenceCheck)
            }
        }
    }

    /**
     * Adds one row per schema entry for technicalName; a technical with no schema entry adds
     * nothing. In mini mode, some entries are hidden, values come from the mini chart's maps and
     * the single palette area is used. In full mode, values come from the chart, and SMA and EMA
     * rows use the switch layout with linked switches.
     */
    private fun trendConfigSet(content: LinearLayout, inflater: LayoutInflater){

        // trend parts color setting
        val configs = ChartModel.CONFIG_SCHEMA[technicalName]
        if (configs != null) {
            for (config in configs) {

                // SMA and EMA on the full chart get the layout with a switch checkbox, which the
                // switchCheckBox!! access further down depends on.
                val row = if (!isMiniChart && (technicalName == ChartKeys.SMA || technicalName == ChartKeys.EMA)) {
                    inflater.inflate(R.layout.item_chart_parameter_with_switch, content, false) as ChartParameterItem
                } else {
                    inflater.inflate(R.layout.item_chart_parameter, content, false) as ChartParameterItem
                }
                //ミニチャートでパラメータを表示させないためのif連
                if( (!isMiniChart || config.title!= ChartKeys.SIGMA_3 )
                        &&(!isMiniChart || technicalName!=ChartKeys.SMA || config.title!=ChartKeys.TERM_EXTRA_LONG)
                        &&(!isMiniChart || technicalName!=ChartKeys.SMA || config.title!=ChartKeys.TERM4)
                        &&(!isMiniChart || technicalName!=ChartKeys.SMA || config.title!=ChartKeys.TERM_EXTRA_EXTRA_LONG)
                        &&(!isMiniChart || technicalName!=ChartKeys.SMA || config.title!=ChartKeys.TERM5)){
                    // Rows reach here only if they passed the filter above: in mini mode, SIGMA_3
                    // is dropped for every technical, and SMA drops the fourth and fifth terms
                    // under both spellings. Outside mini mode, SMA and EMA titles are renamed to
                    // TERM1..TERM5. The assignment writes into the schema entry itself, so titles
                    // that were renamed earlier fall through the when unchanged.
                    if ((!isMiniChart && technicalName == ChartKeys.SMA) || (!isMiniChart && technicalName == ChartKeys.EMA)) {
                        when (config.title) {
                            ChartKeys.TERM_SHORT -> config.title = ChartKeys.TERM1
                            ChartKeys.TERM_MIDDLE -> config.title = ChartKeys.TERM2
                            ChartKeys.TERM_LONG -> config.title = ChartKeys.TERM3
                            ChartKeys.TERM_EXTRA_LONG -> config.title = ChartKeys.TERM4
                            ChartKeys.TERM_EXTRA_EXTRA_LONG -> config.title = ChartKeys.TERM5
                        }
                    }
                    // Only rows that pass the filter are attached; the inflated row of a skipped
                    // entry is discarded.
                    content.addView(row)

                    var techKey = config.configKey
                    //paramにkeyが渡るようにする
                    if (technicalName == ChartKeys.BOLLINGER && config.configKey == ChartKeys.TERM) {
                        techKey = ChartKeys.MA
                    }

                    //paramにkeyが渡るようにする
                    if (isMiniChart && technicalName == ChartKeys.BOLLINGER) {
                        // Mini Bollinger rows are keyed by title: SIGMA_0 maps to MA, SIGMA_1 and
                        // SIGMA_2 map to themselves, and any other title gets an empty key.
                        when {
                            config.title == ChartKeys.SIGMA_0 -> techKey = ChartKeys.MA
                            config.title == ChartKeys.SIGMA_1 -> techKey = ChartKeys.SIGMA_1
                            config.title == ChartKeys.SIGMA_2 -> techKey = ChartKeys.SIGMA_2
                            else ->{
                                techKey = ""
                            }
                        }
                    }

                    // parameter setup
                    var param: Any?
                    if (isMiniChart) {
                        // Mini parameters are keyed by the mini chart's own type, "_" and
                        // configKey, with SMA used as the prefix for every non-Bollinger type. For
                        // example, a Bollinger entry reads BOLLINGER + "_" + its configKey.
                        // Missing values fall back to the schema default.
                        param = if (miniChart.technicalType == ChartKeys.BOLLINGER) {
                            miniChart.technicalParameter[ChartKeys.BOLLINGER + "_" + config.configKey] ?: config.defaultValue
                        } else {
                            miniChart.technicalParameter[ChartKeys.SMA + "_" + config.configKey] ?: config.defaultValue
                        }
                        // Stored numbers may come back as Double, and converting them lets the Int
                        // cast below succeed.
                        if (param is Double) {
                            param = param.toInt()
                        }
                    } else {
                        param = chart.getTechnicalParam(technicalName, techKey) ?: config.defaultValue
                    }
                    // param must be an Int at this point, or the cast throws.
                    row.setup(technicalName, techKey, config, param as Int, isMiniChart)

                    // Only SMA, EMA, ICHIMOKU and Bollinger non-term rows go on to color setup. A
                    // Bollinger term row, and every row of any other technical, shows its seek bar
                    // and skips to the next entry.
                    when (technicalName) {
                        ChartKeys.SMA, ChartKeys.EMA -> {
                        }
                        ChartKeys.ICHIMOKU -> {
                        }
                        ChartKeys.BOLLINGER -> {
                            if (config.title == ChartKeys.TERM) {
                                row.seekBarArea.visibility = View.VISIBLE
                                paletteAreaVisibility(row, View.GONE)
                                row.paletteModeButton.visibility = View.GONE
                                continue
                            } else {
                                row.seekBarArea.visibility = View.GONE
                                paletteAreaVisibility(row, View.GONE)
                                row.paletteModeButton.visibility = View.VISIBLE
                            }
                        }
                        else -> {
                            row.seekBarArea.visibility = View.VISIBLE
                            paletteAreaVisibility(row, View.GONE)
                            row.paletteModeButton.visibility = View.GONE
                            continue
                        }
                    }

                    // mini chart falls back to default line colors when none are set
                    val color: Any? = if (isMiniChart) {
                        // Defaults are installed only when the mini chart has no colors at all; a
                        // partly filled map is left as it is.
                        if (miniChart.technicalColor.size == 0) {
                            miniChart.technicalColor = mapOf(
                                ChartKeys.SMA + "_" + ChartKeys.TERM_SHORT_COLOR to ChartCommon.LINE1_COLOR,
                                ChartKeys.SMA + "_" + ChartKeys.TERM_MIDDLE_COLOR to ChartCommon.LINE2_COLOR,
                                ChartKeys.SMA + "_" + ChartKeys.TERM_LONG_COLOR to ChartCommon.LINE3_COLOR,
                                ChartKeys.BOLLINGER + "_" + ChartKeys.MA_COLOR to ChartCommon.LINE1_COLOR,
                                ChartKeys.BOLLINGER + "_" + ChartKeys.SIGMA_1_COLOR to ChartCommon.LINE2_COLOR,
                                ChartKeys.BOLLINGER + "_" + ChartKeys.SIGMA_2_COLOR to ChartCommon.LINE3_COLOR
                            )
                        }
                        // The key is built from the type, "_", configKey and the COLOR suffix. An
                        // entry without a stored color skips the rest of setup, leaving the row
                        // with a visible toggle button but no click handler.
                        val miniChartKey = miniChart.technicalType + "_" + config.configKey + ChartKeys.COLOR

                        if(miniChart.technicalColor.containsKey(miniChartKey)){
                            ChartCommon.colorToStroke(miniChart.technicalColor[miniChartKey]!!.toInt())
                        }else{
                            continue
                        }
                    } else {
                        // Full-chart colors are stored as strokes under the key that stroke()
                        // derives from configKey.
                        chart.getTechnicalParam(technicalName,
                                ChartKeys.stroke(config.configKey)
                        )
                    }

                    // Stays 0 when no color is found, which gives an alpha of 0 and turns the
                    // switch off below.
                    var colorReferenceCheck: Int = 0
                    if(color!=null){
                        //抜き出したparamをcolorに編集
                        val nowColor = ChartCommon.strokeToColor(color as StrokeStyle) as Int
                        colorReferenceCheck = ChartCommon.colorReplacementCheck(nowColor)
                        //color check
                        row.doublePaletteCheckWrite(colorReferenceCheck)
                        //set parts color
                        row.paletteModeButtonColorChange(colorReferenceCheck)
                    }

                    //set action button
                    row.paletteModeButton.setOnClickListener {
                        // Closing the palette brings the seek bar back, except on Bollinger rows,
                        // whose color rows never show it. Opening the palette always hides the
                        // seek bar.
                        if (row.isPaletteMode) {
                            if (technicalName == ChartKeys.BOLLINGER) {
                                row.seekBarArea.visibility = View.GONE
                                paletteAreaVisibility(row, View.GONE)
                            } else {
                                row.seekBarArea.visibility = View.VISIBLE
                                paletteAreaVisibility(row, View.GONE)
                            }
                            row.isPaletteMode = false
                        }else {
                            row.seekBarArea.visibility = View.GONE
                            paletteAreaVisibility(row, View.VISIBLE)
                            row.isPaletteMode = true
                        }
                    }

                    if (!isMiniChart) {
                        if (technicalName != ChartKeys.SMA && technicalName != ChartKeys.EMA) {
                            // alpha reads the top byte of the ARGB int. A fully transparent color
                            // such as 0x00FF0000 turns the switch off; 0xFFFF0000, with alpha 255,
                            // turns it on.
                            row.isSwitch = alpha(colorReferenceCheck) != 0
                        } else {
                            // SMA EMA switch check
                            when(config.title){
                                // Only the renamed TERM1..TERM5 titles set the switch; any other
                                // SMA or EMA title keeps the row's existing state.
                                ChartKeys.TERM1  -> row.isSwitch = alpha(colorReferenceCheck) != 0
                                ChartKeys.TERM2  -> row.isSwitch = alpha(colorReferenceCheck) != 0
                                ChartKeys.TERM3  -> row.isSwitch = alpha(colorReferenceCheck) != 0
                                ChartKeys.TERM4  -> row.isSwitch = alpha(colorReferenceCheck) != 0
                                ChartKeys.TERM5  -> row.isSwitch = alpha(colorReferenceCheck) != 0
                            }
                            //SMA,EMAのswitchボタンをdepend onで連結
                            row.switchCheckBox!!.setOnClickListener{
                                //SMAの第一項の時(dependsのない時)
                                if(config.title==ChartKeys.TERM1){
                                }else{
                                    // Clicking TERM1's checkbox leaves isSwitch unchanged, while
                                    // every other term row inverts isSwitch on each click.
                                    row.isSwitch = !row.isSwitch
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    fun back() {
        // commit schedules the removal on the fragment manager rather than applying it
        // immediately.
        requireFragmentManager().beginTransaction().remove(this).commit()
    }

    fun initParameter(content: ViewGroup) {
        // Only ChartParameterItem children are reset; the safe cast skips any other view. An empty
        // content list gives an empty range, so nothing happens.
        for (i in 0..content.childCount-1) {
            val row = content.getChildAt(i) as? ChartParameterItem
            if ( row != null) {
                row.resetToDefault()
            }
        }
    }

    /**
     * Walks content the same way as initParameter but restores only the colors.
     */
    fun initColor(content: ViewGroup) {
        for (i in 0..content.childCount-1) {
            val row = content.getChildAt(i) as? ChartParameterItem
            if ( row != null) {
                row.resetToDefaultColor()
            }
        }
    }

    /**
     * Mini-chart rows use the single palette area, and full-chart rows use the double one.
     */
    private fun paletteAreaVisibility(row: ChartParameterItem, visible: Int) {
        if(isMiniChart) {
            row.paletteArea.visibility = visible
        }else{
            row.doublePaletteArea.visibility = visible
        }
    }

    companion object {
        /**
         * Leaves miniChart unset and isMiniChart false, so every lookup goes through chart.
         */
        fun newInstance(chart: NGChartView, technicalName: String): ChartParameterFragment {
            val fragment = ChartParameterFragment()
            fragment.chart = chart
            fragment.technicalName = technicalName
            return fragment
        }

        /**
         * Sets only miniChart, so chart stays unset for this instance.
         */
        fun newInstance(chart: MiniChartView, technicalName: String): ChartParameterFragment {
            val fragment = ChartParameterFragment()
            fragment.miniChart = chart
            fragment.technicalName = technicalName
            fragment.isMiniChart = true
            return fragment
        }
    }


}
