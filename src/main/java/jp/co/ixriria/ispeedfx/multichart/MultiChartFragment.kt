/*
 * Shows mini charts two to a page in a ViewPager. The pager loops by presenting LOOPS copies of
 * the page set and jumping back into the middle copy whenever scrolling stops. Each page is half
 * the pager width, so two pages are visible at once. Chart data requests start in onStart and stop
 * in onStop, and their results pass through chartDataManager to every created item view whose
 * config matches. An edit mode snapshots the model into rollbackModel and lets targets and chart
 * settings be changed per item or for all items. Done saves the edits to the global store; back
 * restores the snapshot.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BackKeyEvent
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.ToolbarRefreshEvent
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.skinColor
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.size
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.mypage.DotIndicator
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// dimension consts

internal const val PAGES = 6

/**
 * Number of copies of the page set the pager presents. Starting in copy LOOPS / 2 leaves room to
 * scroll in both directions.
 */
internal const val LOOPS = 10

// logger
private const val TAG = "MultiChartFragment"

class MultiChartFragment : NGFragment(), APIInvokerListener, MultiChartItemView.Listener {

    /**
     * Loaded from the global store in onCreate and saved back only by changeComplete.
     */
    private val model = MultiChartModel()
    /**
     * Snapshot taken on entering edit mode; the back key restores the model from it.
     */
    private val rollbackModel = MultiChartModel()
    private var chartDataManager = ChartDataManager()
    /**
     * The first item's technical colors, captured on entering edit mode. They seed the "set chart
     * for all" screen.
     */
    private var firstChartColor = mutableMapOf<String, Int>()

    private var viewPager: ViewPager? = null
    private var indicator: DotIndicator? = null

    /**
     * Decides which toolbar buttons are offered and whether item views show their config controls.
     */
    var isEditing = false

    override val layoutID: Int get() = R.layout.fragment_multi_chart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model.loadFromGlobalStore(StoreKeys.MULTICHART_PAGE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        indicator = view.findViewById(R.id.indicator)
        viewPager = view.findViewById(R.id.pager)

        App.d("context=${context != null} savedInstanceState=${savedInstanceState != null}")
        if(savedInstanceState == null) {
            // 復元時以外は少し遅らせてpagerを設定する
            Handler().postDelayed({
                // The fragment may have lost its context by the time the delayed callback runs, so
                // pager setup is skipped in that case.
                if(context != null) {
                    setupPager()
                }
                selectTitleSegment(0)
            }, 100)
        } else {
            setupPager()
        }
    }

    private fun setupPager(){
        val context = this.context ?: return
        val viewPager = this.viewPager?: return

        // Keeps one page on each side of the current one alive.
        viewPager.offscreenPageLimit = 1

        viewPager.adapter = ThisPagerAdapter(context, model)
        viewPager.overScrollMode = ViewPager.OVER_SCROLL_NEVER

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageSelected(position: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
                if(state == ViewPager.SCROLL_STATE_IDLE){
                    // Snaps back to the same page in the middle copy without animation. For
                    // example, with PAGES 6 and LOOPS 10, stopping on item 37 jumps to 30 + 37 % 6
                    // = 31.
                    val lastPage = LOOPS / 2 * PAGES + viewPager.currentItem % PAGES
                    App.d("Selected ${viewPager.currentItem}->${lastPage}")
                    viewPager.setCurrentItem(lastPage, false)
                    track(lastPage)
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }
        })

        // A page remembered in App.multiChartPagePosition opens at that page in the middle copy
        // and is cleared once used. startAPI also reads this value, so an onStart that runs before
        // this delayed setup requests that page's charts.
        val offset = App.multiChartPagePosition ?: 0
        App.d("offset=$offset")
        viewPager.setCurrentItem(LOOPS / 2 * PAGES + offset, false)
        // destroyItem keeps the cached pages attached, so moving them to the middle loop's items
        // adds no view and lays nothing out: lay them out at their new items once it has settled.
        viewPager.post { viewPager.requestLayout() }
        track(LOOPS / 2 * PAGES + offset)

        App.multiChartPagePosition = null
        App.multiChartPagePositionTemp = null

        // One dot per page, with two items per page.
        indicator?.numberOfDots = model.items.size / 2

