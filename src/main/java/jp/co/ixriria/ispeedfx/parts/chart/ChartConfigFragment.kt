/*
 * Settings panel for one chart, with four segmented pages: overall, bar type, trends and
 * oscillators. Each page rebuilds its ChartConfigItem rows in content and content2 every time it
 * is shown. A host must call setup or update after the view exists, passing the NGChartView and
 * the display flags. Rows then change the chart directly and post ChartConfigEvent or
 * ChartFragmentSitecatalystSend on EventBus. refresh keeps the enabled segments in line with tick
 * mode and the 1-plus-tick flag, then redraws the current page. A row's config button opens a
 * ChartParameterFragment over the panel, and backDetailConfigView closes it.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.core.WrapBoxLayout
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.ng.SpeedPanel
import jp.co.ixriria.ispeedfx.order.ChartConfigEvent
import jp.co.ixriria.ispeedfx.order.ChartModel
import org.greenrobot.eventbus.EventBus

private const val TAG = "ChartConfigFragment"

class ChartConfigFragment : Fragment() {
    /**
     * Assigned only by setup or update; refresh, the pages and the row handlers all read it, so
     * using them earlier throws because it is lateinit.
     */
    lateinit var chart: NGChartView

    /**
     * Index 0 is the overall page, 1 bar type, 2 trends and 3 oscillators, as mapped in
     * setCurrentPage; refresh edits disabledIndexes.
     */
    lateinit var segmented: SegmentedControl

    /**
     * comment and content form the upper section that every page uses.
     */
    lateinit var comment: TextView
    lateinit var content: WrapBoxLayout

    /**
     * The lower section appears only on the overall page, for the transaction-line rows; the other
     * pages hide it.
     */
    lateinit var comment2: TextView
    lateinit var content2: WrapBoxLayout

    /**
     * When true and the chart is not tick, refresh disables the oscillator segment (index 3).
     */
    private var isPlusTick = false
    /**
     * Non-null while a parameter screen opened from a row's config button is shown;
     * backDetailConfigView clears it.
     */
    var cpFragment: ChartParameterFragment? = null

    /**
     * Per-row tap guards: each one is set on a tap and cleared by its runnable 1000 ms later, and
     * taps in between are ignored.
     */
    var isTransactionLineOrderSelectStop: Boolean = false
    var isTransactionLinePositionListSelectStop: Boolean = false
    var isTransactionLinePositionSummarySelectStop: Boolean = false

    /**
     * Visibility of the order, position-summary and position-list lines; setup copies them in and
     * the rows toggle them.
     */
    var isOrderLineView: Boolean = false
    var isPositionSummaryLineView: Boolean = false
    var isPositionListLineView: Boolean = false

    var speedPanel: SpeedPanel? = null

    /**
     * Applied to the chart by setLegendView and toggled by changeLegendView.
     */
    var isLegendView: Boolean = true

    var isPriceAxisAutoAdjust: Boolean = true

    /**
     * Runs the delayed runnables that clear the tap guards.
     */
    val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        App.d("ChartConfigFragment", "onCreate ${savedInstanceState != null}")
        // Passes null, not the saved state, to the superclass, so nothing in savedInstanceState is
        // restored there.
        super.onCreate(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        App.d("ChartConfigFragment", "onCreateView ${savedInstanceState != null}")
        return inflater.inflate(R.layout.fragment_chart_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.d("ChartConfigFragment", "onViewCreated ${savedInstanceState != null}")
        super.onViewCreated(view, savedInstanceState)

        // If the fragment is detached it returns before any view is wired, and the lateinit view
        // fields stay unset.
        val context = context ?: return

        segmented = view.findViewById(R.id.segmented)
        comment = view.findViewById(R.id.comment)
        content = view.findViewById(R.id.content)
        comment2 = view.findViewById(R.id.comment2)
        content2 = view.findViewById(R.id.content2)

        // The order of these labels fixes which index means which page.
        segmented.items = listOf(
                context.getString(R.string.chart_config_overall_setting),
                context.getString(R.string.chart_config_type),
                context.getString(R.string.chart_config_trend),
                context.getString(R.string.chart_config_oscillator)
        )

        segmented.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // Assumes a selection exists whenever a change is reported; a null index would
                // throw here.
                setCurrentPage(segmented.selectedIndex!!)
            }
        }
        val closeButton = view.findViewById<NGButton>(R.id.closeButton)
        closeButton.setOnClickListener {
            // Hides only this fragment's own root view.
            requireView().visibility = View.GONE

            // With no speed panel nothing more happens; when the panel is gone and the chart is
            // not tick, the trend-line menu is shown again.
            speedPanel?.let {
                if (it.visibility == View.GONE && !chart.isTick) {
                    chart.trendLineMenuVisible()
                }
            }
        }
    }

    // チャートの状態に応じてセグメントの有効・無効を切り替え、現在のページを再表示する
    fun refresh() {
        // In a tick chart only the overall page is usable, so the bar, trend and oscillator
        // segments are disabled and the selection moves to 0.
        if (chart.isTick) {
            segmented.disabledIndexes.add(1 )
            segmented.disabledIndexes.add(2)
            segmented.disabledIndexes.add(3)

            if (segmented.selectedIndex != 0) {
                segmented.selectedIndex = 0
            }
        } else {
            // Outside tick mode the bar and trend segments are always enabled again; the
            // oscillator segment depends on isPlusTick.
            segmented.disabledIndexes.remove(1 )
            segmented.disabledIndexes.remove(2)

            // Example: a non-tick chart with isPlusTick true and index 3 selected disables 3,
            // moves the selection to 0 and redraws the overall page.
            if (isPlusTick) {
                segmented.disabledIndexes.add(3)

                if (segmented.selectedIndex == 3) {
                    segmented.selectedIndex = 0
                }
            } else {
                segmented.disabledIndexes.remove(3)
            }
        }

        // Redraws the control with the new disabled set, then rebuilds the selected page; a null
        // selection falls back to page 0.
        segmented.invalidate()
        setCurrentPage(segmented.selectedIndex ?: 0)
    }

    fun setCurrentPage(position: Int) {
        // Any other position leaves the current rows in place.
        when (position) {
            0 -> setupMode()
            1 -> setupBars()
            2 -> setupTrends()
            3 -> setupOsciilators()
            else -> {
            }
        }
    }

    // 全体設定
    fun setupMode() {
        // Does nothing while detached.
        val context = context ?: return
        val inflater = LayoutInflater.from(context)

        // Rows are rebuilt from the fields on every call, so their checked state never depends on
        // old views.
        content.removeAllViews()
        content2.removeAllViews()
        content2.visibility = View.VISIBLE

        comment.text = resources.getText(R.string.setting_comment_chart_display)
        comment.visibility = View.VISIBLE
        comment2.text = resources.getText(R.string.setting_comment_price_line)
        comment2.visibility = View.VISIBLE

        listOf(
                context.getString(R.string.one_plus_tick),
                context.getString(R.string.legend_view)
        ).forEach {
            // Inflated without attaching and then added; the cast needs item_chart_config's root
            // to be a ChartConfigItem.
            val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
            content.addView(itemView)

            setupItem(it, itemView)
            // These two rows never show a config button.
            itemView.isVisibleConfig = false

            // The handler is picked by comparing the label with the same localized strings used to
            // build the list.
            when (it) {
                context.getString(R.string.one_plus_tick) -> {
                    itemView.isChecked = isPlusTick
                    itemView.setOnClickListener {
                        change1PulsTick(itemView)
                    }
                }
                context.getString(R.string.legend_view) -> {
                    itemView.isChecked = isLegendView
                    itemView.setOnClickListener {
                        changeLegendView()
                    }
                }

            }
        }

        // 注文ライン・建玉ラインの表示設定
        ChartModel.ALL_TRANSACTION_LINE.forEach {
            // Transaction-line rows show a config button, but ChartConfigItem shows it only while
            // the row is checked.
            val itemView2 = inflater.inflate(R.layout.item_chart_config, content2, false) as ChartConfigItem
            content2.addView(itemView2)

            setupItem(it, itemView2)
            itemView2.isVisibleConfig = true

            // A key other than these three gets a row with no click handler.
            when (it) {
                ChartKeys.ORDER_LINE -> {
                    itemView2.isChecked = isOrderLineView
                    itemView2.setOnClickListener {
                        // Ignored while the previous tap is still inside its 1000 ms window.
                        if(isTransactionLineOrderSelectStop) {
                            // 処理中は何もしない
                            return@setOnClickListener
                        }
                        // The guard is set before toggling, so a second tap within the window
                        // returns early instead of toggling back.
                        isTransactionLineOrderSelectStop = true

                        val delayMillis = 1000L // 1 秒
                        handler.postDelayed(transactionLineOrderSelectStopIntervalRunnable, delayMillis)

                        // refresh then rebuilds this page from the new field value, replacing
                        // itemView2 with a fresh row.
                        isOrderLineView = isOrderLineView.not()
                        itemView2.isChecked = isOrderLineView

                        refresh()
                        // Posted after refresh with the new state; example: false becomes true and
                        // ORDER_LINE_VISIBLE is posted.
                        EventBus.getDefault().post(
                                ChartConfigEvent(
                                        if(isOrderLineView) {
                                            ChartConfigEvent.ORDER_LINE_VISIBLE
                                        } else {
                                            ChartConfigEvent.ORDER_LINE_INVISIBLE
                                        }
                                )
                        )
                    }
                }
                ChartKeys.LIST_LINE -> {
                    itemView2.isChecked = isPositionListLineView
                    itemView2.setOnClickListener {

                        // Same 1000 ms guard, toggle, refresh and event sequence as the order
                        // line, for the position-list line.
                        if(isTransactionLinePositionListSelectStop) {

                            // 処理中は何もしない
                            return@setOnClickListener
                        }
                        isTransactionLinePositionListSelectStop = true

                        val delayMillis = 1000L // 1 秒
                        handler.postDelayed(transactionLinePositionListSelectStopIntervalRunnable, delayMillis)

                        isPositionListLineView = isPositionListLineView.not()
                        itemView2.isChecked = isPositionListLineView

                        refresh()
                        EventBus.getDefault().post(
                                ChartConfigEvent(
                                        if(isPositionListLineView) {
                                            ChartConfigEvent.LIST_LINE_VISIBLE
                                        } else {
                                            ChartConfigEvent.LIST_LINE_INVISIBLE
                                        }
                                )
                        )
                    }
                }
                ChartKeys.SUMMARY_LINE -> {
                    itemView2.isChecked = isPositionSummaryLineView
                    itemView2.setOnClickListener {
                        // Same sequence again for the position-summary line, with its own guard
                        // flag and runnable.
                        if(isTransactionLinePositionSummarySelectStop) {

                            // 処理中は何もしない
                            return@setOnClickListener
                        }
                        isTransactionLinePositionSummarySelectStop = true

                        val delayMillis = 1000L // 1 秒
                        handler.postDelayed(transactionLinePositionSummarySelectStopIntervalRunnable, delayMillis)

                        isPositionSummaryLineView = isPositionSummaryLineView.not()
                        itemView2.isChecked = isPositionSummaryLineView

                        refresh()
                        EventBus.getDefault().post(
                                ChartConfigEvent(
                                        if(isPositionSummaryLineView) {
                                            ChartConfigEvent.SUMMARY_LINE_VISIBLE
                                        } else {
                                            ChartConfigEvent.SUMMARY_LINE_INVISIBLE
                                        }
                                )
                        )
                    }
                }
                else -> {
                }
            }
        }
    }

    /**
     * Flips the flag and applies it to the chart in one step, then saves, redraws the page and
     * posts LEGEND_VISIBLE or LEGEND_INVISIBLE.
     */
    fun changeLegendView() {
        isLegendView = if(isLegendView) {
            chart.legendOff()
            false
        } else {
            chart.legendOn()
            true
        }

        // Saving runs after the chart is changed and before the page is rebuilt.
        App.saveRootStore()
        refresh()

        EventBus.getDefault().post(
                ChartConfigEvent(
                        if(isLegendView) {
                            ChartConfigEvent.LEGEND_VISIBLE
                        } else {
                            ChartConfigEvent.LEGEND_INVISIBLE
                        }
                )
        )
    }

    /**
     * Applies the stored flag to the chart without toggling it, saving or posting; setup and
     * update call it.
     */
    fun setLegendView() {
        if(isLegendView) {
            chart.legendOn()
        } else {
            chart.legendOff()
        }
        isLegendView = isLegendView
    }


    // 連続クリック抑止フラグを一定時間後に解除する
    private val transactionLineOrderSelectStopIntervalRunnable = Runnable { isTransactionLineOrderSelectStop = false }
    /**
     * Each runnable clears only its own guard, so the three line rows are guarded separately.
     */
    private val transactionLinePositionListSelectStopIntervalRunnable = Runnable { isTransactionLinePositionListSelectStop = false }
    private val transactionLinePositionSummarySelectStopIntervalRunnable = Runnable { isTransactionLinePositionSummarySelectStop = false }

    /**
     * Event with no data, posted after each bar, trend or oscillator tap.
     */
    class ChartFragmentSitecatalystSend

    /**
     * Flips the 1-plus-tick flag; refresh may then disable the oscillator page. CHART_1TICK or
     * CHART_NORMAL is posted, and nothing is saved here.
     */
    fun change1PulsTick(itemView: ChartConfigItem) {
        isPlusTick = isPlusTick.not()

        itemView.isChecked = isPlusTick

        refresh()

        EventBus.getDefault().post(
                ChartConfigEvent(
                        if(isPlusTick) {
                            ChartConfigEvent.CHART_1TICK
                        } else {
                            ChartConfigEvent.CHART_NORMAL
                        }
                )
        )
    }

    /**
     * Pushes the stored flag onto the chart without toggling it or posting an event.
     */
    fun setPriceAxisAutoAdjust() {
        if(isPriceAxisAutoAdjust) {
            chart.priceAxisAutoAdjustON()
            isPriceAxisAutoAdjust = true
        } else {
            chart.priceAxisAutoAdjustOFF()
            isPriceAxisAutoAdjust = false
        }
    }

    /**
     * Toggles the price-axis auto-adjust flag, applies it, saves and posts an event. Unlike the
     * legend it calls no refresh, since no row shows this flag.
     */
    fun changePriceAxisAutoAdjust() {
        isPriceAxisAutoAdjust = if(isPriceAxisAutoAdjust) {
            chart.priceAxisAutoAdjustOFF()
            false
        } else {
            chart.priceAxisAutoAdjustON()
            true
        }
        App.saveRootStore()

        EventBus.getDefault().post(
                ChartConfigEvent(
                        if(isPriceAxisAutoAdjust) {
                            ChartConfigEvent.PRICE_AXIS_AUTO_ADJUST_ON
                        } else {
                            ChartConfigEvent.PRICE_AXIS_AUTO_ADJUST_OFF
                        }
                )
        )
    }

    /**
     * Needs onViewCreated to have run, since it writes segmented. chart is assigned first because
     * the page setup reads it. It always returns to the overall page.
     */
    fun setup(
        chart: NGChartView,
        isPlusTick: Boolean,
        isLegendView: Boolean,
        isPriceAxisAutoAdjust: Boolean,
        isOrderLineView: Boolean,
        isPositionSummaryLineView: Boolean,
        isPositionListLineView: Boolean
    ) {
        this.chart = chart
        this.isPlusTick = isPlusTick
        this.isLegendView = isLegendView
        this.isPriceAxisAutoAdjust = isPriceAxisAutoAdjust
        this.isOrderLineView = isOrderLineView
        this.isPositionSummaryLineView = isPositionSummaryLineView
        this.isPositionListLineView = isPositionListLineView

        segmented.selectedIndex = 0
        setCurrentPage(0)

        // The chart's legend and price axis are brought in line with the flags passed in.
        setLegendView()
        setPriceAxisAutoAdjust()
    }

    /**
     * Lighter form of setup: it keeps the selected page and leaves the price-axis and line flags
     * as they were.
     */
    fun update(
        chart: NGChartView,
        isPlusTick: Boolean,
        isLegendView: Boolean
    ) {
        this.chart = chart
        this.isPlusTick = isPlusTick
        this.isLegendView = isLegendView

        setCurrentPage(segmented.selectedIndex ?: 0)
        setLegendView()
    }

    // 足種
    fun setupBars() {
        // requireContext throws while detached, unlike setupMode's silent return.
        val inflater = LayoutInflater.from(requireContext())

        content.removeAllViews()
        content2.removeAllViews()
        // This page uses only the upper rows, with both comments hidden.
        content2.visibility = View.GONE
        comment.visibility = View.GONE
        comment2.visibility = View.GONE

        ChartModel.ALL_BARS.forEach { bar ->
            val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
            content.addView(itemView)

            setupItem(bar, itemView)
            itemView.isVisibleConfig = true
            // Only the row whose bar equals the chart's current bar starts checked.
            itemView.isChecked = bar == chart.currentBar
            itemView.setOnClickListener {
                // After setBar, every row is rechecked by comparing its tag with the chart's new
                // current bar.
                chart.setBar(bar)

                (0 until content.childCount).mapNotNull {
                    content.getChildAt(it) as? ChartConfigItem
                }.forEach {
                    it.isChecked = it.tag == chart.currentBar
                }

                EventBus.getDefault().post(ChartFragmentSitecatalystSend());
            }
        }
    }

    // トレンド
    fun setupTrends() {
        val inflater = LayoutInflater.from(requireContext())

        content.removeAllViews()
        content2.removeAllViews()
        content2.visibility = View.GONE
        comment.text = resources.getText(R.string.trend_select_comment)
        comment.visibility = View.VISIBLE
        comment2.visibility = View.GONE

        ChartModel.ALL_TRENDS.forEach { trend ->
            val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
            content.addView(itemView)

            setupItem(trend, itemView)
            itemView.isVisibleConfig = true
            // Checked state comes from the chart's current trend list.
            itemView.isChecked = chart.currentTrends.contains(trend)
            itemView.setOnClickListener {
                // Tapping a trend that is already shown removes it.
                if (chart.currentTrends.contains(trend)) {
                    chart.removeTechnical(trend)
                } else {
                    val currentTrends = chart.currentTrends
                    // Three trends at most: with [A,B,C] shown, tapping D removes A, unchecks A's
                    // row (found by the tag that setupItem set) and then adds D.
                    if (3 <= currentTrends.size) {
                        // トレンド線を4つ以上追加すると、一番最初に追加したトレンド線のチェックが外れる
                        currentTrends
                                .first()
                                .also {
                                    chart.removeTechnical(it)
                                    val v = content.findViewWithTag<View>(it)
                                    (v as ChartConfigItem).isChecked = false
                                }
                    }

                    chart.addTechnical(trend)
                }

                // Read back from the chart after the change rather than assumed.
                itemView.isChecked = chart.currentTrends.contains(trend)

                // SiteCatalyst 送信イベントを通知
                EventBus.getDefault().post(ChartFragmentSitecatalystSend());
            }
        }
    }

    // オシレーター
    fun setupOsciilators() {
        val inflater = LayoutInflater.from(requireContext())

        content.removeAllViews()
        content2.removeAllViews()
        content2.visibility = View.GONE
        comment.text = resources.getText(R.string.oscillator_select_comment)
        comment.visibility = View.VISIBLE
        comment2.visibility = View.GONE

        ChartModel.ALL_OSCILLATORS.forEach { oscillator ->
            val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
            content.addView(itemView)

            setupItem(oscillator, itemView)
            itemView.isVisibleConfig = true
            itemView.isChecked = chart.currentOscillators.contains(oscillator)
            itemView.setOnClickListener {
                // This snapshot is taken before any change and sizes both checks below.
                val currentOscillators = chart.currentOscillators
                if (chart.currentOscillators.contains(oscillator)) {
                    // 現在オシレーターが表示されている場合
                    if (3 <= currentOscillators.size) {
                        chart.removeTechnical(oscillator)
                        chart.currentOscillators
                                .also { itList ->
                                    for (curOscillators in itList) {
                                        chart.removeTechnical(curOscillators)
                                        chart.addTechnical(curOscillators)
                                    }
                                }
                    } else {
                        // With fewer than three shown, only the tapped oscillator is removed.
                        chart.removeTechnical(oscillator)
                    }
                } else {
                    // 現在オシレーターが表示されていない場合
                    if (3 <= currentOscillators.size) {
                        // オシレーターを4つ以上追加すると、一番最初に追加したオシレーターのチェックが外れる
                        currentOscillators
                                .first()
                                .also {
                                    chart.removeTechnical(it)
                                    val v = content.findViewWithTag<View>(it)
                                    (v as ChartConfigItem).isChecked = false
                                }
                    }
                    // With two or more shown, the new oscillator is added and every current one is
                    // removed and re-added in order; example: with [A] shown, tapping B simply
                    // adds B.
                    if (2 <= currentOscillators.size) {
                        chart.addTechnical(oscillator)
                        chart.currentOscillators
                                .also { itTag ->
                                    for (curTag in itTag) {
                                        chart.removeTechnical(curTag)
                                        chart.addTechnical(curTag)
                                    }
                                }
                    } else {
                        chart.addTechnical(oscillator)
                    }
                }
                // The row's tick follows what the chart actually reports.
                itemView.isChecked = chart.currentOscillators.contains(oscillator)

                // SiteCatalyst 送信イベントを通知
                EventBus.getDefault().post(ChartFragmentSitecatalystSend());
            }
        }
    }

    // ボタンレイアウト
    private fun setupItem(tag: String, itemView: ChartConfigItem) {
        // The tag is the key used by findViewWithTag, by the bar check and by
        // ChartParameterFragment.
        itemView.tag = tag

        itemView.visibility = View.VISIBLE
        // The visible title is the localized form of the tag string.
        itemView.title = tag.getLocalized()
        // Opens ChartParameterFragment for this tag over R.id.overlap in the child fragment
        // manager, remembering it for backDetailConfigView.
        itemView.configButton.setOnClickListener {
            // 詳細設定ボタン押下時
            selectTag = tag
            cpFragment = ChartParameterFragment.newInstance(chart, tag)
            childFragmentManager.beginTransaction()
                .add(R.id.overlap, cpFragment!!, ChartItemConfigFragment.FRAGMENT_TAG)
                .commit()
        }
    }

    /**
     * Empty while no parameter screen has been opened from a row.
     */
    var selectTag = ""

    // 詳細設定画面を閉じて現在のページを再表示する
    fun backDetailConfigView() {
        // Acts only when both a fragment and a tag are recorded. It closes the fragment, clears
        // both and rebuilds the page so the rows show any changes.
        if (cpFragment != null && selectTag != "") {
            cpFragment?.back()
            cpFragment = null
            selectTag = ""
            setCurrentPage(segmented.selectedIndex ?: 0)
        }
    }
}
