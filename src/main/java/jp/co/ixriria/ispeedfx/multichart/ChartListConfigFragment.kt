/*
 * Edits the ordered list of mini chart configurations as draggable rows and returns the reordered
 * model to the caller when Done is tapped. The model arrives through the fragment arguments in
 * onCreate, and onViewCreated inflates one row per item. Each row keeps its starting index as its
 * view tag. Dialog and relay results come back keyed by that index as a string, or by "all", and
 * are written into model.items and then rebound onto the matching rows. The final order is read
 * from the rows' on-screen positions rather than from the model, both on Done and when state is
 * saved into the arguments.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

import com.jmedeisis.draglinearlayout.DragLinearLayout

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.ng.finish

private const val TAG = "ChartListConfigFragment"

class ChartListConfigFragment: NGFragment(), MultiChartListConfigRow.Listener {

    override val layoutID: Int get() = R.layout.fragment_chart_list_config

    /**
     * Copy of the first item's technical colors, taken when the rows are built. It seeds both the
     * color map and the first-color setting of the "set chart for all" screen.
     */
    private var firstChartColor: MutableMap<String, Int> = mutableMapOf()

    // model

    var dragLayout: DragLinearLayout? = null

    /**
     * Only assigned when the arguments carry a model under ArgumentKeys.MODEL. onViewCreated reads
     * it without a check, so the caller must supply one.
     */
    lateinit var model: MultiChartModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getParcelable<MultiChartModel>(ArgumentKeys.MODEL)?.also {
            model = it
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dragLayout = view.findViewById(R.id.list)

        view.findViewById<ScrollView>(R.id.scroll_view)?.also { scrollView ->
            scrollView.setBackgroundColor(Skin.strongBG)
            // Hands the drag layout its enclosing scroll view, so rows can be dragged inside a
            // scrolling container.
            dragLayout?.setContainerScrollView(scrollView)
        }

        val inflater = LayoutInflater.from(context)
        model.items.forEachIndexed { i, config ->
            var row: MultiChartListConfigRow? = null
            // Inflated without a parent, so the row gets no layout params from the layout file and
            // they are set explicitly below. An inflated view of any other type gets no row.
            inflater.inflate(R.layout.row_chart_config, null).also {
                if (it is MultiChartListConfigRow) {
                    row = it
                }
            }
            row?.also {
                it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50))
                it.record = config
                // The tag is the row's index in model.items when it is created, and it stays with
                // the row when the row is dragged. This lets results keyed by index still reach
                // the right record. chartNumber starts out equal to the tag.
                it.tag = i
                it.record?.chartNumber = i
                // Only the child with id dragger acts as the drag handle for the row.
                dragLayout?.addDragView(it, it.findViewById(R.id.dragger))
                it.listener = this
            }
        }
        // Requires at least one item; an empty model throws here.
        firstChartColor = model.items[0].technicalColor.toMutableMap()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes the on-screen order back into the arguments, so onCreate loads the reordered
        // model when the fragment is recreated.
        val model = takeForm()
        arguments?.putParcelable(ArgumentKeys.MODEL, model)
    }

    override fun leftBarButtons(): List<BarButtonDefinition> =
        listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT,           "Reset".getLocalized()),
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT,           "SetTargetAll".getLocalized()),
            BarButtonDefinition(NGToolbar.BarButtonType.TEXT,           "SetChartAll".getLocalized())
        )

    override fun rightBarButtons(): List<BarButtonDefinition> =
        listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, "Done".getLocalized())
        )

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        super.onTapLeftBarButton(toolbar, index)

        val context = context ?: return
        // The left buttons, in order, are 0 reset, 1 set target for all, and 2 set chart settings
        // for all.
        when(index) {
            0 -> {
                showOkCancelMessage(
                    "ConfirmReset".getLocalized()
                ) {
                    if (it) {
                        val dragLayout = dragLayout ?: return@showOkCancelMessage

                        // restoreDefault replaces the model's items. The two passes below rebind
                        // the rows to the defaults while keeping the technical colors that each
                        // chart number had.
                        model.restoreDefault()

                        // keep the current technical colors keyed by chart number
                        val oldColor = mutableMapOf<Int?, Map<String, Int>?>()
                        // The first pass records colors under the chart number held by each row's
                        // record. Every row must have a record with a chart number, as
                        // onViewCreated gives it, or the !! throws.
                        for (i in 0 until dragLayout.childCount) {
                            dragLayout.getChildAt(i).let {
                                when (it) {
                                    is MultiChartListConfigRow -> {
                                            oldColor[it.record?.chartNumber!!] = it.record?.technicalColor
                                    }
                                }
                            }
                        }

                        // The second pass walks the rows in on-screen order: row i is retagged i,
                        // takes default item i, and gets the colors recorded under chart number i.
                        // Example: if the row with chart number 2 was dragged to the top, the top
                        // row now gets item 0 with the colors that chart number 0 had, wherever
                        // that row sat.
                        for (i in 0 until dragLayout.childCount) {
                            dragLayout.getChildAt(i).let {
                                when (it) {
                                    is MultiChartListConfigRow -> {
                                        it.tag = i

                                        it.record = model.items[i]
                                        it.record!!.chartNumber = i
                                        it.record!!.also {
                                            val newColor = oldColor[it.chartNumber]
                                            if (newColor != null) {
                                                it.technicalColor = newColor
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                // The chosen target comes back through onDialogResult with tag "all".
                val dialog = TargetSelectorFragment()
                dialog.arguments = Bundle().also {
                    it.putParcelable(ArgumentKeys.CONFIG, TargetSelectorFragment.Config().also {
                        it.isAllSetting = true
                        it.includeTickPeriod = true
                    })
                }
                showDialogFragment(dialog, "all")
            }
            2 -> {
                val config = ChartItemConfigFragment.Config()
                config.technicalColor.putAll(firstChartColor)
                config.firstColorSetting.putAll(firstChartColor)
                config.isAllSetting = true
                config.isMiniChart = true
                val bundle = Bundle().also {
                    it.putString(ArgumentKeys.DATA, config.toJSONString())
                }
                // The edited settings come back through onRelayResult with tag "all".
                startActivityForResult(
                    RelayActivity.createIntent(context, RelayTarget.CHART_ITEM_CONFIG, bundle, "all"),
                    0)
            }
        }
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        // Without the drag layout, nothing is returned and the screen stays open.
        val dragLayout = dragLayout ?: return

        // take resulting form
        val items = mutableMapOf<Int, MiniChartConfig>()
        // Rows are keyed by their top pixel offset, so sorting the keys gives the order after
        // dragging. For example, tops 0, 150 and 50 yield the rows at 0, 50 and 150. Every child
        // must be a MultiChartListConfigRow or the cast throws. Rows without a record are left
        // out.
        for (i in 0 until dragLayout.childCount) {
            dragLayout.getChildAt(i).let {
                (it as MultiChartListConfigRow).also {
                    it.record?.also { record ->
                        items[it.top] = record
                    }
                }
            }
        }
        val newModel = MultiChartModel()
        // Clears whatever items the new model starts with, so it holds only the rows' records.
        newModel.items.clear()
        items.keys.sorted().forEach {
            newModel.items.add(items[it]!!)
        }
        // Returns result code 0 with the new model under ArgumentKeys.MODEL.
        finish(0, Bundle().also {
            it.putParcelable(ArgumentKeys.MODEL, newModel)
        })
    }

    // MultiChartListConfigRow.Listener

    override fun onTapTarget(sender: MultiChartListConfigRow) {
        // Rows whose tag is not an Int are ignored. The dialog tag is the index as a string, so
        // onDialogResult can parse it back.
        sender.tag.let { it ->
            val i = it as? Int
            if (i != null) {
                val dialog = TargetSelectorFragment()
                dialog.arguments = Bundle().also {b ->
                    val record = sender.record ?: return
                    val target = TargetSelectorFragment.Target(
                        record.currencyPairCode,
                        record.bidAsk,
                        record.period)
                    b.putParcelable(ArgumentKeys.TARGET, target)
                    b.putParcelable(ArgumentKeys.CONFIG, TargetSelectorFragment.Config().also {
                        it.includeTickPeriod = true
                    })
                }
                showDialogFragment(dialog, i.toString())
            }
        }
    }

    override fun onTapChartConfig(sender: MultiChartListConfigRow) {
        val context = context ?: return

        val b = Bundle()
        sender.tag.let { it ->
            val i = it as? Int
            if (i != null) {
                // Builds the settings from model.items at the row's tag, not from the row's
                // record. The relay tag is that index as a string.
                val config = ChartItemConfigFragment.Config.fromMiniChartConfig(model.items[i])
                b.putString(ArgumentKeys.DATA, config.toJSONString())
                startActivityForResult(
                    RelayActivity.createIntent(context, RelayTarget.CHART_ITEM_CONFIG, b, i.toString()),
                    0)
            }
        }
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)

        val dragLayout = dragLayout ?: return
        result?.also {
            // A missing or unparsable DATA string ends handling without changes.
            val config = ChartItemConfigFragment.Config.fromJSONString(it.getString(ArgumentKeys.DATA) ?: return@also) ?: return@also
            val colorChanged = it.getBoolean("COLOR_CHANGE")
            // For "all", an empty bar type or technical type leaves that value unchanged.
            // Technical colors are copied only when a technical type is given and the COLOR_CHANGE
            // flag is set.
            if (tag == "all") {
                model.items.forEach {describable ->
                    if (config.barType.isNotEmpty()) {
                        describable.barType = config.barType
                    }
                    if (config.technicalType.isNotEmpty()) {
                        describable.technicalType = config.technicalType
                        describable.technicalParameter = config.technicalParameter
                        if (colorChanged) {
                            describable.technicalColor = config.technicalColor
                        }
                    }
                }
                // Reassigns each row's record from model.items by its tag, so the row shows the
                // updated values. A row whose tag is not an Int would throw on the cast.
                for (i in 0 until dragLayout.childCount) {
                    dragLayout.getChildAt(i).let {
                        (it as? MultiChartListConfigRow)?.also {
                            // dirty way? power of reference
                            it.record = model.items[it.tag as Int]
                        }
                    }
                }

            }
            else {
                // Any other tag must parse to an index; non-numeric tags are ignored.
                // findViewWithTag matches the boxed Int set in onViewCreated.
                tag?.toIntOrNull()?.also {
                    model.items[it].assignChartConfig(config)

                    // dirty way? power of reference
                    val row: MultiChartListConfigRow? = dragLayout.findViewWithTag(it)
                    if (row != null) {
                        row.record = model.items[it]
                    }
                }
            }
        }
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)

        val dragLayout = dragLayout ?: return
        result ?: return
        // The result must carry a target or this throws. Each null field of the target leaves that
        // field of the items unchanged.
        val target = result.getParcelable<TargetSelectorFragment.Target>(ArgumentKeys.TARGET)!!
        if (tag == "all") {
            model.items.forEach { config ->
                target.currencyPairCode?.also {
                    config.currencyPairCode = it
                }
                target.bidAsk?.also {
                    config.bidAsk = it
                }
                target.period?.also {
                    config.period = it
                }
            }
            for (i in 0 until dragLayout.childCount) {
                dragLayout.getChildAt(i).let {
                    (it as? MultiChartListConfigRow)?.also {
                        // dirty way? power of reference
                        it.record = model.items[it.tag as Int]
                    }
                }
            }
            return
        }

        // Tags other than "all" must be numeric or toInt throws. An index outside model.items is
        // ignored.
        val i = tag.toInt()
        model.items.getOrNull(i)?.also { config ->
            target.currencyPairCode?.also {
                config.currencyPairCode = it
            }
            target.bidAsk?.also {
                config.bidAsk = it
            }
            target.period?.also {
                config.period = it
            }
            // dirty way? power of reference
            val row: MultiChartListConfigRow? = dragLayout.findViewWithTag(i)
            if (row != null) {
                row.record = config
            }
        }
    }

    // tech
    fun takeForm(): MultiChartModel {
        // If the view was never created, the model is returned as constructed, without reading any
        // rows.
        val model = MultiChartModel()
        val dragLayout = dragLayout ?: return model
        // take resulting form
        val items = mutableMapOf<Int, MiniChartConfig>()
        // Uses the same top-offset ordering as onTapRightBarButton, so the saved model matches
        // what is on screen.
        for (i in 0 until dragLayout.childCount) {
            dragLayout.getChildAt(i).let {
                (it as MultiChartListConfigRow).also {
                    it.record?.also { record ->
                        items[it.top] = record
                    }
                }
            }
        }
        model.items.clear()
        items.keys.sorted().forEach {
            model.items.add(items[it]!!)
        }
        return model
    }

}