        // Positions the indicator once, two indicator heights above the pager's bottom, then
        // removes the listener. For example, a 600 px pager and a 20 px indicator give y = 560.
        viewPager.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                val indicator = indicator ?: return
                indicator.size?.height?.let { height ->
                    val y = viewPager.height - height * 2
                    App.d("y=${y}")
                    indicator.setPosition(y = y)
                }

                viewPager.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        viewPager?.setBackgroundColor("MiniChartBackgroundColor".skinColor)

        // Only views already created by the adapter are updated.
        getItems().forEach { it.updateSkin() }
    }

    override fun onStart() {
        super.onStart()
        // Chart requests run only while the fragment is started.
        startAPI()
    }

    override fun onStop() {
        super.onStop()
        stopAPI()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: BackKeyEvent) {
        if(isEditing) {
            isEditing = false
            // Copies the snapshot into the live model through its JSON form, then rebinds every
            // cached view to the restored items.
            model.assignFromJSONString(rollbackModel.toJSONString())

            refreshForEditMode()

            val adapter = viewPager?.adapter as? ThisPagerAdapter
            adapter?.views?.forEach {
                val view = it.value
                val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
                val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)

                lower?.config = model.items[lower.itemIndex]
                upper?.config = model.items[upper.itemIndex]
            }
        }else{
            // Outside edit mode, the back key switches to the market tab instead.
            App.selectTab(NGFXViews.market)
        }
    }

    private fun refreshForEditMode() {
        val adapter = viewPager?.adapter as? ThisPagerAdapter
        adapter?.views?.forEach {
            val view = it.value
            val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
            val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)

            upper?.toggleConfig(isEditing)
            lower?.toggleConfig(isEditing)
        }

        // Lets the toolbar rebuild its buttons, which depend on isEditing.
        EventBus.getDefault().post(ToolbarRefreshEvent())
    }

    /**
     * Invoke IDs of the running chart requests; results carrying any other ID are ignored.
     */
    private var chartInvokeIDs: MutableList<Int> = mutableListOf()
    private fun startAPI() {
        stopAPI()

        // The page is the remembered position when one is set, otherwise the current item modulo
        // PAGES. With two items per page, its first item index is page * 2, so page 3 starts at
        // item 6.
        val page = App.multiChartPagePosition
                ?: ((viewPager?.currentItem ?: 0) % PAGES)
        val offset = page * 2

        // A null from createAPI shows a system error and starts no request.
        val gets = model.createAPI(startIndex = offset) ?: run{
            showSystemError()
            return
        }

        chartDataManager.clear()
        chartDataManager.useMultipleReceive = true

        gets.forEach{
            val id = invokeAPI(it)
            chartInvokeIDs.add(id)
        }
    }

    private fun stopAPI() {
        // Called before every start, so a restart never leaves earlier requests running.
        chartInvokeIDs.forEach {
            stopAPI(it)
        }
        chartInvokeIDs.clear()
        chartDataManager.clear()
    }

    override fun onReceiveResult(api: API, result: APIResult) {
        if(chartInvokeIDs.contains(api.invokeID).not()) return

        updatedTime = result.time

        // Adds the result to the data manager, then refresh hands the updated data to the matching
        // views.
        chartDataManager.appendResult(result)
        refresh()
    }

    private fun refresh(){
        // Each updated data set goes to every created view whose config targets it. The !! relies
        // on instantiateItem having given each created view a config.
        chartDataManager.updatedDataList.forEach{ ohlcData ->
            getItems().forEach { item ->
                item.config!!.let { config ->
                    if (config.isTarget(ohlcData)) {
                        item.setOHLCData(ohlcData)
                    }
                }
            }
        }
    }

    /**
     * Adapter whose positions repeat the page set LOOPS times. position % (items.size / 2) selects
     * the page.
     */
    private inner class ThisPagerAdapter(private var context: Context, private var model: MultiChartModel) : PagerAdapter() {

        /**
         * One view per page index, shared by every loop copy of that page and never removed.
         */
        var views: MutableMap<Int, View> = mutableMapOf()

        /**
         * Two items per page. For example, 12 items give 6 pages and 60 positions.
         */
        override fun getCount() = model.items.size / 2 * LOOPS
        override fun isViewFromObject(view: View, obj: Any) = view == obj
        override fun getPageWidth(position: Int): Float {
            // Each page takes half the pager width, so two pages show side by side.
            return 1f/2f
        }
        var currentPosition = 0

        private val inflator = LayoutInflater.from(context)

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // Marks the dots of this page and the next one, wrapping from the last page to 0, to
            // match the two visible pages.
            val cur = position % (model.items.size / 2)
            val cur2 = (position + 1) % (model.items.size / 2)
            indicator?.selectDots = arrayOf(cur, cur2)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // With 12 items, position 31 is page 1, which holds items 2 and 3.
            val page = position % (model.items.size / 2)
            App.d( "instantiateItem $page n=${views.size}")

            // A cached page is detached from its current parent and added to the container again,
            // so each page is inflated only once.
            views[page]?.let {
                (it.parent as? ViewGroup)?.removeView(it)
                container.addView(it)
                return it
            }

            val root = inflator?.inflate(R.layout.multichart_page, null)

            val upperConfig = model.items[page * 2]
            val lowerConfig = model.items[page * 2 + 1]

            val upper = root?.findViewById<MultiChartItemView>(R.id.multichart_upper)
            val lower = root?.findViewById<MultiChartItemView>(R.id.multichart_lower)

            upper?.also { view ->
                view.listener = this@MultiChartFragment
                view.config = upperConfig
                view.itemIndex = page * 2
                view.updateSkin()

                // While offline, the views show dummy data instead of fetched data.
                if (API.isOffline) {
                    view.setDummyData()
                }
            }

            lower?.also { view ->
                view.listener = this@MultiChartFragment
                view.config = lowerConfig
                view.itemIndex = page * 2 + 1
                view.updateSkin()

                if (API.isOffline) {
                    view.setDummyData()
                }
            }

            views[page] = root!!

            // getItems, onRelayResult and others read this pair of upper and lower views back from
            // the tag.
            root.tag = (upper to lower)
            container.addView(root)
            return root
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            App.d("destroyItem $position")
        }
    }

    // MultiChartItemView.Listener
    override fun onTapTarget(sender: MultiChartItemView) {
        val bundle = Bundle()
        val fragment = TargetSelectorFragment()
        // The item's current target preselects the dialog. The dialog tag is the item index, so
        // onDialogResult can find the item.
        val target = with(sender.config!!){ TargetSelectorFragment.Target(currencyPairCode, bidAsk, period) }
        val config = TargetSelectorFragment.Config().also{
            it.includeTickPeriod = true
        }
        bundle.putParcelable(ArgumentKeys.TARGET, target)
        bundle.putParcelable(ArgumentKeys.CONFIG, config)
        fragment.arguments = bundle
        showDialogFragment(fragment, sender.itemIndex.toString())
    }

    override fun onTapChartConfig(sender: MultiChartItemView) {
        val context = this.context ?: return
        val bundle = Bundle()
        val data = model.items[sender.itemIndex].let{
            ChartItemConfigFragment.Config.fromMiniChartConfig(it)
        }
        bundle.putString(ArgumentKeys.DATA, data.toJSONString())
        // The relay tag is the item index, read back by onRelayResult.
        startActivityForResult(RelayActivity.createIntent(context, RelayTarget.CHART_ITEM_CONFIG, bundle, sender.itemIndex.toString()), 0)
    }

    override fun onTapChart(sender: MultiChartItemView) {
        App.multiChartListPositionTemp = null
        // Remembers the current page so it can be reopened. Without a pager this is PAGES % PAGES,
        // which is 0.
        App.multiChartPagePositionTemp = (viewPager?.currentItem ?: PAGES) % PAGES

        // Shares the loaded chart data with the single chart screen before opening it.
        ViewModelProviders.of(requireActivity()).get(SingleChartModel::class.java).chartData.replaceData(chartDataManager)
        Commander.runCommand("open ${NGFXViews.singleChart} ${sender.config!!.currencyPairCode} ${sender.config!!.period.toString()} ${sender.config!!.bidAsk}")
    }

    override fun onSelectCommand(sender: MultiChartItemView, index: Int) {
        // Index 3, the chart, is the only command allowed without login. Any other index opens the
        // login screen and closes the command menu.
        if(App.isLogin().not() && index != 3) {
            Commander.runCommand("open ${NGFXViews.login}")
            sender.dismissCommand(animated = true)

            return
        }

        val target = sender.config!!.currencyPairCode

        // Indexes follow the order of onRequestCommand: new order, position or settlement order,
        // ASSpeed, chart.
        when(index) {
            0 -> {
                Commander.runCommand("open ${NGFXViews.newOrder} ${target}")
            }
            1 -> {
                openSettlementOrder(target)
            }
            2 -> {
                ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java).chartData.replaceData(chartDataManager)
                Commander.runCommand("open ${NGFXViews.asSpeed} ${sender.config!!.currencyPairCode} ${sender.config!!.period.toString()} ${sender.config!!.bidAsk}")
            }
            3 -> {
                onTapChart(sender)
            }
            else -> {}
        }
    }

    override fun onRequestCommand(sender: MultiChartItemView): List<String> {
        return listOf(
            "NewOrderMultiline".localized,
            "PositionOrSettlementOrderMultiline".localized,
            "ASSpeed".localized,
            "ChartMultiline".localized
        )
    }

    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        App.d( "onRelayResult ${target},tag ${tag}")
        val data = result?.getString(ArgumentKeys.DATA) ?: return
        val chartConfig = ChartItemConfigFragment.Config.fromJSONString(data) ?: return
        // When set, the technical colors from the result are applied to every item in the "all"
        // case.
        val sameColor = result.getBoolean("COLOR_CHANGE")

        when(tag) {
            "all" -> {
                model.items.forEach { config ->
                    if(chartConfig.barType.isNotEmpty()) {
                        config.barType = chartConfig.barType
                    }
                    if(chartConfig.technicalType.isNotEmpty()){
                        config.technicalType = chartConfig.technicalType
                        config.technicalParameter = chartConfig.technicalParameter
                        if(sameColor) {
                            config.technicalColor = chartConfig.technicalColor
                        }
                    }
                }

                (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach{
                    // A cached page whose tag is not a pair ends the whole handler, because this
                    // return leaves onRelayResult.
                    val (upper, lower) = it.value.tag as? Pair<MultiChartItemView, MultiChartItemView>?: return
                    upper.config = model.items[upper.itemIndex]
                    upper.updateConfigButtons()
                    lower.config = model.items[lower.itemIndex]
                    lower.updateConfigButtons()
                }
            }
            // Without a tag there is nothing to apply.
            null -> {}
            else -> {
                val index = tag.toIntOrNull() ?: return
                // Copies the result into that one item, then rebinds whichever cached view shows
                // it.
                model.items[index].assignChartConfig(chartConfig)

                (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach {
                    val (upper, lower) = it.value.tag as? Pair<MultiChartItemView, MultiChartItemView>?: return
                    if(upper.itemIndex == index){
                        upper.config = model.items[index]
                        upper.updateConfigButtons()
                    }else if(lower.itemIndex == index){
                        lower.config = model.items[index]
                        lower.updateConfigButtons()
                    }
                }
            }
        }
    }

    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)

        App.d( "onDialogResult ${tag}")
        result ?: return
        // The result must carry a target or this throws.
        val target = result.getParcelable<TargetSelectorFragment.Target>(ArgumentKeys.TARGET)!!

        when(tag){
            "all" -> {
                allTogetherSettings(target)
            }
            "allPeriod"->{
                allTogetherSettings((target))
                changeComplete()
            }
            else -> {
                val index = tag.toInt()
                // Non-numeric tags throw at toInt; out-of-range indexes are ignored.
                val item = model.items.getOrNull(index) ?: return

                // Null target fields keep the item's current values.
                target.currencyPairCode?.let { item.currencyPairCode = it }
                target.bidAsk?.let { item.bidAsk = it }
                target.period?.let { item.period = it }

                (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach {
                    val view = it.value
                    val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
                    val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)
                    if(upper.itemIndex == index){
                        upper?.config?.setTarget(target)
                        upper?.updateConfigButtons()
                    }
                    else if(lower.itemIndex == index){
                        lower?.config?.setTarget(target)
                        lower?.updateConfigButtons()
                    }
                }
            }
        }
    }

    override fun leftBarButtons(): List<BarButtonDefinition> {
        return if(isEditing.not()){
            listOf(
                BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
            )
        }
        else {
            listOf(
                BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "Reset".localized),
                BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "SetTargetAll".localized),
                BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "SetChartAll".localized)
            )
        }
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return if(isEditing.not()) {
            listOf(
                BarButtonDefinition(NGToolbar.BarButtonType.TEXT, "SetPeriodAll".localized)
            )
        }
        else {
            listOf(
                BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, "Done".localized)
            )
        }
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if(isEditing) {
            isEditing = false

            changeComplete()
            return
        }

        onTapAllPeriodButton()
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        val context = this.context ?: return
        // Outside edit mode, the left button only enters edit mode, whatever its index.
        if(isEditing.not()){
            isEditing = true
            // Snapshots the model so the back key can undo the edits.
            rollbackModel.assignFromJSONString(model.toJSONString())

            refreshForEditMode()

            firstChartColor = model.items[0].technicalColor.toMutableMap()
            return
        }

        when(index) {
            0 -> {
                showOkCancelMessage("ConfirmReset".localized) { ok ->
                    if(ok){
                        // After the reset, every cached view takes its default item but keeps the
                        // technical colors it showed. Each view must already have a config or the
                        // !! throws.
                        model.restoreDefault()
                        (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach{
                            val view = it.value
                            val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
                            val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)
                            arrayOf(lower, upper).forEach { mcv ->
                                val config = this.model.items[mcv.itemIndex]
                                val target = with(config) { TargetSelectorFragment.Target(currencyPairCode, bidAsk, period) }
                                val technicalColor = mcv.config?.technicalColor

                                mcv.config = config
                                mcv.config?.technicalColor = technicalColor!!
                                mcv.updateConfigButtons()
                            }
                        }
                    }
                }
            }
            1 -> {
                val bundle = Bundle()
                val fragment = TargetSelectorFragment()
                val config = TargetSelectorFragment.Config().also {
                        it.isAllSetting = true
                        it.includeTickPeriod = true
                    }
                bundle.putParcelable(ArgumentKeys.CONFIG, config)
                fragment.arguments = bundle
                // The chosen target is handled by onDialogResult with tag "all".
                showDialogFragment(fragment, "all")
            }
            2 -> {
                val bundle = Bundle()
                val config = ChartItemConfigFragment.Config().also {
                        it.technicalColor.putAll(firstChartColor)
                        it.firstColorSetting.putAll(firstChartColor)
                        it.isAllSetting = true
                        it.isMiniChart = true
                    }
                bundle.putString(ArgumentKeys.DATA, config.toJSONString())
                // The edited settings arrive in onRelayResult with tag "all".
                startActivityForResult(RelayActivity.createIntent(context, RelayTarget.CHART_ITEM_CONFIG, bundle, "all"), 0)
            }
        }
    }

    private fun onTapAllPeriodButton() {
        val bundle = Bundle()
        val fragment = TargetSelectorFragment()
        // Only the period can be chosen; the result arrives with tag "allPeriod".
        val config = TargetSelectorFragment.Config().also {
            it.isAllSetting = true
            it.bidAskVisible = false
            it.currencyPairVisible = false
            it.periodVisible = true
            it.includeTickPeriod = true
        }
        bundle.putParcelable(ArgumentKeys.CONFIG, config)
        fragment.arguments = bundle
        showDialogFragment(fragment, "allPeriod")
    }

    private fun allTogetherSettings(target: TargetSelectorFragment.Target) {
        // Null fields in the target leave that value unchanged on every item.
        model.items.forEach {
            target.currencyPairCode?.let { currencyPairCode -> it.currencyPairCode = currencyPairCode }
            target.bidAsk?.let { bidAsk -> it.bidAsk = bidAsk }
            target.period?.let { period -> it.period = period }
        }
        (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach{
            val view = it.value
            val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
            val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)
            // Each cached view's config takes its item's resulting target, and the view's buttons
            // are updated.
            arrayOf(lower, upper).forEach { mcv ->
                val target = with(model.items[mcv.itemIndex]) { TargetSelectorFragment.Target(currencyPairCode, bidAsk, period) }
                mcv?.config?.setTarget(target)
                mcv?.updateConfigButtons()
            }
        }
    }

    private fun changeComplete() {
        // Persists the edited model; this is the only place the model is saved.
        model.saveToGlobalStore(StoreKeys.MULTICHART_PAGE)

        refreshForEditMode()
        (viewPager?.adapter as? ThisPagerAdapter)?.views?.forEach{
            val view = it.value
            val upper = view.findViewById<MultiChartItemView>(R.id.multichart_upper)
            val lower = view.findViewById<MultiChartItemView>(R.id.multichart_lower)
            arrayOf(lower, upper).forEach { mcv ->
                mcv?.config = model.items[mcv.itemIndex]
                // Clears each chart's data with full recalculation before the new requests start.
                mcv?.miniChartView?.let { it.setData(listOf(), allRecalculate = true) }
            }
        }

        // Restarts the requests so they use the edited targets of the current page.
        stopAPI()
        startAPI()

        if(viewPager != null) {
            val lastPage = LOOPS / 2 * PAGES + viewPager!!.currentItem % PAGES
            track(lastPage)
        }
    }

    internal fun track(pos: Int){
        // Covers the two visible pages. For example, with 6 pages, pos 35 covers pages 5 and 0.
        val page = pos % (model.items.size / 2)
        val page2 = (pos + 1) % (model.items.size / 2)

        var chart = ""
        var period = ""
        var technical = ""

        listOf(page, page2).forEach {
            val upperConfig = model.items[it * 2]
            val lowerConfig = model.items[it * 2 + 1]

            // Slashes in the English pair name become hyphens; for example, "A/B" becomes "A-B".
            val left = symbol(upperConfig.currencyPairCode)?.nameEn?.replace("/", "-")
            val right = symbol(lowerConfig.currencyPairCode)?.nameEn?.replace("/", "-")

            // Each page appends its upper and lower values, giving "upper0:lower0:upper1:lower1"
            // for the two pages. The period and technical strings are built the same way.
            chart = if(chart.isEmpty()){
                "$left:$right"
            }else{
                "$chart:$left:$right"
            }

            val leftPeriod = "${upperConfig.period.siteCatalyst}(${upperConfig.bidAsk.siteCatalyst})"
            val rightPeriod = "${lowerConfig.period.siteCatalyst}(${lowerConfig.bidAsk.siteCatalyst})"
            val leftTec = "${upperConfig.barType},${getTechnicalNameForSiteCatalyst(upperConfig.technicalType)},none"
            val rightTec = "${lowerConfig.barType},${getTechnicalNameForSiteCatalyst(lowerConfig.technicalType)},none"

            if(period.isEmpty()){
                period = "$leftPeriod:$rightPeriod"
                technical = "$leftTec:$rightTec"
            }
            else{
                period = "$period:$leftPeriod:$rightPeriod"
                technical = "$technical:$leftTec:$rightTec"
            }
        }

        // The chart string and the period string are each sent under two keys.
        SiteCatalyst.shared.track("chart", "chart", mapOf("c14" to chart, "v14" to chart, "c15" to period, "v15" to period, "r1" to technical))
    }

    private fun getTechnicalNameForSiteCatalyst(name: String): String {
        // Any technical type not listed maps to "none".
        return when(name) {
            ChartKeys.SMA -> "sma"
            ChartKeys.EMA -> "ema"
            ChartKeys.ICHIMOKU -> "ichi"
            ChartKeys.PEAK_BOTTOM -> "peak"
            ChartKeys.BOLLINGER -> "boli"
            ChartKeys.PARABOLIC -> "para"
            ChartKeys.MACD -> "macd"
            ChartKeys.RSI -> "rsi"
            ChartKeys.STOCHASTICS -> "sto"
            ChartKeys.SLOW_STOCHASTICS -> "slsto"
            ChartKeys.DMI -> "dmi"
            ChartKeys.RCI -> "rci"
            ChartKeys.BID_ASK_TICK -> "bidask"
            else -> "none"
        }
    }

    fun getItems(): List<MultiChartItemView> {
        val adapter = (viewPager?.adapter as? ThisPagerAdapter)


        val items = mutableListOf<MultiChartItemView>()
        adapter?.views?.forEach{
            // Pages whose tag is not the pair set in instantiateItem are skipped. For each cached
            // page, the upper view is added before the lower one, in map order.
            val (upper, lower) = it.value.tag as? Pair<MultiChartItemView, MultiChartItemView>?: return@forEach
            upper?.let { items.add(upper) }
            lower?.let { items.add(lower) }
        }

        return items
    }
}
