/*
 * Hosts a two-page ViewPager under a toolbar whose title is a segmented selector: page 0 is the
 * alert settings page and page 1 the alert status page. Swiping records the page in the
 * ViewModel's curPosition, keeps the segment in sync, refreshes the toolbar and sends a tracking
 * event. Tapping a segment moves the pager instead. Every bar-button query and tap is passed on to
 * the child page at curPosition. The model must exist (onCreate) before onViewCreated, and pager
 * and pagerHelper must be set before any bar-button method runs.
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

class EconomicCalendarAlertFragment : NGFragment() {
    override val layoutID = R.layout.fragment_alert

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.SELECTOR
    }

    override fun selectorItems(): List<String> {
        return listOf(getLocalized("AlertSetting"), getLocalized("AlertStatus"))
    }

    /**
     * Created in onCreate and read by the page listener and every bar-button delegate below, so
     * curPosition is the single source of which page is current.
     */
    lateinit var model : EconomicCalendarAlertModel
    lateinit var pagerHelper: FragmentPageCache
    lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProviders.of(this).get(EconomicCalendarAlertModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Built on childFragmentManager so both pages are nested in this fragment; index order
        // must match selectorItems and the tracking cases in the page listener.
        pagerHelper = FragmentPageCache(childFragmentManager, arrayOf(
            { EconomicCalendarAlertSettingFragment() },
            { EconomicCalendarAlertStatusFragment()}
        ))

        pager = view.findViewById<ViewPager>(R.id.pager)!!
        pager.adapter = pagerHelper.adapter

        // curPosition is written before refresh(), because the rebuilt toolbar asks the bar-button
        // methods, which look up the child page by curPosition.
        pager.addOnPageChangeListener(ViewPagerHelper.newPageChangeListener {
            model.curPosition = it
            refresh()
            when (it) {
                0 -> SiteCatalyst.shared.track("setting:economic_calender_alert:setting", "setting")
                1 -> SiteCatalyst.shared.track("setting:economic_calender_alert:noticelist", "setting")
            }
        })

        // Chooses the starting page: status page when popViewName() returns economicAlertStatus,
        // otherwise settings, with the matching tracking event sent once here.
        if (App.popViewName() == NGFXViews.economicAlertStatus) {
            model.curPosition = 1
            selectTitleSegment(1)
            SiteCatalyst.shared.track("setting:economic_calender_alert:noticelist", "setting")
        } else {
            model.curPosition = 0
            selectTitleSegment(0)
            SiteCatalyst.shared.track("setting:economic_calender_alert:setting", "setting")
        }
    }

    private fun refresh() {
        // Throws if the toolbar is null; keeps the segment highlight in step with a swipe, which
        // does not go through onSelectTitleSelector.
        toolbar!!.segmentedControl.selectedIndex = model.curPosition
        refreshToolBar()
    }

    override fun onSelectTitleSelector(index: Int) {
        // Setting currentItem fires the page listener above, which then updates curPosition, the
        // toolbar and tracking.
        pager.currentItem = index
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>? {
        // Cast throws ClassCastException if the cached child is not an NGFragment.
        return (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).rightBarButtons()
    }

    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition>? {
        return (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).leftBarButtons()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapRightBarButton(toolbar, index)
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        (pagerHelper.getFragment(pager.id, model.curPosition) as NGFragment).onTapLeftBarButton(toolbar, index)
    }
}
