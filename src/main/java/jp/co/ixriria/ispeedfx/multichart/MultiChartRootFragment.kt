/*
 * Hosts the chart screens listed in Def.CHART_SCREENS under one toolbar whose title selector picks
 * the active screen. A selection, from the toolbar segment or from openView, leads to
 * onChangeIndex, which creates the matching child fragment and sets the activity orientation. It
 * places the fragment into the content container tagged with its selector index and can save the
 * screen name in ViewState. primaryFragment finds the current child by that tag, and the toolbar
 * title type and bar buttons are taken from it. OpenEvent and ToolbarRefreshEvent arrive from
 * EventBus on the main thread.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.View

import androidx.biometric.R

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ToolbarRefreshEvent
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.screens.SingleChartScreen

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MultiChartRootFragment: NGFragment() {
    private val PRIMARY_FRAGMENT_TAG = "multichart_primary"

    override val layoutID: Int get() {
        return jp.co.welvevik.ispeed_fx.R.layout.fragment_multichart_root
    }

    override fun onStart() {
        super.onStart()

        // The toolbar is hidden in landscape; of the screens here, only the single chart leaves
        // the orientation unlocked so it can be rotated.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolbar?.visibility = View.GONE
        } else {
            toolbar?.visibility = View.VISIBLE
        }
    }

    // MARK: life cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("onViewCreated ${savedInstanceState != null}")
        super.onViewCreated(view, savedInstanceState)

        val name = ViewState.chart
        // A view name queued in App takes priority; when it is empty, the last saved
        // ViewState.chart is reopened.
        this.openView(App.popViewName().takeIf{!it.isEmpty()} ?: name)
    }

    override fun onChangeSegment(toolbar: NGToolbar, index: Int?) {
        super.onChangeSegment(toolbar, index)
        // A segment change uses the toolbar's current index and saves the chosen screen name.
        onChangeIndex(null, true)
    }

    // MARK: private opener

    private fun openView(viewName: String?): Boolean {
        // Names not found in Def.CHART_SCREENS make this return false, which leaves the view
        // unchanged and the saved state untouched.
        val index = Def.CHART_SCREENS.indexOfFirst { it.first == viewName }.takeIf { it >= 0 } ?: return false
        if (viewName == null) return false
        context?.let {
            ViewState.chart = viewName
            ViewState.save(it)
        }
        // The choice is saved before the segment is selected, so the stored screen matches the
        // requested one.
        this.selectTitleSegment(index)
        return true
    }

    private fun onChangeIndex(index: Int? = null, save: Boolean = false) {
        // An explicit index wins over the toolbar's; with neither, nothing happens.
        val selectedIndex = index ?: this.titleSelectorIndex ?: return

        // An out-of-range index gives an empty symbol, which skips both the save and the fragment
        // swap.
        val selectedSymbol = Def.CHART_SCREENS.getOrNull(selectedIndex)?.first ?: ""
        val fragment: NGFragment? = when (selectedSymbol) {
            NGFXViews.multiChartPager -> {
                MultiChartFragment().also{
                    // The multi-chart, list and form screens lock portrait and clear the
                    // transaction line dialog and before-tab state.
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    App.clearTransactionLineInfoDialog()
                    App.clearBeforeTab()
                }
            }
            NGFXViews.multiChartList -> {
                MultiChartListFragment().also{
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    App.clearTransactionLineInfoDialog()
                    App.clearBeforeTab()
                }
            }
            NGFXViews.singleChart -> {
                SingleChartScreen().also{
                    // Orientation is released so the single chart can follow the device.
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
            NGFXViews.chartForm -> {
                ChartFormFragment().also{
                    activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    App.clearTransactionLineInfoDialog()
                    App.clearBeforeTab()
                }
            }
            else -> null
        }
        // A non-empty symbol is saved even when no fragment matches it.
        if (save && selectedSymbol.isNotEmpty()) {
            context?.let {
                ViewState.chart = selectedSymbol
                ViewState.save(it)
            }
        }
        if (fragment != null) {
            childFragmentManager.beginTransaction().also {
                // The selector index is used as the tag, which is how primaryFragment finds this
                // child later.
                it.replace(R.id.content, fragment, selectedIndex.toString())
                // The toolbar refresh waits for the commit, because the title type and buttons
                // come from the new child, which the tag lookup only finds after commit.
                it.runOnCommit {
                    this.refreshToolBar()
                }
                it.commit()
            }
        }
    }

    private val primaryFragment: NGFragment?
        get() {
            val selectedIndex = this.titleSelectorIndex?: return null
            return childFragmentManager.findFragmentByTag(selectedIndex.toString()) as? NGFragment
        }

    // MARK: toolbar event handlers

    override fun titleType(): TitleType {
        // A MultiChartFragment in editing mode gets NO_CONTROL instead of the selector; every
        // other child gets SELECTOR.
        return when (val primaryFragment = this.primaryFragment) {
            is MultiChartFragment -> if (primaryFragment.isEditing) TitleType.NO_CONTROL else TitleType.SELECTOR
            else -> TitleType.SELECTOR
        }
    }

    override fun selectorItems(): List<Any> {
        return Def.CHART_SCREENS.map{it.second}.toList()
    }

    override fun leftBarButtons(): List<BarButtonDefinition>? {
        // With no child fragment in place, the toolbar shows no left buttons; the right side works
        // the same way.
        val primaryFragment = this.primaryFragment ?: return null
        return primaryFragment.leftBarButtons()
    }

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        val primaryFragment = this.primaryFragment ?: return null
        return primaryFragment.rightBarButtons()
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        this.primaryFragment?.onTapLeftBarButton(toolbar, index)
        // The toolbar is refreshed after each tap because the child may change its buttons or
        // editing state in response.
        this.refreshToolBar()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        this.primaryFragment?.onTapRightBarButton(toolbar, index)
        this.refreshToolBar()
    }

    // MARK: observer

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OpenEvent) {
        // Events naming a screen outside Def.CHART_SCREENS are left without done().
        if (openView(ev.viewName)) {
            ev.done()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ToolbarRefreshEvent) {
        App.log("onEvent ToolbarRefreshEvent")
        this.refreshToolBar()
    }
}
