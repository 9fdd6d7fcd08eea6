/*
 * Shows a single chart by hosting a ChartFragment from the layout and wiring it to a
 * SingleChartModel shared at activity scope. onAttach gets the model before onViewCreated sets up
 * the chart, so the chart always receives a live model. The left toolbar image button toggles the
 * chart's configuration panel. The right text button sends a command that opens the speed-order
 * view for the model's currency pair, period and bid/ask side.
 */
package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment

private const val TAG = "SingleChartScreen"

class SingleChartScreen : NGFragment() {
    override val layoutID: Int get() {
        return R.layout.fragment_single_chart
    }

    lateinit var model: SingleChartModel
    lateinit var chartPanel: ChartFragment

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The model is scoped to the activity, not this fragment, so other fragments in the same
        // activity get the same instance, and its state outlives this fragment's view.
        model = ViewModelProviders.of(requireActivity()).get(SingleChartModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        chartPanel = childFragmentManager.findFragmentById(R.id.chart_panel) as ChartFragment
        chartPanel.setup(NG.SINGLE_CHART_PERSISTENT_NAME, model)
        chartPanel.speedPanel.visibility = View.GONE
    }

    /** Left Bar Button **/

    var leftBarButtonSetting: List<NGFragment.BarButtonDefinition>
            = listOf(
        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
    )

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {
        return leftBarButtonSetting
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        // The index is ignored because the left bar has only one button. chartPanel is set only in
        // onViewCreated, so a tap before then would throw.
        chartPanel.switchConfigPanel()
    }

    /** Right Bar Button **/

    var rightBarButtonSetting: List<NGFragment.BarButtonDefinition>
            = listOf(
        NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("MenuOrder"))
    )

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return rightBarButtonSetting
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        // The model is read at tap time, so the command carries its current pair, period and side,
        // joined by single spaces.
        Commander.runCommand("open ${NGFXViews.asSpeed} ${model.currencyPairCode} ${model.period} ${model.bidAsk}")
    }

}
