/*
 * Hosts two pages, alert settings and alert status, in a ViewPager whose fragments come from a
 * FragmentPageCache, with the title selector switching between them. AlertModel.curPosition holds
 * the current page. The page-change listener stores the position, syncs the selector and toolbar,
 * and logs a tracking event. Toolbar button definitions and taps are forwarded to the fragment on
 * the current page.
 */
package jp.co.ixriria.ispeedfx.alert

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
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

class AlertFragment : NGFragment() {
    override val layoutID: Int = R.layout.fragment_alert

    override fun titleType(): TitleType {
        return TitleType.SELECTOR
    }

    override fun selectorItems() = listOf(
            getLocalized("AlertSetting"),
            getLocalized("AlertStatus")
    )

    lateinit var model: AlertModel
    lateinit var pager: ViewPager
    lateinit var pagerHelper: FragmentPageCache

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The ViewModel survives configuration changes, so curPosition is kept when the view is
        // recreated.
        model = ViewModelProviders.of(this).get(AlertModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Factories are listed in page order, matching selectorItems: 0 is settings, 1 is status.
        val functions = arrayOf<() -> Fragment>(
                { AlertSettingFragment() },
                { AlertStatusFragment() }
        )
        pagerHelper = FragmentPageCache(childFragmentManager, functions)

        pager = view.findViewById(R.id.pager)

        pager.adapter = pagerHelper.adapter
        pager.addOnPageChangeListener(ViewPagerHelper.newPageChangeListener { position ->
            model.curPosition = position
            refresh()
            when (position) {
                0 -> SiteCatalyst.shared.track("setting:alert:setting:list", "setting")
                1 -> SiteCatalyst.shared.track("setting:alert:noticelist", "setting")
            }
        })

        // Opens the status page when the popped view name is alertStatus. Otherwise a fresh start
        // opens page 0, and a restored state reuses the model's position.
        if (App.popViewName() == NGFXViews.alertStatus) {
            model.curPosition = 1
            selectTitleSegment(1)
            SiteCatalyst.shared.track("setting:alert:noticelist", "setting")
        } else {
            if (savedInstanceState == null) model.curPosition = 0
            selectTitleSegment(model.curPosition)
            SiteCatalyst.shared.track("setting:alert:setting:list", "setting")
        }
    }

    private fun refresh() {
        // Assumes the toolbar exists whenever the page changes.
        toolbar!!.segmentedControl.selectedIndex = model.curPosition
        refreshToolBar()
    }

    override fun onSelectTitleSelector(index: Int) {
        // Moves the pager; the page-change listener then updates the model and toolbar.
        pager.currentItem = index
    }

    // ##############################################################################################
    // - BarButton

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        // Each page fragment must be an NGFragment, or this cast throws.
        return (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).rightBarButtons()
    }

    override fun leftBarButtons(): List<BarButtonDefinition>? {
        return (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).leftBarButtons()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapRightBarButton(toolbar, index)
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapLeftBarButton(toolbar, index)
    }

}
