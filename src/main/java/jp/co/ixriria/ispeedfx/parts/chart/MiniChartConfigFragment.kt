/*
 * Hosts a two-tab settings panel for a MiniChartView: tab 0 lists bar types from
 * ChartModel.MINI_CHART_BARS and tab 1 lists technical trends from
 * ChartModel.MINI_CHART_TECHNICALS. Each tab rebuilds its rows in the content layout from
 * item_chart_config and tags each row with its string. A row click writes the choice onto the
 * chart, syncs the check marks by comparing tags, calls refresh and posts a ChartConfigEvent on
 * the default EventBus. The host must call setup after onViewCreated has bound the views, because
 * every page builder reads chart, and it must assign closeView1 and closeView2 before the close
 * button is tapped.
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
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.core.WrapBoxLayout
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.order.ChartConfigEvent
import jp.co.ixriria.ispeedfx.order.ChartModel
import org.greenrobot.eventbus.EventBus

class MiniChartConfigFragment : Fragment() {

    /**
     * Assigned only in setup; setupBars, setupTrends and the parameter editor all read it, so no
     * page may be built before setup runs.
     */
    lateinit var chart: MiniChartView
    /**
     * Bound in onViewCreated, along with comment and content; onViewCreated returns before binding
     * them when no context is available.
     */
    lateinit var segmented: SegmentedControl
    lateinit var comment: TextView
    lateinit var content: WrapBoxLayout

    /**
     * Views supplied by the host and hidden by the close button; both must be non-null at tap
     * time.
     */
    var closeView1: LinearLayout? = null
    var closeView2: LinearLayout? = null
    /**
     * When true, refresh disables the trends segment (index 1).
     */
    private var isPlusTick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        App.isTracking { "onCreate ${savedInstanceState != null}" }
        // Passes null to the base class, so the saved state is not handed to it.
        super.onCreate(null)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        App.isTracking { "onCreateView ${savedInstanceState != null}" }

        return inflater.inflate(R.layout.fragment_chart_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.isTracking { "onViewCreated ${savedInstanceState != null}" }

        super.onViewCreated(view, savedInstanceState)

        val context = context ?: return

        segmented = view.findViewById(R.id.segmented)
        comment = view.findViewById(R.id.comment)
        content = view.findViewById(R.id.content)

        // The list order fixes the segment indexes that setCurrentPage maps: 0 is bars, 1 is
        // trends.
        val items = listOf(
                context.getString(R.string.chart_config_type),
                context.getString(R.string.chart_config_trend))

        segmented.items = items
        segmented.listener = object : SegmentedControl.Listener {
            override fun onChangeSegmented(segmented: SegmentedControl) {
                // Assumes a segment is selected whenever the control reports a change.
                setCurrentPage(segmented.selectedIndex!!)
            }
        }

        view.findViewById<NGButton>(R.id.closeButton).setOnClickListener {
            closeView1!!.visibility = View.GONE
            closeView2!!.visibility = View.GONE
        }
    }

    /**
     * Writes segmented.selectedIndex, so it needs onViewCreated to have run; it always opens on
     * the bar page.
     */
    fun setup(chart: MiniChartView, isPlusTick: Boolean) {
        this.chart = chart
        this.isPlusTick = isPlusTick
        segmented.selectedIndex = 0
        setCurrentPage(0)
    }

    /**
     * Rebuilds the disabled-segment set from isPlusTick and then redraws the current page from the
     * chart's state. For example, with isPlusTick true while trends is showing, selectedIndex
     * becomes 0 and the bar list is rebuilt.
     */
    fun refresh() {
        segmented.disabledIndexes.remove(1)
        segmented.disabledIndexes.remove(2)
        if (isPlusTick) {
            segmented.disabledIndexes.add(1)
            if (segmented.selectedIndex == 1) {
                segmented.selectedIndex = 0
            }
        } else {
            segmented.disabledIndexes.remove(1)
        }
        // Redraws the control so the changed disabled state becomes visible.
        segmented.invalidate()

        // Falls back to page 0 when nothing is selected.
        setCurrentPage(segmented.selectedIndex ?: 0)
    }

    /**
     * Any index other than 0 or 1 leaves the content as it is.
     */
    fun setCurrentPage(position: Int) {
        when (position) {
            0 -> setupBars()
            1 -> setupTrends()
        }
    }

    /**
     * Builds a single toggle row for the one-plus-tick mode with its config button hidden. Each
     * tap flips isPlusTick, runs refresh (which may disable the trends tab) and posts CHART_1TICK
     * or CHART_NORMAL to match the new state.
     */
    fun setupMode() {
        val context = this.context ?: return
        val inflater = LayoutInflater.from(context)

        content.removeAllViews()
        comment.visibility = View.GONE

        val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
        content.addView(itemView)

        setupItem(context.getString(R.string.one_plus_tick), itemView)
        itemView.isVisibleConfig = false
        itemView.isChecked = isPlusTick
        itemView.setOnClickListener {
            isPlusTick = !isPlusTick
            itemView.isChecked = isPlusTick
            refresh()

            val event = ChartConfigEvent(
                    if (isPlusTick) ChartConfigEvent.CHART_1TICK else ChartConfigEvent.CHART_NORMAL)
            EventBus.getDefault().post(event)
        }
    }

    /**
     * Builds one checkable row per bar type. Only the row whose tag equals chart.barType starts
     * checked. A tap sets barType, unchecks the other rows, rebuilds the page through refresh and
     * posts CHART_NORMAL.
     */
    fun setupBars() {
        val inflater = LayoutInflater.from(context)

        content.removeAllViews()
        comment.visibility = View.GONE

        try {
            for (type in ChartModel.MINI_CHART_BARS) {
                val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
                content.addView(itemView)

                setupItem(type, itemView)
                itemView.isVisibleConfig = false
                itemView.isChecked = type == chart.barType
                itemView.setOnClickListener {
                    chart.barType = type

                    // Compares each row's tag (set in setupItem) with the new bar type so that one
                    // row stays checked; the `as?` cast skips children that are not config items.
                    for (i in 0 until content.childCount) {
                        val v = content.getChildAt(i) as? ChartConfigItem
                        if (v != null) {
                            v.isChecked = v.tag == chart.barType
                        }
                    }

                    refresh()
                    val event = ChartConfigEvent(ChartConfigEvent.CHART_NORMAL)
                    EventBus.getDefault().post(event)
                }
            }
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Builds the technical rows with their config buttons shown. Selection behaves like a radio
     * group that can be cleared: tapping the checked row sets technicalType to an empty string,
     * which leaves no row checked, and tapping another row moves the check to it.
     */
    fun setupTrends() {
        val inflater = LayoutInflater.from(context)

        content.removeAllViews()
        comment.visibility = View.GONE

        for (technical in ChartModel.MINI_CHART_TECHNICALS) {
            val itemView = inflater.inflate(R.layout.item_chart_config, content, false) as ChartConfigItem
            content.addView(itemView)

            setupItem(technical, itemView)
            itemView.isVisibleConfig = true
            itemView.isChecked = technical == chart.technicalType
            itemView.setOnClickListener {
                if (chart.technicalType == technical) {
                    itemView.isChecked = false
                    chart.technicalType = ""
                } else {
                    chart.technicalType = technical

                    for (i in 0 until content.childCount) {
                        val v = content.getChildAt(i) as? ChartConfigItem
                        if (v != null) {
                            v.isChecked = v.tag == chart.technicalType
                        }
                    }
                }

                refresh()
                val event = ChartConfigEvent(ChartConfigEvent.CHART_NORMAL)
                EventBus.getDefault().post(event)
            }
        }
    }

    /**
     * The tag string is used three ways: as the row tag for check matching, as the key for the
     * localized title, and as the parameter name passed to ChartParameterFragment.
     */
    private fun setupItem(tag: String, itemView: ChartConfigItem) {
        itemView.tag = tag
        itemView.visibility = View.VISIBLE
        itemView.title = tag.getLocalized()

        itemView.configButton.setOnClickListener {
            // Opens the parameter editor for this tag as a child fragment in the overlap
            // container, using the chart current at tap time.
            val fragment = ChartParameterFragment.newInstance(chart, tag)
            childFragmentManager.beginTransaction()
                    .add(R.id.overlap, fragment, ChartItemConfigFragment.FRAGMENT_TAG)
                    .commit()
        }
    }
}
