/*
 * Builds a chart settings screen whose toolbar has four segments, each filling the scroll content
 * with rows of toggle items for one group. Items read and change the ChartModel owned by the
 * parent ASSpeedFragment, so each check mark mirrors the model after a tap. Trend and oscillator
 * items also open a ChartItemConfigFragment for per-item settings. Rebuilds happen when the
 * segment changes and when a TICK target event arrives over EventBus. The Close button only posts
 * a ConfigCloseEvent.
 */
package jp.co.ixriria.ispeedfx.order

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.util.ArrayList

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChartConfigFragment : NGFragment() {
    var scrollView: ScrollView? = null
    var content: LinearLayout? = null

    override val layoutID: Int get() {
        return R.layout.fragment_chart_config_old
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.scrollView = view.findViewById(R.id.scroll_view)
        this.content = view.findViewById(R.id.scroll_view_content)
        (this.toolbar?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            height = 40.dpToPx()
        }
    }

    override fun onStart() {
        super.onStart()
        // The null index marks the first start, so later starts keep the chosen segment. The build
        // is posted to a later main-thread message because add sizes items from content.width,
        // which is zero until the view has been laid out.
        if (this.titleSelectorIndex == null) {
            this.titleSelectorIndex = 0
            val handler = Handler()
            handler.post {
                this.setup()
                this.refreshTitleSegmented()
                this.content?.requestLayout()
            }
        }
    }

    override fun titleType(): TitleType {
        return TitleType.SELECTOR
    }

    /**
     * Segment order must match the indexes in setup: 0 common, 1 chart type, 2 trends, 3
     * oscillators.
     */
    override fun selectorItems(): List<String> {
        return listOf("モード", "ﾁｬｰﾄ種", "ﾄﾚﾝﾄﾞ", "ｵｼﾚｰﾀｰ")
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Close".localized))
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        EventBus.getDefault().post(ConfigCloseEvent())
    }

    /**
     * Clears both the views and itemViews first, so the CHART loop only ever touches items of the
     * current segment; a null index leaves the content empty.
     */
    private fun setup() {
        this.content?.removeAllViews()
        this.itemViews.clear()

        val titleIndex = this.titleSelectorIndex ?: return
        when (titleIndex) {
            0 -> this.setupConfigCommon()
            1 -> this.setupConfigChart()
            2 -> this.setupConfigTrends()
            3 -> this.setupConfigOsciilators()
        }
    }

    private fun refreshTitleSegmented() {
        // In 1-tick mode index 3, the oscillator segment, is disabled; otherwise every disabled
        // index is cleared, which also happens when there is no model.
        if (this.model?.is1Tick == true) {
            this.toolbar?.segmentedControl?.disabledIndexes?.add(3)
            this.toolbar?.segmentedControl?.invalidate()
        } else {
            this.toolbar?.segmentedControl?.disabledIndexes?.clear()
            this.toolbar?.segmentedControl?.invalidate()
        }
    }

    private fun setupItem(tag: String, itemView: ChartConfigItemView) {
        // With no model the item has already been added by add but keeps no title, state or
        // listeners.
        val model = this.model ?: return

        itemView.title = tag.localized
        when (itemView.group) {
            Group.COMMON -> {
                itemView.isVisibleConfig = false
                itemView.isChecked = model.is1Tick
            }
            Group.CHART -> {
                itemView.isVisibleConfig = false
                itemView.isChecked = tag == model.currentBar
            }
            Group.TREND -> {
                itemView.isVisibleConfig = true
                itemView.isChecked = model.isActiveTrend(tag)
            }
            Group.OSCILLATOR -> {
                itemView.isVisibleConfig = true
                itemView.isChecked = model.isActiveOscillator(tag)
            }
        }
        // The button opens a child ChartItemConfigFragment in the R.id.content container, passing
        // the item's tag as a JSON config.
        itemView.configButton?.setOnClickListener {
            val trs = this.childFragmentManager.beginTransaction()
            val fragment = ChartItemConfigFragment()
            val config = ChartItemConfigFragment.Config().apply {
                technicalType = tag
                isMiniChart = false
            }
            val args = Bundle().apply {
                putString(ArgumentKeys.DATA, config.toJSONString())
            }
            fragment.arguments = args
            trs.add(R.id.content, fragment, ChartItemConfigFragment.FRAGMENT_TAG)
            trs.commit()
        }

        itemView.setOnClickListener { view ->
            val itemView = view as? ChartConfigItemView ?: return@setOnClickListener

            when (itemView.group) {
                Group.COMMON -> {
                    model.is1Tick = !model.is1Tick
                    itemView.isChecked = model.is1Tick
                    this@ChartConfigFragment.refreshTitleSegmented()
                }
                Group.CHART -> {
                    model.setBar(tag)
                    // Every item in itemViews is compared by tag to the model's current bar, so
                    // the newly chosen bar's item ends up checked and the rest unchecked.
                    model.currentBar.let { currentTag ->
                        itemViews.forEach { itemView ->
                            itemView.isChecked = itemView.tag == currentTag
                        }
                    }
                }
                Group.TREND -> {
                    if (model.isActiveTrend(tag)) {
                        model.removeTrend(tag)
                        // The check mark is read back from the model rather than set to false, so
                        // the view follows what removeTrend really did.
                        itemView.isChecked = model.currentTrends.contains(tag)
                    } else {
                        // At most two trends stay active; the oldest one is dropped
                        with(model.currentTrends) {
                            // For example, with trends A and B active, tapping C removes A, the
                            // first entry, unchecks A's view found by its tag, then adds C.
                            if (2 <= size) {
                                val name = first()
                                model.removeTrend(name)
                                (this@ChartConfigFragment.content?.findViewWithTag<View>(name) as? ChartConfigItemView)?.isChecked = false
                            }
                        }
                        model.addTrend(tag)
                        itemView.isChecked = model.currentTrends.contains(tag)
                    }
                }
                Group.OSCILLATOR -> {
                    if (model.isActiveOscillator(tag)) {
                        model.removeOscillator(tag)
                        // The state is read back from the model, as for trends.
                        itemView.isChecked = model.currentOscillators.contains(tag)
                    } else {
                        // At most two oscillators stay active; the oldest one is dropped
                        with(model.currentOscillators) {
                            if (2 <= size) {
                                val name = first()
                                model.removeOscillator(name)
                                (this@ChartConfigFragment.content?.findViewWithTag<View>(name) as? ChartConfigItemView)?.isChecked = false
                            }
                        }
                        model.addOscillator(tag)
                        itemView.isChecked = model.currentOscillators.contains(tag)
                    }
                }
            }
        }
    }

    /**
     * Views built for the current segment, in creation order; setup empties it before each
     * rebuild.
     */
    var itemViews: MutableList<ChartConfigItemView> = ArrayList()
    private fun add(tag: String, group: Group) {
        val context = this.context ?: return
        val content = this.content ?: return
        // Items per line: 2 in portrait, 3 in landscape. A new line starts when the last child is
        // full or is not a LinearLayout, such as a section header. For example, in landscape seven
        // trends give lines of 3, 3 and 1.
        val row = if (isPortrait) 2 else 3
        var line: LinearLayout? = null
        if (0 < content.childCount) {
            line = content.getChildAt(content.childCount - 1) as? LinearLayout
            if (line != null) {
                if (row <= line.childCount) {
                    line = null
                }
            }
        }

        if (line == null) {
            line = LinearLayout(context)
            // addView gives the line LinearLayout params from content, so the cast below holds
            // only after this call.
            content.addView(line)

            (line.layoutParams as LinearLayout.LayoutParams).run {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 50.dpToPx()
            }
        }

        val itemView = LayoutInflater.from(context).inflate(R.layout.view_chart_config_item, null)
        line.addView(itemView)
        (itemView.layoutParams as LinearLayout.LayoutParams).apply {
            val margin = 1.dpToPx()
            leftMargin = margin
            topMargin = margin
            rightMargin = margin
            bottomMargin = margin

            // Each item takes an equal share of the content width, for example 600px / 3 = 200px
            // in landscape, with 1dp margins added on each side.
            width = content.width / row
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        // The tag must be set before setupItem, because the CHART check and findViewWithTag both
        // match views by it.
        itemView.tag = tag
        (itemView as ChartConfigItemView).apply {
            this.group = group
        }

        this.setupItem(tag, itemView)
        this.itemViews.add(itemView)
    }

    /**
     * Any segment change rebuilds the whole content for the new index.
     */
    override fun onChangeSegment(toolbar: NGToolbar, index: Int?) {
        this.setup()
    }

    private fun setupConfigCommon() {
        this.add(TAG_1TICK, Group.COMMON)
    }

    private fun setupConfigChart() {
        ChartModel.ALL_BARS.forEach { tag ->
            this.add(tag, Group.CHART)
        }
    }

    private fun setupConfigTrends() {
        this.addHeader("chartTrendList".localized)
        ChartModel.ALL_TRENDS.forEach { tag ->
            this.add(tag, Group.TREND)
        }
    }

    private fun setupConfigOsciilators() {
        this.addHeader("chartOscillatorList".localized)
        ChartModel.ALL_OSCILLATORS.forEach { tag ->
            this.add(tag, Group.OSCILLATOR)
        }
    }

    private fun addHeader(title: String) {
        TextView(this.context).apply {
            text = title
            setTextColor(Skin.sectionHeaderText)
            textSize = 10.0f
        }.also { label ->
            this.content?.addView(label)
            (label.layoutParams as? LinearLayout.LayoutParams)?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = 12.dpToPx()
            }
        }
    }

    /**
     * Posted when Close is tapped; the fragment does not close itself.
     */
    class ConfigCloseEvent : BaseEvent(NGEventType.CLOSE_CHART_CONFIG)

    // Event
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: ASSpeedFragment.ASSpeedTargetEvent) {
        /**
         * A TICK target sends the screen back to the first segment and rebuilds it there.
         */
        if (ev.period == Period.TICK) {
            this.titleSelectorIndex = 0
            this.setup()
        }
    }

    enum class Group {
        COMMON,
        CHART,
        TREND,
        OSCILLATOR
    }

    /**
     * Read on every access, so it is null whenever the parent is not an ASSpeedFragment.
     */
    val model: ChartModel?
        get() {
            return (this.parentFragment as? ASSpeedFragment)?.model
        }
}
