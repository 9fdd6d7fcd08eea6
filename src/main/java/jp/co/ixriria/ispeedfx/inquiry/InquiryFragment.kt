/*
 * Hosts four inquiry pages (position summary, position inquiry, order inquiry and contract
 * inquiry) in a looping pager kept in step with a segmented header. pagerIndex names the active
 * page: setPagerIndex records it and rebuilds the toolbar buttons from that page's filter in its
 * ViewModel, and both tap handlers branch on it. Filters come from view-open requests, the filter
 * screen's relay result and the valid-order toggle. Each is stored in its ViewModel and posted as
 * FilterChangedEvent over EventBus for the child pages. Page changes are tracked and saved to
 * ViewState.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.core.LoopingViewPager
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.model.ContractInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.ContractInquiryModel
import jp.co.ixriria.ispeedfx.inquiry.model.FilterChangedEvent
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryModel
import jp.co.ixriria.ispeedfx.inquiry.model.PositionInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.PositionInquiryModel
import jp.co.ixriria.ispeedfx.inquiry.model.PositionSummaryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.PositionSummaryModel
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.OrderInquiryMode
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "InquiryFragment"

class InquiryFragment : NGFragment(), SegmentedControl.Listener {

    /** --------------------------------------
     * Properties
     * --------------------------------------
     */
    private var pagerIndex:Int = 0
    var viewPager: LoopingViewPager? = null
    var header: LinearLayout? = null
    var segmented: SegmentedControl? = null

    /**
     * Toolbar button definitions returned by leftBarButtons and rightBarButtons. Every handler
     * reassigns them and then calls refreshToolBar. Together with pagerIndex, which only
     * setPagerIndex writes, they make up the page's toolbar state.
     */
    private var thisLeftBarAlertButton: BarButtonDefinition? = null
    private var thisLeftBarSelectCloseButton: BarButtonDefinition? = null
    private var thisLeftBarValidOrderSwitchButton:BarButtonDefinition? = null
    private var thisRightBarButton: BarButtonDefinition? = null

    /** --------------------------------------
     * Lifecycle
     * --------------------------------------
     */


    override fun onStart() {
        super.onStart()
        // Each start reopens whatever App.Companion.popViewName returns. An empty name makes
        // openView show the page saved in ViewState.inquiry without touching any filter.
        openView(App.Companion.popViewName())
    }

    /**
     * Maps a view name to a page index, applies any parameters, moves the UI to that page and
     * returns true. An unrecognized name returns false before anything is changed. Example:
     * NGFXViews.correctCancelOrder with an EDITABLE mode parameter selects page 2, stores a new
     * OrderInquiryFilter with isOnlyEditable = true and broadcasts it.
     */
    private fun openView(viewName: String): Boolean {
        val showViewName: String = if (viewName.isNotEmpty()) {
            viewName
        } else {
            ViewState.inquiry
        }
        var parameter = App.Companion.viewParameter

        // Parameters are an optional array; any other type, or a missing slot, leaves these null.
        // Slot 0 is read both as the currency number and as the mode, so at most one of the two
        // can be non-null.
        val parameters     = parameter as? Array<Any?>
        val currencyNumber = parameters?.getOrNull(0) as? Int                    // 通貨
        val direction      = parameters?.getOrNull(1) as? BuySellCode     // 売買
        val mode           = parameters?.getOrNull(0) as? OrderInquiryMode // 照会モード

        // Two names lead to page 1 (positionInquiry, settlementOrder) and two lead to page 2
        // (orderInquiry, correctCancelOrder).
        var index: Int?
        when (showViewName) {
            NGFXViews.positionSummary -> {
                index = 0
            }

            NGFXViews.positionInquiry,
            NGFXViews.settlementOrder -> {
                index = 1
            }

            NGFXViews.orderInquiry,
            NGFXViews.correctCancelOrder -> {
                index = 2
            }

            NGFXViews.contractInquiry -> {
                index = 3
            }

            else -> {
                return false
            }
        }
        // Any target other than the summary page posts PositionSummaryFragment.ClearFilterEvent.
        if(index != 0){
            EventBus.getDefault().post(PositionSummaryFragment.ClearFilterEvent())
        }
        if (viewName.isNotEmpty()) {
            // An explicit request builds a new filter of the page's type rather than editing the
            // stored one, so earlier criteria are not carried over.
            val filter:InquiryFilter = when (index) {
                0 -> PositionSummaryFilter()
                1 -> PositionInquiryFilter()
                2 -> OrderInquiryFilter()
                3 -> ContractInquiryFilter()
                else -> throw IllegalArgumentException()
            }
            // Without a mode, the currency and direction parameters are copied in, whether or not
            // they are null. EDITABLE sets only the editable-only flag, and any other mode leaves
            // the defaults.
            if(mode == null){
                // パラメータ指定がある場合
                filter.currencyPairCode = currencyNumber
                filter.buySell = direction
            }else{
                // 注文訂正取消のパラメータ対応
                when(mode){
                    OrderInquiryMode.EDITABLE -> {
                        // 訂正取消可能な注文のみを取得
                        filter.isOnlyEditable = true
                    }
                    else -> {
                        // ALLは指定条件は無い
                    }
                }
            }

            val model = ViewModelProviders.of(this)

            // 画面に使うモデルに設定する
            when (index) {
                0 -> { model.get(PositionSummaryModel::class.java).filter = filter as PositionSummaryFilter}
                1 -> {
                    // The position model is replaced only when a currency was given, while the
                    // event below carries the new filter either way.
                    if (currencyNumber != null) {
                        model.get(PositionInquiryModel::class.java).filter = filter as PositionInquiryFilter
                    }
                }
                2 -> { model.get(OrderInquiryModel::class.java).filter = filter as OrderInquiryFilter }
                3 -> { model.get(ContractInquiryModel::class.java).filter = filter as ContractInquiryFilter }
            }

            // 子画面への通知
            EventBus.getDefault().post(FilterChangedEvent(filter))
        }


        // segmented is bound in onViewCreated, so until then only tracking and the ViewState save
        // below happen. Otherwise the header, pagerIndex with its toolbar and, through
        // onChangeSegmented, the pager are all moved to the page.
        if (segmented != null) {
            segmented!!.selectedIndex = index
            setPagerIndex(index)
            onChangeSegmented(segmented!!)
        }
        // Also saves the resolved view name, so the next empty request reopens this page.
        pageShowed(index)
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        alertPositionIndex = 1
        viewPager = view.findViewById(R.id.pager)
        header = view.findViewById(R.id.header)
        segmented = view.findViewById(R.id.segmented)
        segmented?.enabledColor = ContextCompat.getColor(requireContext(), R.color.navigationBarTintColor)
        // Segment order must equal the pager's page order (0 summary, 1 position, 2 order, 3
        // contract), because indexes pass between them unchanged.
        segmented?.items = listOf(
                getLocalized("InquiryPositionSummary"),
                getLocalized("InquiryPosition"),
                getLocalized("InquiryOrder"),
                getLocalized("InquiryContract"))
        segmented?.listener = this
        segmented?.selectedIndex = 0
        // Builds the page 0 toolbar before the adapter exists; onStart later moves to the
        // requested or saved page.
        setPagerIndex(0)
        setupPager()

        // Only a fresh creation resets the summary filter; after recreation the ViewModel's filter
        // is kept.
        if (savedInstanceState == null) {
            val model = ViewModelProviders.of(this)
            model.get(PositionSummaryModel::class.java).filter.reset()
        }
    }

    /**
     * The adapter reports every primary-item call. This listener turns a real page change into the
     * same updates openView makes (segment selection, toolbar, tracking), plus a refresh of the
     * summary or position page. Without a pager nothing is set up.
     */
    private fun setupPager() {
        val pager = viewPager ?: return

        val adapter = PagerAdapter(childFragmentManager)
        adapter.onPageChangedListener = object : PagerAdapter.OnPageChangedListener {
            override fun onPageChanged(adapter: PagerAdapter, page: Int) {
                val segs = segmented ?: return
                val items = segs.items ?: return
                // Wraps the reported page into 0 to size-1. With 4 segments, page -1 gives
                // (-1+4)%4 = 3 and page 4 gives (4+4)%4 = 0.
                val index: Int = (page + items.size) % items.size

                // Repeated reports of the current page skip tracking and refresh. This includes a
                // report that follows openView after it has already called setPagerIndex for that
                // page.
                if (index != pagerIndex) {
                    segs.selectedIndex = index
                    this@InquiryFragment.setPagerIndex(index)
                    pageShowed(index)

                    // Only the summary and position pages are refreshed here; the adapter has just
                    // set primaryFragment to the new page.
                    val fragment = adapter.primaryFragment
                    if (fragment is PositionSummaryFragment) {
                        fragment.refresh()
                    } else if (fragment is PositionInquiryFragment) {
                        fragment.refreshPL()
                    }
                }
            }
        }
        pager.adapter = adapter
    }

    /** --------------------------------------
     * User Interface
     * --------------------------------------
     */

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        segmented?.setBackgroundColor(Skin.toolbarBG)
        header?.setBackgroundColor(Skin.sectionBG)
    }


    /**
     * Jumps without animation; pagerIndex and the toolbar follow once the adapter reports the new
     * primary page. A null selection does nothing.
     */
    override fun onChangeSegmented(segmented: SegmentedControl) {
        segmented.selectedIndex?.let {
            viewPager?.setCurrentItem(it, false)
        }
    }

    /**
     * Tracks the page under its own key and stores its view name in ViewState, so an empty
     * openView request returns to it. Without a context nothing happens. A page outside 0 to 3
     * tracks nothing and then throws.
     */
    fun pageShowed(page: Int) {
        val ctx = context ?: return
        when (page) {
            0 -> SiteCatalyst.shared.track("inquiry:position", "inquiry")
            1 -> SiteCatalyst.shared.track("inquiry:position:list", "inquiry")
            2 -> SiteCatalyst.shared.track("inquiry:order", "inquiry")
            3 -> SiteCatalyst.shared.track("inquiry:execution", "inquiry")
        }

        val viewName = when (page) {
            0 -> NGFXViews.positionSummary
            1 -> NGFXViews.positionInquiry
            2 -> NGFXViews.orderInquiry
            3 -> NGFXViews.contractInquiry
            else -> throw IllegalArgumentException()
        }
        ViewState.inquiry = viewName

        ViewState.save(ctx)
    }

    /**
     * Tap indexes follow leftBarButtons: 0 is the select/cancel text, 1 the alert image and 2 the
     * valid-order switch. Pages 0 and 1 handle 0 and 1, page 2 handles only the switch, and page 3
     * handles nothing. Without a context, taps are ignored.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        val ctx = this.context ?: return
        when (pagerIndex) {
            0 -> {
                when (index) {
                    0 -> {
                        // The label doubles as mode state: "SelectSettlement" means normal mode,
                        // so the tap enters selection mode, hides the alert and right buttons and
                        // sets the label to Cancel. A label matching neither still refreshes and
                        // posts the header event.
                        if(thisLeftBarSelectCloseButton?.content == getLocalized("SelectSettlement")){
                            thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE,R.drawable.btn_alert)
                            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Cancel"))
                            thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                        }
                        else if(thisLeftBarSelectCloseButton?.content == getLocalized("Cancel")){
                            thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE,R.drawable.btn_alert)
                            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SelectSettlement"))
                            thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("AllSettlement"))
                            // Back in normal mode, the shared alert badge is restored from
                            // plAlertBadgeNumber.
                            App.commonAlertBadgeNumber = App.plAlertBadgeNumber
                        }
                        refreshToolBar()
                        EventBus.getDefault().post(SelectSettlementButtonToHeaderEvent())
                    }
                    1 -> {
                        // Button 1 runs the open command for the plAlertStatus view.
                        Commander.runCommand("open ${NGFXViews.plAlertStatus}", ctx)
                    }
                }
            }
            1 -> {
                when (index) {
                    0 -> {
                        if(thisLeftBarSelectCloseButton?.content == getLocalized("SelectSettlement")){
                            thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE,R.drawable.btn_alert)
                            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Cancel"))
                            thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)

                        }
                        else if(thisLeftBarSelectCloseButton?.content == getLocalized("Cancel")){
                            thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE,R.drawable.btn_alert)
                            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SelectSettlement"))
                            val model = ViewModelProviders.of(this)
                            // Page 1's right button comes back as "Filtering" when the position
                            // filter isFiltered, otherwise as "Filter".
                            val filter = model.get(PositionInquiryModel::class.java).filter
                            if(filter.isFiltered){
                                thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                            }else{
                                thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                            }
                            App.commonAlertBadgeNumber = App.plAlertBadgeNumber

                        }
                        refreshToolBar()
                        EventBus.getDefault().post(SelectSettlementButtonToHeaderEvent())
                    }
                    1 -> {
                        Commander.runCommand("open ${NGFXViews.plAlertStatus}", ctx)
                    }
                }
            }
            2 -> {
                when (index) {
                    2 -> {
                        // 有効注文ボタン
                        showProgress()
                        val model = ViewModelProviders.of(this)
                        var filter = model.get(OrderInquiryModel::class.java).filter
                        // Flips the editable-only flag; a null flag counts as off, so it becomes
                        // true. The same filter object is written back, broadcast to the child
                        // pages with FilterChangedEvent, and used to rebuild the right button.
                        if(filter.isOnlyEditable == true){
                            filter.isOnlyEditable = false
                            setValidOrderSwitchButton(NGToolbar.BarButtonType.CUSTOM_IMAGE, filter.isOnlyEditable!!)
                        }else{
                            filter.isOnlyEditable = true
                            setValidOrderSwitchButton(NGToolbar.BarButtonType.CUSTOM_IMAGE, filter.isOnlyEditable!!)
                        }
                        model.get(OrderInquiryModel::class.java).filter = filter
                        EventBus.getDefault().post(FilterChangedEvent(filter))
                        if(filter.isFiltered){
                            thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                        }else{
                            thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                        }
                        refreshToolBar()
                    }
                }
            }
            3 -> {

            }
        }
    }

    /**
     * On page 0 the right button runs App.checkSettlementList. On pages 1 to 3 it opens the filter
     * screen through RelayActivity with the current page's filter parceled under
     * ArgumentKeys.FILTER and tagged "filter", the tag onRelayResult matches. With no primary
     * fragment or no filter, nothing opens.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        val ctx = this.context ?: return

        when (pagerIndex) {
            0 -> {
                App.checkSettlementList()
            }
            1, 2, 3 -> {
                val adapter = viewPager?.adapter as? PagerAdapter
                val filter = adapter?.primaryFragment?.filter
                if (filter != null) {
                    val bundle = Bundle()
                    bundle.putParcelable(ArgumentKeys.FILTER, filter)
                    startActivityForResult(RelayActivity.createIntent(ctx, RelayTarget.INQUIRY_FILTER, bundle, "filter"), 0)
                }
            }
        }
    }

    /**
     * Handles only results tagged "filter" that carry a filter. The filter's concrete type picks
     * the ViewModel it replaces. A type matching none of the four is still broadcast but stored
     * nowhere.
     */
    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        App.log( "onRelayResult $tag")
        super.onRelayResult(target, result, tag)
        when {
            tag == "filter" -> {
                if (result != null) {
                    val filter: InquiryFilter? = result.getParcelable(ArgumentKeys.FILTER)
                    if (filter != null) {
                        val model = ViewModelProviders.of(this)

                        // 画面に使うモデルに設定する
                        when (filter) {
                            is PositionSummaryFilter ->  // 保有情報
                                model.get(PositionSummaryModel::class.java).filter = filter
                            is PositionInquiryFilter ->  // 建玉照会
                                model.get(PositionInquiryModel::class.java).filter = filter
                            is OrderInquiryFilter ->     // 注文照会
                                model.get(OrderInquiryModel::class.java).filter = filter
                            is ContractInquiryFilter ->  // 約定一覧
                                model.get(ContractInquiryModel::class.java).filter = filter
                        }

                        // Reruns the toolbar setup for the current page so the Filter or Filtering
                        // label reflects the returned criteria.
                        setPagerIndex(pagerIndex)

                        // 子画面への通知
                        EventBus.getDefault().post(FilterChangedEvent(filter))
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Toolbar
     */
    override fun titleType(): TitleType {

        return TitleType.TEXT
    }

    override fun titleText(): String {
        return getLocalized("Inquiry")
    }

    /**
     * Stores the page, rebuilds all toolbar buttons for it from that page's filter, then refreshes
     * the toolbar. Pages 0 and 1 show the alert image and SelectSettlement text and restore the
     * alert badge. Page 2 hides both (GONE) in favor of the valid-order switch, and page 3 sets
     * every left button to NONE. A value outside 0 to 3 only updates pagerIndex.
     */
    private fun setPagerIndex(value: Int){
        pagerIndex = value
        when (value) {
            0 -> {
                thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE,R.drawable.btn_alert)
                thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SelectSettlement"))
                thisLeftBarValidOrderSwitchButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                App.commonAlertBadgeNumber = App.plAlertBadgeNumber
                // Page 0's right button is always AllSettlement. The other pages show "Filtering"
                // in important style when their filter isFiltered and plain "Filter" otherwise.
                thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("AllSettlement"))
                refreshToolBar()
            }
            1 -> {
                val model = ViewModelProviders.of(this)
                val filter: InquiryFilter = model.get(PositionInquiryModel::class.java).filter
                thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE,R.drawable.btn_alert)
                thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SelectSettlement"))
                thisLeftBarValidOrderSwitchButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                App.commonAlertBadgeNumber = App.plAlertBadgeNumber
                if (filter != null && filter.isFiltered) {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                }
                else {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                }
                refreshToolBar()
            }
            2 -> {
                // 有効注文ボタン
                val model = ViewModelProviders.of(this)
                val filter: InquiryFilter = model.get(OrderInquiryModel::class.java).filter
                thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.GONE)
                thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.GONE)
                // The switch image mirrors the stored editable-only flag, which must be non-null
                // here.
                setValidOrderSwitchButton(NGToolbar.BarButtonType.CUSTOM_IMAGE, filter.isOnlyEditable!!)
                if (filter != null && filter.isFiltered) {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                }
                else {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                }
                refreshToolBar()
            }
            3 -> {
                val model = ViewModelProviders.of(this)
                val filter: InquiryFilter = model.get(ContractInquiryModel::class.java).filter
                thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                thisLeftBarValidOrderSwitchButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
                if (filter != null && filter.isFiltered) {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                }
                else {
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                }
                refreshToolBar()
            }
        }
    }

    /** --------------------------------------
     * Event
     * --------------------------------------
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OpenEvent) {
        App.log( "onEvent ${ev.viewName}")
        // The request is marked done only when openView recognized the view name.
        if (openView(ev.viewName)) {
            ev.done()
        }
    }

    /**
     * Acts only on page 1. It keeps the current select/cancel label and passes !open as the third
     * BarButtonDefinition argument, so an opened history row sets it to false and a closed one to
     * true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: HistoryRowOpenInOrderInquiryFragmentHeaderEvent){
        App.log( "InquiryFragment.onEvent ${ev.open}")
        if(pagerIndex != 1){
            return
        }
        var cancelButtonTitle = thisLeftBarSelectCloseButton?.content.toString()
        if(ev.open){
            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, cancelButtonTitle, false)
        }else{
            thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, cancelButtonTitle, true)
        }
        refreshToolBar()
    }

    /** --------------------------------------
     * Method
     * --------------------------------------
     */

    class HistoryRowOpenInOrderInquiryFragmentHeaderEvent (val open:Boolean){
    }

    /**
     * Payload-free event posted after each select/cancel tap on pages 0 and 1.
     */
    class SelectSettlementButtonToHeaderEvent {

    }

    /**
     * Carries the filter built by selectPositionInquiry, typed as
     * NGEventType.SELECT_POSITION_INQUIRY.
     */
    class SelectPositionInquiryEvent (val filter:PositionInquiryFilter) : BaseEvent(eventType = NGEventType.SELECT_POSITION_INQUIRY){

    }

    /**
     * Moves to the position page with animation and a new filter limited to one currency pair and
     * side, then stores it in the position ViewModel and builds the page 1 toolbar. It notifies
     * the children with SelectPositionInquiryEvent instead of FilterChangedEvent. If the adapter
     * reports page 1 after this, the listener finds pagerIndex already set and skips tracking and
     * refresh.
     */
    fun selectPositionInquiry(currencyPairCode:Int, buySellType: BuySellCode){
        viewPager?.setCurrentItem(1,true)
        val filter = PositionInquiryFilter()
        filter.currencyPairCode = currencyPairCode
        filter.buySell = buySellType
        val model = ViewModelProviders.of(this)
        model.get(PositionInquiryModel::class.java).filter = filter
        this.setPagerIndex(1)
        // 子画面への通知
        EventBus.getDefault().post(SelectPositionInquiryEvent(filter))
    }

    /**
     * Returns pages 0 and 1 to normal mode with the same buttons the Cancel tap sets; the
     * valid-order switch and other pages are left alone.
     */
    fun setNomalModeToolBar() {
        if (pagerIndex != 0 && pagerIndex != 1) {
            return
        }
        thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.IMAGE,R.drawable.btn_alert)
        thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("SelectSettlement"))
        App.commonAlertBadgeNumber = App.plAlertBadgeNumber
        var model = ViewModelProviders.of(this)

        when(pagerIndex){
            0 -> thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("AllSettlement"))
            1 -> {
                var filter = model.get(PositionInquiryModel::class.java).filter
                if(filter.isFiltered){
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Filtering"))
                }else{
                    thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Filter"))
                }
            }
        }
        refreshToolBar()
    }

    /**
     * Enters selection mode on pages 0 and 1. With the label now Cancel, the next left tap brings
     * normal mode back.
     */
    fun setSelectSettlementModeToolBar(){
        if (pagerIndex != 0 && pagerIndex != 1) {
            return
        }
        thisLeftBarAlertButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
        thisLeftBarSelectCloseButton = BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Cancel"))
        thisRightBarButton = BarButtonDefinition(NGToolbar.BarButtonType.NONE)
        refreshToolBar()
    }

    /**
     * Only stores the switch definition; both callers refresh the toolbar afterwards. The literal
     * "hk" subject selects the language branch: "zh-CN" and "zh-TW" have their own images, any
     * other language uses the en pair, and isSwitch chooses on or off.
     */
    fun setValidOrderSwitchButton(type: NGToolbar.BarButtonType, isSwitch: Boolean){
        // 有効注文ボタン（市場区分はビルド時に固定）
        when("hk"){
            "hk" -> {
                val lang = App.preferences.language
                when(lang){
                    "zh-CN" -> {
                        if(isSwitch){
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_cn_on)
                        }else{
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_cn_off)
                        }
                    }
                    "zh-TW" -> {
                        if(isSwitch){
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_tw_on)
                        }else{
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_tw_off)
                        }
                    }
                    else -> {
                        if(isSwitch){
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_en_on)
                        }else{
                            thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_en_off)
                        }
                    }
                }
            }
            "rb",
            "rs" -> {
                if(isSwitch){
                    thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_jp_on)
                }else{
                    thisLeftBarValidOrderSwitchButton = BarButtonDefinition(type,R.drawable.validorder_jp_off)
                }
            }
        }
    }

    /** --------------------------------------
     * Common
     * --------------------------------------
     */

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        // Null until setPagerIndex first defines a right button.
        return if (thisRightBarButton != null) listOf(thisRightBarButton!!) else null
    }

    override fun leftBarButtons(): List<BarButtonDefinition>? {

        // The list order fixes the tap indexes used in onTapLeftBarButton.
        return if (thisLeftBarSelectCloseButton != null || thisLeftBarAlertButton != null || thisLeftBarValidOrderSwitchButton != null) listOf(thisLeftBarSelectCloseButton!!, thisLeftBarAlertButton!!,thisLeftBarValidOrderSwitchButton!!) else null
    }

    override fun enableAlertLeftButton(): Boolean {
        return true
    }

    /** --------------------------------------
     * Layout
     * --------------------------------------
     */

    override val layoutID: Int get() {
        return R.layout.fragment_inquiry
    }

    /** --------------------------------------
     * Pager
     * --------------------------------------
     */

    class PagerAdapter : FragmentPagerAdapter {

        /**
         * Page most recently made primary, or null when it is not an InquiryChildFragment;
         * onTapRightBarButton reads its filter.
         */
        var primaryFragment: InquiryChildFragment? = null
        var onPageChangedListener: OnPageChangedListener? = null

        /**
         * With this behavior only the current page reaches the resumed state; the others stop at
         * started.
         */
        constructor(fm: FragmentManager) : super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            super.setPrimaryItem(container, position, obj)
            // ViewPager calls this on layout passes as well as on page changes, so the listener
            // must tolerate repeated positions.
            primaryFragment = obj as? InquiryChildFragment
            onPageChangedListener?.onPageChanged(this, position)
        }

        /**
         * Positions must match the segment order. FragmentPagerAdapter calls this only when no
         * fragment exists yet for a position, and getCount fixes the range at 4.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> PositionSummaryFragment()
                1 -> PositionInquiryFragment()
                2 -> OrderInquiryFragment()
                3 -> ContractInquiryFragment()
                else -> throw IllegalArgumentException()
            }
        }

        override fun getCount(): Int {
            return 4
        }

        interface OnPageChangedListener {
            fun onPageChanged(adapter: PagerAdapter, page: Int)
        }
    }
}
