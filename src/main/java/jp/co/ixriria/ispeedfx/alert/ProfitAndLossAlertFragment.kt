/*
 * Shows the profit-and-loss alert screens as two pages in a ViewPager: the alert settings list at
 * index 0 and the alert status list at index 1. A toolbar segmented selector switches between
 * them. The current page index lives in ProfitAndLossAlertModel. A swipe updates that index, syncs
 * the selector and reports the screen to SiteCatalyst, while a segment tap only moves the pager.
 * Toolbar button definitions and button taps are forwarded to whichever child fragment
 * FragmentPageCache holds for that index. So the model (set in onCreate) and the pager (set in
 * onViewCreated) must exist before any toolbar override runs.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.core.FragmentPageCache
import jp.co.ixriria.ispeedfx.core.ViewPagerHelper
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

private const val TAG = "PLAlertFragment"

class ProfitAndLossAlertFragment  : jp.co.ixriria.ispeedfx.ng.NGFragment() {
    override val layoutID: Int = R.layout.fragment_alert
    override fun titleType(): TitleType = TitleType.SELECTOR
    /**
     * Label order must match the page order in the FragmentPageCache array, because a segment
     * index is used directly as a pager index.
     */
    override fun selectorItems(): List<String> = listOf(
        getLocalized("AlertSetting"),
        getLocalized("AlertStatus")
    )

    lateinit var model: ProfitAndLossAlertModel
    lateinit var pagerHelper: FragmentPageCache
    lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel is scoped to this fragment, so curPosition outlives recreation of the
        // fragment and its view.
        model = ViewModelProviders.of(this).get(ProfitAndLossAlertModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The array position of each factory is the page index used by getFragment and by the
        // page-change listener.
        pagerHelper = FragmentPageCache(
            childFragmentManager, arrayOf(
            { ProfitAndLossAlertSettingFragment() },
            { ProfitAndLossAlertStatusFragment() }
        ))

        pager = view.findViewById(R.id.pager)
        pager.adapter = pagerHelper.adapter
        // The position is stored before refresh() because refresh and the forwarded toolbar
        // methods all read model.curPosition.
        pager.addOnPageChangeListener(ViewPagerHelper.newPageChangeListener { position ->
            model.curPosition = position
            refresh()

            when (position) {
                0 -> {
                    SiteCatalyst.shared.track("setting:floating_pl_alert:setting", "setting")
                }

                1 -> {
                    SiteCatalyst.shared.track("setting:floating_pl_alert:noticelist", "setting")
                }
            }
        })

        // Open the status tab when navigated here from the alert status view
        if (App.popViewName() == NGFXViews.plAlertStatus) {
            model.curPosition = 1
            selectTitleSegment(1)
            // for SiteCatalyst
            SiteCatalyst.shared.track("setting:floating_pl_alert:noticelist", "setting")
        } else {
            // A null savedInstanceState means a fresh open, so the settings page is shown.
            // Otherwise the position kept in the ViewModel is reused, so the same page reappears
            // after recreation.
            if (savedInstanceState == null) model.curPosition = 0
            selectTitleSegment(model.curPosition)
            // for SiteCatalyst
            SiteCatalyst.shared.track("setting:floating_pl_alert:setting", "setting")
        }
    }

    private fun refresh() {
        // toolbar must already exist here. The selector is set first and then the toolbar is
        // rebuilt, so it shows the current page.
        toolbar!!.segmentedControl.selectedIndex = model.curPosition

        refreshToolBar()
    }

    override fun onSelectTitleSelector(index: Int) {
        // Only the pager is moved here; the pager's page-change listener then updates curPosition
        // and the selector.
        pager.currentItem = index
    }

    /**
     * The toolbar buttons belong to whichever page is current, so each toolbar call is delegated
     * to that child, cast to NGFragment.
     */
    override fun rightBarButtons(): List<BarButtonDefinition>? =
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).rightBarButtons()

    override fun leftBarButtons(): List<BarButtonDefinition>? =
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).leftBarButtons()

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapRightBarButton(toolbar, index)
    }
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapLeftBarButton(toolbar, index)
    }
}
