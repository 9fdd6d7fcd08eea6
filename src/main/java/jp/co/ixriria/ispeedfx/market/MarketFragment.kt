/*
 * Hosts six market screens in a looping pager: two rate lists, a swap/margin list, news, an
 * economic calendar and a buy/sell ratio view. A segmented control picks the page, and the toolbar
 * buttons, header areas and the saved ViewState.market are kept in step with it. A segment tap
 * goes through onChangeSegmented to viewPager.setCurrentItem. The adapter's setPrimaryItem then
 * reports the page back, and the listener built in setupPager tracks it, saves the view name and
 * calls setPagerIndex. setPagerIndex rebuilds the bar button definitions and the header area
 * visibility. openView maps view names to page indices for onStart and OpenEvent. onDrawHeader
 * draws each page's column titles through multipleLineDraw.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.LoginEvent
import jp.co.ixriria.ispeedfx.LogoutEvent
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.core.LoopingViewPager
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetSystemData
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.ng.ColumnHeaderView
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// 見出しの改行で行に分ける
private fun String.split(): List<String> = split("\n")

class MarketFragment : NGFragment(), SegmentedControl.Listener, ColumnHeaderView.Listener {
    // Last page index applied by setPagerIndex. onViewCreated sets it to -1, so the first page
    // reported by the adapter always counts as a change and is tracked and saved.
    private var pagerIndex: Int = 0
    private var viewPager: LoopingViewPager? = null
    private var header: ColumnHeaderView? = null
    private var segmented: SegmentedControl? = null
    private var updateArea: LinearLayout? = null
    private var updateButton: ImageView? = null
    private var updateTime: TextView? = null
    private var buySellRatioHeaderArea: LinearLayout? = null
    private var buySellRatioHeaderLoginCover: LinearLayout? = null
    private var buySellRatioTargetSegmented: SegmentedControl? = null
    private var buySellRatioUnitSegmented: SegmentedControl? = null
    private var buySellRatioUpdateTime: TextView? = null
    private var isSetTitleLogo: Boolean = false

    // Read by leftBarButtons and rightBarButtons whenever refreshToolBar rebuilds the toolbar;
    // null leaves that side without a button.
    private var thisLeftBarButton: BarButtonDefinition? = null
    private var thisRightBarButton: BarButtonDefinition? = null

    // The EconomicCalendarConfigFragment here is never attached or shown. Only its two
    // default-config calls, which take this Context, are used, so they run before any page is
    // built.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 経済指標設定のデフォルト値を準備する
        val defaultFragment = EconomicCalendarConfigFragment()
        defaultFragment.defaultConfigData(requireContext())
        defaultFragment.setDefaultConfig(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.alertPositionIndex = 0
        // Every view reference below is nullable, and each later use goes through ?. or an
        // explicit null check, except the !! uses of updateTime and buySellRatioUpdateTime.
        this.viewPager = view.findViewById<LoopingViewPager>(R.id.pager)
        this.header = view.findViewById<ColumnHeaderView>(R.id.header)
        this.updateArea = view.findViewById(R.id.update_area)
        this.updateButton = view.findViewById(R.id.update_button)
        this.updateTime = view.findViewById(R.id.update_time)
        this.updateTime?.setTextColor(ContextCompat.getColor(requireContext(), R.color.sectionHeaderTextColor))

        this.buySellRatioHeaderArea = view.findViewById(R.id.buy_sell_ratio_header_area)
        this.buySellRatioHeaderLoginCover = view.findViewById(R.id.buy_sell_ratio_header_login_cover)
        this.buySellRatioTargetSegmented = view.findViewById(R.id.buy_sell_ratio_target_segment)
        this.buySellRatioUnitSegmented = view.findViewById(R.id.buy_sell_ratio_unit_segment)
        this.buySellRatioUpdateTime = view.findViewById(R.id.buy_sell_ratio_update_time)

        // Set date time
        APIGetSystemData()() callback@{ _, apiResult, _ ->
            if (apiResult?.resultCode == APIResultCode.SUCCESS)
            {
                val row = apiResult.rows.first() as? APIGetSystemData.Row ?: return@callback

                var date = row.time.toString()
                date = date.substring(4, 6) + "/" + date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14)
                this.updateTime?.text = date
            }
        }
        this.segmented = view.findViewById(R.id.segmented)
        this.segmented?.enabledColor = ContextCompat.getColor(requireContext(), R.color.navigationBarTintColor)
        // The order of these six items is the page order everywhere else: openView, setupPager's
        // index switch, the adapter's init list, onDrawHeader and setPagerIndex all use indices
        // 0–5 in this sequence.
        this.segmented?.items = listOf(SegmentedControl.THREE_LINES, SegmentedControl.FIVE_LINES, getLocalized("MarketSwap"), getLocalized("MarketNews"), getLocalized("MarketEconomic"), getLocalized("MarketBuySellRatio"))
        this.segmented?.listener = this
        this.segmented?.selectedIndex = 0
        // -1 matches no branch in setPagerIndex, so it only stores the sentinel and leaves the
        // toolbar and areas untouched until the pager reports its first page.
        this.setPagerIndex(-1)
        this.header?.listener = this
        // Must come after segmented is filled, because the adapter listener reads segmented.items
        // to wrap looping positions.
        this.setupPager()

        // ロゴ画像のセットアップ
        Handler().post { this.setupLogoImage() }
    }

    override fun onStart() {
        super.onStart()
        val viewName = ViewState.market
        // A non-empty name from App.popViewName takes priority over the saved ViewState.market. An
        // unrecognised name makes openView return false and nothing changes.
        val openViewName = App.popViewName()
        if (openViewName.isNotEmpty())
        {
            this.openView(openViewName)
        }
        else
        {
            this.openView(viewName)
        }
    }

    override fun onResume() {
        super.onResume()
        this.refreshDisplay()
    }

    // Returns false with no side effects for null or unknown names. Otherwise it saves the name
    // first, then selects the segment and calls onChangeSegmented directly, which moves the pager
    // without animation. The adapter callback then applies the page. The return value tells
    // onEvent(OpenEvent) whether to mark the event done.
    private fun openView(name: String?): Boolean {
        val pagerIndex =
        if (name == NGFXViews.marketDetail) 0
        else if (name == NGFXViews.marketSimple) 1
        else if (name == NGFXViews.marketSwapMargin) 2
        else if (name == NGFXViews.marketNews) 3
        else if (name == NGFXViews.economicIndicators) 4
        else if (name == NGFXViews.buySellRatio) 5
        else null
        if (pagerIndex == null || name == null) {
            return false
        }
        val context = this.context
        if (context != null) {
            ViewState.market = name
            ViewState.save(context)
        }
        val segmented = this.segmented
        if (segmented != null) {
            segmented.selectedIndex = pagerIndex
            this.onChangeSegmented(segmented)
        }
        return true
    }

    private fun setupPager() {
        val viewPager = this.viewPager ?: return
        // childFragmentManager scopes the six page fragments to this fragment's lifecycle.
        val adapter = PagerAdapter(this.childFragmentManager)
        adapter.onPageChangedListener = object : PagerAdapter.OnPageChangedListener {
            override fun onPageChanged(adapter: PagerAdapter, position: Int) {
                val segmented = this@MarketFragment.segmented
                if (segmented != null) {
                    val items = segmented.items
                    if (items != null) {
                        val pagerFragment = this@MarketFragment
                        // Wraps looping positions into 0 until items.size. With 6 items, position
                        // 7 gives 13 % 6 = 1 and position -1 gives 5 % 6 = 5.
                        val pagerIndex = (position + items.size) % items.size
                        // ViewPager calls setPrimaryItem on every populate, not only on page
                        // changes. This guard keeps tracking, the disclaimer check and ViewState
                        // saving to real changes. Segment sync and setPagerIndex below still run
                        // on every call.
                        if (pagerIndex != pagerFragment.pagerIndex) {
                            val viewName = ViewState.market

                            val newViewName: String
                            when (pagerIndex)
                            {
                                0 -> {
                                    SiteCatalyst.shared.track("market:rate:large", "market")
                                    newViewName = NGFXViews.marketDetail
                                }

                                1 -> {
                                    SiteCatalyst.shared.track("market:rate:small", "market")
                                    newViewName = NGFXViews.marketSimple
                                }

                                2 -> {
                                    SiteCatalyst.shared.track("market:spread_swap", "market")
                                    newViewName = NGFXViews.marketSwapMargin
                                }

                                3 -> {
                                    SiteCatalyst.shared.track("market:news", "market")
                                    newViewName = NGFXViews.marketNews
                                }

                                4 -> {
                                    SiteCatalyst.shared.track("market:economic_calender", "market")
                                    newViewName = NGFXViews.economicIndicators
                                    // isEconomicDisclaimerDisplayed also records the flag, so this
                                    // message appears only on the first visit to page 4 for these
                                    // preferences.
                                    if(!pagerFragment.isEconomicDisclaimerDisplayed())
                                        App.showMessage("経済指標の結果配信について", "結果の配信は情報提供ベンダーの配信状況によって、実際の発表時刻よりも遅延する可能性があります。")
                                    // Hands the updateTime TextView to EconomicCalendarFragment
                                    // through the bus. The !! throws if the view was not found in
                                    // the layout.
                                    EventBus.getDefault().post(EconomicCalendarFragment.GetEconomicCalendarDataEvent(pagerFragment.updateTime!!))
                                }

                                5 -> {
                                    // ret is [target, unit] from buySellRatioRATParameters, e.g.
                                    // ["order", "quantity"] with both stored segments at 0.
                                    val ret = pagerFragment.buySellRatioRATParameters
                                    SiteCatalyst.shared.track("market:buysellratio", "market", mapOf(Pair("", ret[0]), Pair("", ret[1])))

                                    newViewName = NGFXViews.buySellRatio
                                }

                                else -> {
                                    // Any other index keeps the current name, so the check below
                                    // saves nothing.
                                    newViewName = viewName
                                }
                            }
                            // Writes ViewState only when the name actually changes; saving also
                            // needs an attached context.
                            if (viewName != newViewName) {
                                ViewState.market = newViewName
                                val context = pagerFragment.context
                                if (context != null) {
                                    ViewState.save(context)
                                }
                            }
                        }
                        val segmented2 = pagerFragment.segmented
                        if (segmented2 != null) {
                            segmented2.selectedIndex = pagerIndex
                        }
                        // Runs for every callback, so toolbar buttons and header areas are
                        // reapplied even when the index is unchanged.
                        pagerFragment.setPagerIndex(pagerIndex)
                    }
                }
                // Forces onDrawHeader to redraw the column titles for the now-selected segment.
                this@MarketFragment.header?.invalidate()
            }
        }
        viewPager.setAdapter(adapter)
        val viewName = ViewState.market
        // Restores the saved page without animation; an unknown name leaves the pager at its
        // default item. The adapter callback then applies the page through setPagerIndex.
        when {
            viewName == NGFXViews.marketDetail -> viewPager.setCurrentItem(0, false)
            viewName == NGFXViews.marketSimple -> viewPager.setCurrentItem(1, false)
            viewName == NGFXViews.marketSwapMargin -> viewPager.setCurrentItem(2, false)
            viewName == NGFXViews.marketNews -> viewPager.setCurrentItem(3, false)
            viewName == NGFXViews.economicIndicators -> viewPager.setCurrentItem(4, false)
            viewName == NGFXViews.buySellRatio -> viewPager.setCurrentItem(5, false)
            else -> {}
        }
    }

    // Check-and-set rather than a pure query. The first call returns false and stores true; every
    // later call returns true.
    private fun isEconomicDisclaimerDisplayed(): Boolean
    {
        val sharedPreferences = requireContext().getSharedPreferences("economic_disclaimer_displayed", Context.MODE_PRIVATE)
        val flag = sharedPreferences.getBoolean("economicDisclaimerDisplayed", false)
        if (flag == true)
            return true
        val editor = sharedPreferences.edit()
        editor?.putBoolean("economicDisclaimerDisplayed", true)
        editor?.apply()
        editor?.commit()
        return false
    }

    // Maps the two stored buy/sell ratio segment indices to tracking strings, with out-of-range
    // values falling back to the first option. For example, target 1 and unit 0 give ["position",
    // "quantity"]. Read by the page-5 tracking in setupPager and in both segment listeners.
    val buySellRatioRATParameters: Array<String> get() {
        val target = when(App.globalStore.int(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, 0))
        {
            0 -> "order"
            1 -> "position"
            else -> "order"
        }
        val unit = when(App.globalStore.int(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, 0))
        {
            0 -> "quantity"
            1 -> "people"
            else -> "quantity"
        }
        return arrayOf(target, unit)
    }

    private fun setupLogoImage() {
        val toolbar = this.toolbar ?: return
        // The logo image is shown in the title area while titleText supplies only an empty string.
        toolbar.setTitleImage(R.drawable.bg_logo_ispeedfx)
    }

    // 絞り込み条件がデフォルトから変更されているか（保存された設定とデフォルト設定のJSONを比較）
    private fun isChangeEconomicCalendarConfig(): Boolean {
        val config = requireContext().getSharedPreferences("economic_calendar_config", Context.MODE_PRIVATE)
            .getString("economicCalendarConfigData", null)
        val defaultConfig = requireContext().getSharedPreferences("economic_calendar_default_config", Context.MODE_PRIVATE)
            .getString("economicCalendarDefaultConfigData", null)
        // Plain string equality: two missing values count as unchanged, and only one stored value
        // counts as changed.
        return config != defaultConfig
    }

    override fun refreshToolBar() {
        // The logo is set again after each base toolbar rebuild, because setPagerIndex calls this
        // on every page apply.
        super.refreshToolBar()
        this.setupLogoImage()
    }

    override val layoutID: Int get() = R.layout.fragment_market

    override fun enableAlertLeftButton(): Boolean {
        return true
    }

    // Reapplies the current page so login state and filter state are read again. It is called from
    // onResume and on login and logout events.
    private fun refreshDisplay() {
        this.setPagerIndex(this.pagerIndex)
    }

    // Sets toolbar buttons, alert badge source and header area visibility per page. Values outside
    // 0–5, such as the initial -1, only store the index.
    private fun setPagerIndex(value: Int) {
        this.pagerIndex = value
        when (value) {
            0, 1, 2 ->
            {
                val thisLeftBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_alert)
                this.thisLeftBarButton = thisLeftBarButton

                // Rate and news pages show the rate alert badge; page 4 shows the economic badge;
                // page 5 leaves the value as it was, since it has no left button.
                App.commonAlertBadgeNumber = App.rateAlertBadgeNumber
                val thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
                this.thisRightBarButton = thisRightBarButton

                // Must run after both definitions are assigned, since leftBarButtons and
                // rightBarButtons read those fields during the rebuild.
                this.refreshToolBar()
                this.header?.visibility = View.VISIBLE
                this.updateArea?.visibility = View.GONE
                this.buySellRatioHeaderArea?.visibility = View.GONE
                // economicAlertFlag is set true only on page 4 and false on every other page.
                this.economicAlertFlag = false
            }

            3 ->
            {
                val thisLeftBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_alert)
                this.thisLeftBarButton = thisLeftBarButton

                App.commonAlertBadgeNumber = App.rateAlertBadgeNumber
                // The news source button appears only when at least two sources are defined;
                // otherwise the right side is left empty.
                if (Def.NEWS_SOURCES.size >= 2)
                {
                    val thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("NewsSource"))
                    this.thisRightBarButton = thisRightBarButton
                }
                else
                {
                    this.thisRightBarButton = null
                }

                this.refreshToolBar()
                this.header?.visibility = View.VISIBLE
                this.updateArea?.visibility = View.GONE
                this.buySellRatioHeaderArea?.visibility = View.GONE
                this.economicAlertFlag = false
            }

            4 ->
            {
                val thisLeftBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_alert)
                this.thisLeftBarButton = thisLeftBarButton

                App.commonAlertBadgeNumber = App.economicAlertBadgeNumber
                // Read again on each apply, so returning from the filter screen (onResume, then
                // refreshDisplay) switches between the "Filter" and "Filtering" labels.
                val isChangeEconomicCalendarConfig = this.isChangeEconomicCalendarConfig()
                // 右ボタンの設定
                if (isChangeEconomicCalendarConfig) {
                    // フィルタ中(絞り込みオプションデフォルトから変更あり)
                    val thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                    this.thisRightBarButton = thisRightBarButton
                } else {
                    // フィルタ非中(絞り込みオプションデフォルトから変更なし)
                    val thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                    this.thisRightBarButton = thisRightBarButton
                }

                this.refreshToolBar()
                this.header?.visibility = View.GONE
                this.updateArea?.visibility = View.VISIBLE
                this.buySellRatioHeaderArea?.visibility = View.GONE

                // Reassigned on each page-4 apply, replacing the previous listener; the !! throws
                // if update_time is not in the layout.
                updateButton?.setOnClickListener {
                    val bus2 = EventBus.getDefault()
                    bus2.post(EconomicCalendarFragment.GetEconomicCalendarDataEvent(this.updateTime!!))
                }

                this.economicAlertFlag = true
            }

            5 ->
            {
                // Page 5 has no left button; the config button is offered to logged-in members
                // only.
                this.thisLeftBarButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                if (App.isMemberLogin())
                    this.thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
                else
                    this.thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)

                this.refreshToolBar()
                this.header?.visibility = View.GONE
                this.updateArea?.visibility = View.GONE
                this.buySellRatioHeaderArea?.visibility = View.VISIBLE

                if (App.isMemberLogin())
                {
                    this.buySellRatioHeaderLoginCover?.visibility = View.GONE
                    this.buySellRatioUpdateTime?.visibility = View.VISIBLE
                }
                else
                {
                    this.buySellRatioHeaderLoginCover?.visibility = View.VISIBLE
                    // INVISIBLE keeps the update-time space in the layout while the login cover is
                    // shown; GONE would collapse it.
                    this.buySellRatioUpdateTime?.visibility = View.INVISIBLE
                }

                // Items, selection and listeners are reset on every page-5 apply. The selection is
                // restored from globalStore, so it survives page switches and restarts once
                // saveRootStore has run.
                if (this.buySellRatioTargetSegmented != null)
                {
                    this.buySellRatioTargetSegmented?.items = listOf(
                            getLocalized("BuySellRatioOrder"),
                            getLocalized("BuySellRatioPosition"),
                    )
                    this.buySellRatioTargetSegmented?.selectedIndex = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, 0)
                    this.buySellRatioTargetSegmented?.listener = object : SegmentedControl.Listener {
                        override fun onChangeSegmented(segmented: SegmentedControl) {
                            // The new index is stored and saved before the event is posted, so the
                            // receiver and buySellRatioRATParameters both see the new value.
                            val selectedIndex = buySellRatioTargetSegmented!!.selectedIndex!!
                            App.globalStore.set(StoreKeys.BUY_SELL_RATIO_TARGET_SEGMENT, selectedIndex)
                            App.saveRootStore()
                            val bus = EventBus.getDefault()
                            // The segment listeners pass true as the second argument, while the
                            // plain page apply below omits it.
                            bus.post(BasePriceListFragment.GetBuySellRatioUpdateTimeEvent(buySellRatioUpdateTime!!, true))

                            val ret = buySellRatioRATParameters
                            SiteCatalyst.shared.track("market:buysellratio", "market", mapOf(Pair("", ret[0]), Pair("", ret[1])))
                        }
                    }
                }

                if (this.buySellRatioUnitSegmented != null)
                {
                    this.buySellRatioUnitSegmented?.items = listOf(
                            getLocalized("BuySellRatioQuantity"),
                            getLocalized("BuySellRatioPeople"),
                    )
                    this.buySellRatioUnitSegmented?.selectedIndex = App.globalStore.int(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, 0)
                    this.buySellRatioUnitSegmented?.listener = object : SegmentedControl.Listener {
                        override fun onChangeSegmented(segmented: SegmentedControl) {
                            // Same sequence as the target segment: store, save, post with true,
                            // then track both current parameters.
                            val selectedIndex = buySellRatioUnitSegmented!!.selectedIndex!!
                            App.globalStore.set(StoreKeys.BUY_SELL_RATIO_UNIT_SEGMENT, selectedIndex)
                            App.saveRootStore()
                            val bus = EventBus.getDefault()
                            bus.post(BasePriceListFragment.GetBuySellRatioUpdateTimeEvent(buySellRatioUpdateTime!!, true))

                            val ret = buySellRatioRATParameters
                            SiteCatalyst.shared.track("market:buysellratio", "market", mapOf(Pair("", ret[0]), Pair("", ret[1])))
                        }
                    }
                }

                // PriceListFragmentに向かってイベントを発行する
                val bus = EventBus.getDefault()
                // Posted on every page-5 apply, including refreshes after login or logout; the !!
                // throws if the view is missing.
                bus.post(BasePriceListFragment.GetBuySellRatioUpdateTimeEvent(buySellRatioUpdateTime!!))

                this.economicAlertFlag = false
            }
        }
    }

    // Column layouts are in dp, with a 5px left inset for the first column. Worked at 360px wide
    // and scale 1: wGraph is 280, giving columns 80–195 and 245–360, and the 50px spread column is
    // 195–245. Pages 4 and 5 draw nothing, and their header is GONE anyway.
    override fun onDrawHeader(header: ColumnHeaderView, rect: Rect, canvas: Canvas, paint: Paint) {
        when (this.segmented?.selectedIndex) {
            0 -> {
                val threeLineAlignment = CanvasTextAlignment.CENTER_MIDDLE
                val wBuyPrice = dpToPxFloat(80)  // 0からwBuyPriceまでが通貨ペア名
                val wGraph = rect.width() - wBuyPrice  // 通貨ペア名以外の部分の幅
                val wServer = dpToPxFloat(50)  // スプレッドの部分の幅
                val r = RectF(5f, 0f, wBuyPrice, rect.height().toFloat())
                this.multipleLineDraw(canvas, paint, rect, r, threeLineAlignment, getLocalized("CurrencyPairName").split())
                r.left = wBuyPrice
                r.right = wBuyPrice + wGraph / 2 - wServer / 2
                this.multipleLineDraw(canvas, paint, rect, r, threeLineAlignment, getLocalized("").split())
                r.left = wBuyPrice + wGraph / 2 + wServer / 2
                r.right = rect.width().toFloat()
                this.multipleLineDraw(canvas, paint, rect, r, threeLineAlignment, getLocalized("").split())
                r.left = wBuyPrice + (wGraph - wServer) / 2
                r.right = r.left + wServer
                this.multipleLineDraw(canvas, paint, rect, r, threeLineAlignment, getLocalized("Spread").split())
            }

            1 -> {
                val fiveLineAlignment = CanvasTextAlignment.CENTER_MIDDLE
                val wBuyPrice = dpToPxFloat(80)  // 通貨ペア名の幅
                // Two equal columns, with the last column taking the remaining 60dp (140 − 80). At
                // 360px and scale 1 the columns are 80–190, 190–300 and 300–360.
                val wGraph = rect.width() - dpToPxFloat(140)  // 通貨ペア名と右端の列を除いた幅
                val wBuySell = wGraph / 2  // 1列分の幅
                val r = RectF(5f, 0f, wBuyPrice, rect.height().toFloat())
                this.multipleLineDraw(canvas, paint, rect, r, fiveLineAlignment, getLocalized("CurrencyPairName").split())
                r.left = r.right
                r.right = r.left + wBuySell
                this.multipleLineDraw(canvas, paint, rect, r, fiveLineAlignment, getLocalized("").split())
                r.left = r.right
                r.right = r.left + wBuySell
                this.multipleLineDraw(canvas, paint, rect, r, fiveLineAlignment, getLocalized("").split())
                r.left = r.right
                r.right = rect.width().toFloat()
                this.multipleLineDraw(canvas, paint, rect, r, fiveLineAlignment, getLocalized("").split())
            }

            2 -> {
                val swapSpreadAlignment = CanvasTextAlignment.CENTER_MIDDLE
                val wBuyPrice = dpToPxFloat(80)  // 通貨ペア名の幅
                // At 360px and scale 1: wGraph 270, giving columns 80–170 and 170–260, with the
                // last column 260–360 taking the remaining 100.
                val wGraph = rect.width() - dpToPxFloat(90)  // 3列に分ける部分の幅
                val wMargin = wGraph / 3  // 1列分の幅
                val r = RectF(5f, 0f, wBuyPrice, rect.height().toFloat())
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("CurrencyPairName").split())
                r.left = r.right
                r.right = r.left + wMargin
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("SwapBuy").split())
                r.left = r.right
                r.right = r.left + wMargin
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("SwapSell").split())
                r.left = r.right
                r.right = rect.width().toFloat()
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("SwapMargin").split())
            }

            3 -> {
                val swapSpreadAlignment = CanvasTextAlignment.CENTER_MIDDLE
                // The date takes the first 80dp and the news title takes the rest of the width.
                val wDate = dpToPxFloat(80)  // 日付の幅
                val r = RectF(5f, 0f, wDate, rect.height().toFloat())
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("Date").split())
                r.left = r.right
                r.right = rect.width().toFloat()
                this.multipleLineDraw(canvas, paint, rect, r, swapSpreadAlignment, getLocalized("NewsTitle").split())
            }
            else -> {}
        }
    }

    // 1行ならそのまま、2行なら上下に分けて描画
    fun multipleLineDraw(canvas: Canvas, paint: Paint, rect: Rect, r: RectF, align: Int, title: List<String>){
        // For two lines, textSize becomes 40% of the header height and the split sits at
        // height/2.5. A 50px header gives 20px text, a top band of 0–20 and a bottom band of
        // 20–50. Both paint.textSize and r.top/bottom stay changed for later calls that reuse
        // them. Only the second line goes through getLocalized again. Lists of any other size draw
        // nothing.
        when (title.size) {
            1 -> canvas.drawTextInRect(title[0], r, align, paint)
            2 -> {
                paint.textSize = rect.height() * 0.4f
                r.top = 0f
                r.bottom = rect.height() / 2.5f
                canvas.drawTextInRect(title[0], r, align, paint)

                r.top = r.bottom
                r.bottom = rect.height().toFloat()
                canvas.drawTextInRect(getLocalized(title[1]), r, align, paint)
            }
        }
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        return ""
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        // Reapplies skin colors to the segment bar and column header after the base update.
        this.segmented?.setBackgroundColor(Skin.toolbarBG)
        this.header?.setBackgroundColor(Skin.sectionBG)
    }

    override fun onChangeSegmented(segmented: SegmentedControl) {
        // A null selection leaves the pager where it is. Otherwise the adapter callback applies
        // the page, and the header is redrawn either way.
        val pagerIndex = segmented.selectedIndex
        if (pagerIndex != null) {
            this.viewPager?.setCurrentItem(pagerIndex, false)
        }
        this.header?.invalidate()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        val context = this.context ?: return
        // The toolbar index is not used; the target depends only on the current page. Rate pages
        // and page 5 share the price-list config screen.
        val intent = when (this.pagerIndex) {
            4->
            {
                RelayActivity.createIntent(context, RelayTarget.ECONOMIC_CALENDAR_CONFIG)
            }
            3->
            {
                RelayActivity.createIntent(context, RelayTarget.NEWS_SOURCE)
            }
            else ->
            {
                RelayActivity.createIntent(context, RelayTarget.PRICE_LIST_CONFIG)
            }
        }
        this.startActivityForResult(intent, 0)
    }

    override fun leftBarButtons(): List<BarButtonDefinition>? {
        // Wraps the single definition in a list, or returns null when that side has no button.
        return thisLeftBarButton?.let { listOf(it) }
    }
    override fun rightBarButtons(): List<BarButtonDefinition>? {
        return thisRightBarButton?.let { listOf(it) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OpenEvent) {
        // ev.done() is called only when openView recognised the name and switched pages.
        if (this.openView(ev.viewName)) {
            ev.done()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(ev: LoginEvent) {
        // Login state changes page 5's right button and login cover, so the current page is
        // reapplied.
        this.refreshDisplay()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(ev: LogoutEvent) {
        this.refreshDisplay()
    }

    // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page fragment in the resumed
    // state. All six page fragments are built at construction, in the same order as the segment
    // items.
    private class PagerAdapter(private val fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * names and fragments are parallel lists indexed by page position.
         */
        private val names = ArrayList<String>()
        private val fragments = ArrayList<NGFragment>()
        var onPageChangedListener: OnPageChangedListener? = null

        interface OnPageChangedListener {
            fun onPageChanged(adapter: PagerAdapter, position: Int)
        }

        init {
            fun setupFragment(builder: () -> NGFragment) {
                val fragment = builder()
                this.names.add(fragment.name)
                this.fragments.add(fragment)
            }
            setupFragment { PriceDetailFragment().apply { name = NGFXViews.priceDetail } }
            setupFragment { PriceSimpleFragment().apply { name = NGFXViews.priceSimple } }
            setupFragment { PriceSwapFragment().apply { name = NGFXViews.priceSwap } }
            setupFragment { NewsListFragment().apply { name = NGFXViews.newsList } }
            setupFragment { EconomicCalendarFragment().apply { name = NGFXViews.economicIndicators } }
            setupFragment { BuySellRatioFragment().apply { name = NGFXViews.buySellRatio } }
        }

        /**
         * Reports each primary page to the listener after the base class runs. Since ViewPager
         * calls this repeatedly, the listener guards against repeated work.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            this.onPageChangedListener?.onPageChanged(this, position)
        }


        /**
         * Prefers a fragment already registered in the child manager under the page's name tag;
         * otherwise it returns the instance built in init.
         */
        override fun getItem(position: Int): Fragment {
            val name = this.names[position]
            val fragment = this.fragmentManager.findFragmentByTag(name)
            if (fragment != null) {
                return fragment
            }
            return this.fragments[position]
        }

        override fun getCount(): Int {
            // Six pages, matching the six segment items.
            return this.fragments.size
        }
    }
}
