/*
 * Hosts the ASSpeed chart in a fragment whose model is scoped to the activity. The model therefore
 * outlives this fragment's view and is shared with any fragment of that activity that requests
 * ASSpeedModel. The model is fetched on attach, before the view exists, and the child
 * ChartFragment is bound to it once the view is created. The left toolbar button toggles the
 * chart's config panel. The right one runs a command that opens the circle meter for the current
 * pair, period and bid/ask.
 */
package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment

class ASSpeedScreen : NGFragment() {
    override val layoutID: Int = R.layout.fragment_asspeed
    lateinit var model: ASSpeedModel
    lateinit var chartPanel: ChartFragment

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // This must run before onViewCreated, which passes model to the chart panel; reading the
        // lateinit model earlier would throw.
        model = ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The cast requires the layout to declare a ChartFragment with id chart_panel, and throws
        // otherwise.
        chartPanel =
            childFragmentManager.findFragmentById(R.id.chart_panel) as ChartFragment
        chartPanel.setup(NG.ASSPEED_CHART_PERSISTENT_NAME, model)
    }

    override fun leftBarButtons(): List<BarButtonDefinition> {
        return listOf(
            BarButtonDefinition(
                NGToolbar.BarButtonType.IMAGE,
                R.drawable.btn_config
            )
        )
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.NONE))
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        chartPanel.switchConfigPanel()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        // The values are joined with spaces using their string forms. For example, currency pair
        // code 5 yields "open <circleMeter> 5 <period> <bidAsk>".
        Commander.runCommand(
            "open ${NGFXViews.circleMeter} ${model.currencyPairCode} ${model.period} ${model.bidAsk}"
        )
    }
}
