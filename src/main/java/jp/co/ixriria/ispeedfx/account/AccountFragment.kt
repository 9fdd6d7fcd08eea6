/*
 * Shows the account screen as two switchable areas: a list of account margin figures and a
 * profit-and-loss area hosted in a child fragment. The list rows come from AccountRecords.records,
 * and onSetupRow maps each record's string key to a value formatted from App.accountMarginInfo.
 * While the fragment is resumed, a Handler loop calls refresh every second and the account-info
 * API interval is shortened; onPause undoes both. Currency-pair and term choices reach the child
 * in two ways: through its arguments when onResume replaces it, and through
 * ProfitAndLossInfoTargetChangeEvent posts on EventBus. The chosen top segment is kept in shared
 * preferences.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.pulltorefresh.PullToRefreshView
import jp.co.ixriria.ispeedfx.ng.ListHeaderView
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class AccountFragment : NGListFragment() {
    var accountModeSelect: SegmentedControl? = null
    var plTermModeSelect: SegmentedControl? = null
    var accountPLSymbolButton: Button? = null
    var plDisclaimerImage: ImageView? = null
    var accountPLHeader: ListHeaderView? = null
    /**
     * Segment index of the account-figures area. setSelectedAccountArea treats any other index as
     * the profit-and-loss area.
     */
    var ACCOUNT_SEGMENT_INDEX = 0
        private set
    /**
     * Decides whether the next onResume passes the current term and pair to the new child
     * fragment. onRelayResult clears it after a currency selection, and onResume sets it back to
     * true.
     */
    var isPLInfoAPIStart: Boolean = false
    /**
     * Selected top segment. onViewCreated loads it from preferences, and every change saves it
     * again.
     */
    var accountModeIndex = 0
    val PLINFO_SEGMENT_INDEX = 1
    var plTermModeIndex = 0
    /**
     * Created with the looper of the thread that builds the fragment; refreshRunnable is queued on
     * it.
     */
    var handler = Handler()
    /**
     * Holds the value returned by the last commit in setPlInfoFragment.
     */
    var childFragmentId: Int = 0
    /**
     * Term key for the profit-and-loss child: "day", "week", "month" or "year", set by the term
     * selector. It stays empty until a term is chosen.
     */
    var plTermMode = ""
    /**
     * Currency pair code for profit-and-loss. Code 0 goes together with the localized "All" name
     * when no single pair is chosen.
     */
    var currencyPairValue: Int = 0
    /**
     * Label shown on the symbol button with a trailing ▼.
     */
    var currencyPairName = getLocalized("All")
    var pullToRefreshAccountInfoView: PullToRefreshView? = null
    var accountPLDemoOver: LinearLayout? = null
    var accountPLInfoFrame: FrameLayout? = null
    var accountPLDemoOverMessage: TextView? = null
    var accountPLInfoArea: LinearLayout? = null
    /**
     * Preferences file name and key shared by selectDisplayLoad and selectDisplaySave.
     */
    val ACCOUNT_MODE_SELECT_DISPLAY = "account_mode_select_display"
    val ACCOUNT_MODE_INDEX = "accountModeIndex"
    
    /**
     * Row source for the list. numberOfRows, rowLayoutID and onSetupRow all index into it, and
     * refresh reloads it.
     */
    var records: Array<AccountRecord> = arrayOf()
    /**
     * Formats read from Env. orderLevelFormatter is applied with Locale.JAPAN to levels and
     * percentages, and baseLevelUnitString follows the placeholder when a level cannot be
     * computed.
     */
    var baseLevelUnitString = Env.string("BaseLevelUnitString")
    var orderLevelFormatter = Env.string("OrderLevelFormatter")
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Records are read before the view exists. The flag starts true, so the first onResume
        // passes arguments to the child.
        records = AccountRecords.records
        isPLInfoAPIStart = true
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Order matters here. The saved index must be loaded before setAccountMode hands it to the
        // selector. All area views must also be found before setSelectedAccountArea toggles their
        // visibility, and only then is the index saved.
        selectDisplayLoad()
        pullToRefreshAccountInfo(view)
        setAccountMode(view)
        setAccountPLSymbolButton(view)
        setPlTermMode(view)
        setPlDisclaimer(view)
        setPlInfoHeader(view)
        setAccountPLDemoOver(view)
        setSelectedAccountArea()
        selectDisplaySave()
    }
    
    override fun onStart() {
        super.onStart()
        // Refreshes once on every start, so the figures are current before onResume starts the
        // one-second loop.
        refresh()
    }
    
    override fun rowLayoutID(index: Int): Int {
        // Out-of-range indices fall back to the plain row layout.
        val record = records.getOrNull(index) ?: return R.layout.row_account
        
        return when {
            // Only the leverage row of a corporate account gets the layout with a button, which
            // onSetupRow fills through AccountButtonRow.
            record.key == "AccountLeverage" && App.isCorporate() -> R.layout.row_account_with_button
            else -> R.layout.row_account
        }
    }
    
    
    override fun numberOfRows(): Int = records.size
    
    override fun heightForRow(index: Int): Int {
        val record = records.getOrNull(index)
        return when {
            // Both branches return AccountRow.rowHeight, so every row has the same height.
            record?.key == "AccountLeverage" && App.isCorporate() -> AccountRow.rowHeight
            else -> AccountRow.rowHeight
        }
    }
    
    override fun onSetupRow(row: NGListRow, index: Int) {
        
        // When margin info is null, each value becomes the illegal-value string, in most cases
        // followed by the book currency unit.
        val marginInfo = App.accountMarginInfo
        val record = records.getOrNull(index) ?: return
        
        // For a row of another type the cast gives null, so the set call at the end is skipped and
        // the row is left unfilled.
        val row2 = row as? AccountRow
        
        val unitString = " " + Def.BOOK_CCY_NAME
        
        // Keys not listed here fall through to the bare illegal-value string, with no unit.
        val value = when (record.key) {
            "AccountCashFlow" -> "${marginInfo?.cashFlow?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountMargin" -> "${marginInfo?.margin?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountOrderPower" -> "${marginInfo?.orderPower?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountOrderLevel" -> {
                val levelString = if (marginInfo != null) {
                    // A NaN level shows the placeholder without baseLevelUnitString, unlike the
                    // null case below.
                    if (marginInfo.orderLevel.isNaN()) {
                        getIllegalValueString()
                    } else {
                        String.format(Locale.JAPAN, orderLevelFormatter, marginInfo.orderLevel)
                    }
                } else {
                    "${getIllegalValueString()}$baseLevelUnitString"
                }
                levelString
            }
            "AccountNetAssets" -> "${marginInfo?.netAssets?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountMaintMargin" -> {
                // Maintenance margin is net assets minus alarm cash; for example 1,000,000 -
                // 250,000 = 750,000 before comma formatting.
                if (marginInfo != null) {
                    "${(marginInfo.netAssets - marginInfo.alarmCash).getComma()}${unitString}"
                } else {
                    "${getIllegalValueString()}${unitString}"
                }
            }
            "AccountLiquidMargin" -> {
                // Same subtraction as the maintenance margin, but with the loss-cut cash.
                if (marginInfo != null) {
                    "${(marginInfo.netAssets - marginInfo.losscutCash).getComma()}${unitString}"
                } else {
                    "${getIllegalValueString()}${unitString}"
                }
            }
            "AccountAlertCash" -> "${marginInfo?.alarmCash?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountPrealertCash" -> "${marginInfo?.preAlarmCash?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutA" -> "${marginInfo?.losscutA?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutB" -> "${marginInfo?.losscutB?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutC" -> "${marginInfo?.losscutC?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutD" -> "${marginInfo?.losscutD?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutE" -> "${marginInfo?.losscutE?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLossCutCash" -> "${marginInfo?.losscutCash?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountTotalMargin" -> "${marginInfo?.totalMargin?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountOrderedMargin" -> "${marginInfo?.orderedMargin?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountMaintMarginPercent" -> {
                val maintMarginPercent = when {
                    // Net assets of zero or less would make the division infinite or meaningless,
                    // so the placeholder and unit are shown instead.
                    marginInfo == null || marginInfo.netAssets <= 0.0 -> "${getIllegalValueString()}$baseLevelUnitString"
                    else -> {
                        // Example: net assets 1,000,000 and alarm cash 250,000 give 750,000 /
                        // 1,000,000 * 100 = 75.0, which is then formatted with
                        // orderLevelFormatter.
                        val maintMarginPercent = (marginInfo.netAssets - marginInfo.alarmCash) / marginInfo.netAssets * 100
                        String.format(Locale.JAPAN, orderLevelFormatter, maintMarginPercent)
                    }
                }
                maintMarginPercent
            }
            "AccountLiquidMarginPercent" -> {
                val liquidMarginPercent = when {
                    marginInfo == null || marginInfo.netAssets <= 0.0 -> "${getIllegalValueString()}$baseLevelUnitString"
                    else -> {
                        // Same ratio using loss-cut cash: net assets 800,000 and loss-cut cash
                        // 200,000 give 600,000 / 800,000 * 100 = 75.0.
                        val liquidMarginPercent = (marginInfo.netAssets - marginInfo.losscutCash) / marginInfo.netAssets * 100
                        String.format(Locale.JAPAN, orderLevelFormatter, liquidMarginPercent)
                    }
                }
                liquidMarginPercent
            }
            "AccountMarginReceived" -> "${marginInfo?.marginReceived?.getComma()?: getIllegalValueString()}${unitString}"
            "AccountNoSetPL" -> "${marginInfo?.noSetPL?.getComma()?: getIllegalValueString()}${unitString}"
            "AccountNoSetSwap" -> "${marginInfo?.noSetSwap?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountNoClosedPL" -> "${marginInfo?.noClosedPL?.getComma() ?: getIllegalValueString()}${unitString}"
            "AccountLeverageCource" -> "${marginInfo?.leverageCource?.toInt()?.toString() ?: getIllegalValueString()} :1"
            "AccountLeverage" -> {
                val leverage = when {
                    // Only a positive leverage is formatted to two decimals. Zero, a negative
                    // value or NaN gives the placeholder, because any comparison with NaN is
                    // false.
                    marginInfo != null && 0.0 < marginInfo.leverage -> marginInfo.leverage.format(2)
                    else -> getIllegalValueString()
                }
                val leverage2 = "$leverage :1"
                
                // The record's button is attached only when the row is an AccountButtonRow, which
                // comes from the button layout rowLayoutID picks for corporate accounts.
                record.button?.let {
                    (row2 as? AccountButtonRow)?.setButton(it)
                }
                leverage2
            }
            else -> getIllegalValueString()
        }
        // The label is the localized record key, indented by the record's level.
        row2?.set(getLocalized(record.key), record.indentLevel, value)
    }
    
    
    /**
     * Re-reads the records on each call so changes in AccountRecords reach the list, reloads every
     * row, then ends any pull-to-refresh in progress.
     */
    fun refresh() {
        records = AccountRecords.records
        reloadData(true)
        endPullToRefresh()
    }
    
    override fun titleType(): TitleType {
        return TitleType.TEXT
    }
    
    override fun titleText(): String {
        return getLocalized("Account")
    }
    
    override fun leftBarButtons(): List<BarButtonDefinition>? {
        // The subject is the literal "hk", so this returns a single History button.
        return when ("hk") {
            "hk" -> listOf(BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("History"))) // if hk
            else -> when {
                !App.isMemberLogin() -> null
                else -> listOf(BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, getLocalized("Transfer")))
            }
        }
    }
    
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        // With the same literal "hk" subject, any tap on a left button opens the margin history
        // view, whatever the index.
        when ("hk") {
            "hk" -> Commander.runCommand("open " + NGFXViews.marginHistory)
            else -> Commander.runCommand("open " + NGFXViews.transfer)
        }
    }
    
    override fun onPullToRefresh() {
        refresh()
    }
    
    override fun onResume() {
        super.onResume()
        
        // Polls account info more often while this screen is visible; onPause sets the interval
        // back to 5.0.
        App.apiGetAccountInfo?.interval = 1.0
        
        // Starts the one-second refresh loop. refreshRunnable reposts itself until onPause removes
        // it.
        handler.postDelayed(refreshRunnable, 1000)
        
        // Replaces the profit-and-loss child on every resume. The flag is then reset, so only a
        // resume that follows a currency selection skips the arguments.
        setPlInfoFragment(isPLInfoAPIStart)
        isPLInfoAPIStart = true
        
        // Afterwards, opens the view named by App.popViewName if it is the account view or the
        // profit-and-loss view.
        setPopViewName()
    }
    
    override fun onPause() {
        super.onPause()
        
        App.apiGetAccountInfo?.interval = 5.0
        
        // Removes every pending post of refreshRunnable, which ends the loop.
        handler.removeCallbacks(refreshRunnable)
    }
    
    @Suppress("protected_member_call_on_inaccessible_type")
    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        
        // Only results tagged "currency_pair" are handled; the symbol button launches the selector
        // with that tag.
        if (tag == "currency_pair") {
            
            // Clearing the flag makes the next onResume replace the child without arguments. The
            // new choice reaches the child through the event posted below.
            isPLInfoAPIStart = false
            
            ListSelectorFragment.getCurrencyPairCodeFromBundle(result)?.let {
                // A positive code is used as a key into Symbols.symbols. Zero or below selects all
                // pairs.
                if (it > 0) {
                    currencyPairValue = Symbols.symbols[it]!!.currencyPairCode
                    currencyPairName = Symbols.symbols[it]!!.name
                } else {
                    currencyPairValue = 0
                    currencyPairName = getLocalized("All")
                }
    
                accountPLSymbolButton?.text = "${currencyPairName}▼"
    
                //  損益情報の対象変更をEventBusで通知する
                val fragment = this
                // The post waits 200 ms and is skipped if this fragment is no longer registered
                // with EventBus at that time.
                Handler().postDelayed({
                    if (EventBus.getDefault().isRegistered(fragment))
                        EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(currencyPairValue, plTermMode))
                },200)
            }
        }
    }
    
    private fun pullToRefreshAccountInfo(view: View) {
        
        pullToRefreshAccountInfoView = view.findViewById(R.id.account_info_area)
        pullToRefreshAccountInfoView?.let { pullToRefreshAccountInfoView ->
            pullToRefreshAccountInfoView.isEnabled = false
            pullToRefreshAccountInfoView.setOnRefreshListener {
                onPullToRefresh()
                // The listener refreshes at once, then queues the refresh loop again 500 ms later.
                handler.postDelayed(refreshRunnable, 500)
            }
        }
    }
    
    private fun setAccountMode(view: View) {
        
        accountPLInfoFrame = view.findViewById(R.id.account_pl_info_frame)
        accountPLInfoArea = view.findViewById(R.id.account_pl_info_area)
        
        accountModeSelect = view.findViewById(R.id.account_mode_select)
        
        val selector = accountModeSelect
        selector?.let { selector ->
            val accountSelectMode = listOf(
                getLocalized("AccountInfo"),
                getLocalized("PLInfo")
            )
            selector.items = accountSelectMode
            // Shows the index restored by selectDisplayLoad, which onViewCreated calls first.
            selector.selectedIndex = accountModeIndex
            selector.visibility = View.VISIBLE
            selector.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    // Each segment change switches the visible area and saves the new choice.
                    accountModeIndex = segmented.selectedIndex!!
                    setSelectedAccountArea()
                    selectDisplaySave()
                }
            }
        }
    }
    
    private fun setAccountPLSymbolButton(view: View) {
        accountPLSymbolButton = view.findViewById(R.id.account_pl_symbol_button)
        accountPLSymbolButton?.text = "${currencyPairName}▼"
        
        if (accountPLSymbolButton != null) {
            val fragment = this
            
            accountPLSymbolButton?.setOnClickListener{
                // The flag is set before the selector is launched; only a "currency_pair" result
                // clears it again in onRelayResult.
                isPLInfoAPIStart = true
                
                // Returns without opening the selector when no context is available.
                val context = context ?: return@setOnClickListener
                // The selector opens with the current pair passed in, and its choice comes back to
                // onRelayResult under the tag "currency_pair".
                val bundle = ListSelectorFragment.createCurrencyPairSelectorArgs(null, currencyPairValue, true)
                val intent = RelayActivity.createIntent(context, RelayTarget.LIST_SELECTOR, bundle, "currency_pair")
                fragment.startActivityForResult(intent, 0)
            }
        }
    }
    
    private fun setPlTermMode(view: View) {
        plTermModeSelect = view.findViewById(R.id.pl_term_mode_select)
        
        val selector = plTermModeSelect
        selector?.let { selector ->
            val plTermSelectMode = listOf(
                getLocalized("simpleDay"),
                getLocalized("simpleWeek"),
                getLocalized("simpleMonth"),
                getLocalized("simpleYear")
            )
            selector.items = plTermSelectMode
            selector.selectedIndex = plTermModeIndex
            selector.visibility = View.VISIBLE
            selector.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    // A null selection stores 0 but matches no branch below, so plTermMode keeps
                    // its term and no event is posted.
                    plTermModeIndex = segmented.selectedIndex ?: 0
                    
                    val targetPeriodIndex = segmented.selectedIndex
                    // Indexes follow the item order: day, week, month, year. Each branch stores
                    // the term and posts it with pair code -1 rather than currencyPairValue.
                    when (targetPeriodIndex) {
                        0 -> {
                            plTermMode = "day"
                            //  期間の変更をEventBusで通知する
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "day"))
                        }
                        1 -> {
                            plTermMode = "week"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "week"))
                        }
                        2 -> {
                            plTermMode = "month"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "month"))
                        }
                        3 -> {
                            plTermMode = "year"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "year"))
                        }
                    }
                }
            }
        }
    }
    
    private fun setPlDisclaimer(view: View) {
        plDisclaimerImage = view.findViewById(R.id.pl_disclaimer_Image)
        
        // The title and message are localized once, when the view is set up, and every tap shows
        // the same pair.
        val title = getLocalized("PLDisclaimerTitle")
        val message = getLocalized("PLDisclaimerMessage")
        if (plDisclaimerImage != null) {
            plDisclaimerImage?.setOnClickListener {
                App.showMessage(title, message)
            }
        }
    }
    
    private fun setPlInfoHeader(view: View) {
        // This row view is never added to the screen. It only supplies the column count, widths
        // and titles that the header draws.
        val rowView = ProfitAndLossInformationRowView(requireContext())
        accountPLHeader = view.findViewById(R.id.account_pl_header)
        
        accountPLHeader?.let { viewHeader ->
            viewHeader.listener = object : ListHeaderView.Listener {
                override fun onDrawExtra(canvas: Canvas, rect: RectF, paint: Paint) {
                    val height = rect.height()
                    val width = rect.width()
                    
                    paint.textSize = dpToPxFloat(13)
                    paint.color =  ColorFactory.fromString("ffffff")
                    paint.style = Paint.Style.FILL
                    
                    val columnCount = rowView.numberOfColumns()
                    var columnLeft = 0f
                    val top = rect.top.toInt()
                    
                    for (columnIndex in 0 until columnCount) {
                        val columnWidth = rowView.columnWidth(columnIndex)
                        var cellRect = Rect(0,0,0,0)
                        
                        // Cell height is the header height minus 2 dp; dividing by 1 leaves it
                        // unchanged.
                        val rowHeight = ((height - dpToPxFloat(2))/1).toInt()
                        
                        cellRect.top = top
                        // Column widths are used as fractions of the header width. For example,
                        // widths 0.25, 0.25 and 0.5 on a 400 px header give cells 0–100, 100–200
                        // and 200–400.
                        cellRect.left = (columnLeft*width).toInt()
                        cellRect.right = cellRect.left+ (columnWidth*width).toInt()
                        cellRect.bottom = cellRect.top + rowHeight
                        
                        // Titles come from row 0 of each column, and a null title draws as empty
                        // text.
                        val title = rowView.title(IndexPath(columnIndex, 0))?:""
                        canvas.drawTextInRect(title, cellRect, CanvasTextAlignment.CENTER_MIDDLE, paint)
                        
                        columnLeft += columnWidth
                    }
                }
    
                override fun onTapListHeader() { }
                override fun onTapAllSelect(){ }
            }
        }
    }
    
    private fun setPlInfoFragment(isAPIStart: Boolean) {
        // When the flag is false the bundle stays empty, so the child gets no term or pair.
        val bundle = Bundle()
        if(isAPIStart) {
            bundle.putString("PLTermMODE", plTermMode)
            bundle.putInt("PLCurrencyPairValue", currencyPairValue)
        }
        
        val fragment = ProfitAndLossInformationFragment()
        childFragmentManager
        fragment.arguments = bundle
        
        // replace removes whatever child sat in account_pl_list, so each call starts a fresh
        // ProfitAndLossInformationFragment.
        childFragmentId = childFragmentManager
            .beginTransaction()
            .replace(R.id.account_pl_list,fragment)
            .commit()
    }
    
    private fun setAccountPLDemoOver(view: View) {
        accountPLDemoOver = view.findViewById(R.id.account_pl_demo_over)
        
        accountPLDemoOverMessage = view.findViewById(R.id.account_pl_demo_over_message)
        // The demo-over message text is set once here; setSelectedAccountArea decides whether its
        // container is visible.
        accountPLDemoOverMessage?.text = getLocalized("PLInfoDemoOverMessage")
    }
    
    private fun setSelectedAccountArea() {
        val accountMode = accountModeIndex
        // Only index 0 shows the figures list; every other index shows the profit-and-loss frame
        // and area.
        if (accountMode == ACCOUNT_SEGMENT_INDEX) {
            pullToRefreshAccountInfoView?.visibility = View.VISIBLE
            accountPLInfoFrame?.visibility = View.GONE
            accountPLInfoArea?.visibility = View.GONE
            // The demo overlay is hidden or shown only for demo logins, and it appears only on the
            // profit-and-loss side.
            if(App.isDemoLogin()) { accountPLDemoOver?.visibility = View.GONE }
            
            // Each switch records a SiteCatalyst track call for the area now shown.
            SiteCatalyst.shared.track("account", "account")
            
        } else {
            pullToRefreshAccountInfoView?.visibility = View.GONE
            accountPLInfoFrame?.visibility = View.VISIBLE
            accountPLInfoArea?.visibility = View.VISIBLE
            if(App.isDemoLogin()) { accountPLDemoOver?.visibility = View.VISIBLE }
            
            SiteCatalyst.shared.track("account:floating_pl", "account")
        }
    }
    
    private fun setPopViewName() {
        // Only the account and profit-and-loss names lead to an open command; any other name is
        // ignored.
        val viewName = App.popViewName()
        if (viewName == NGFXViews.account) {
            Commander.runCommand("open ${NGFXViews.account}")
        } else if (viewName == NGFXViews.plInfo) {
            Commander.runCommand("open ${NGFXViews.plInfo}")
        }
    }
    
    private fun selectDisplayLoad() {
        
        this.requireContext().getSharedPreferences(ACCOUNT_MODE_SELECT_DISPLAY, Context.MODE_PRIVATE).let {
            // Defaults to the account-figures segment when nothing has been saved.
            accountModeIndex = it.getInt(ACCOUNT_MODE_INDEX, ACCOUNT_SEGMENT_INDEX)
        }
    }
    
    
    private fun selectDisplaySave() {
        
        this.requireContext().getSharedPreferences(ACCOUNT_MODE_SELECT_DISPLAY, Context.MODE_PRIVATE).edit()?.let {
            // Stores the current segment index under ACCOUNT_MODE_INDEX.
            it.putInt(ACCOUNT_MODE_INDEX, accountModeIndex)
            it.apply()
            it.commit()
        }
    }
    
    /**
     * Refreshes the list and reposts itself every 1000 ms; the removeCallbacks call in onPause is
     * what stops it.
     */
    private val refreshRunnable: Runnable = Runnable {
        refresh()
        handler.postDelayed(refreshRunnable, 1000)
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OpenEvent) {
        // The event is marked done only when openView recognizes the view name.
        if (openView(ev.viewName)) {
            ev.done()
        }
    }
    
    private fun openView(name: String?): Boolean {
        var index: Int? = null
        if (name == NGFXViews.account) {
            index = ACCOUNT_SEGMENT_INDEX
        } else if (name == NGFXViews.plInfo) {
            index = PLINFO_SEGMENT_INDEX
        }
        // Any name other than the account or profit-and-loss view returns false, so onEvent does
        // not mark the event done.
        if (index == null || name == null) { return false }
        accountModeIndex = index
        // Without the selector, the index changes but the visible area and the preferences are not
        // updated, and true is still returned.
        accountModeSelect?.let { selector ->
            val accountSelectMode = listOf(
                getLocalized("AccountInfo"),
                getLocalized("PLInfo")
            )
            selector.items = accountSelectMode
            selector.visibility = View.VISIBLE
            selector.selectedIndex = accountModeIndex
            setSelectedAccountArea()
            selectDisplaySave()
        }
        return true
    }
    
    override val layoutID: Int get() {
        return R.layout.fragment_generic_list_hk_account_info
    }
    
    /**
     * Lets the base list offer pull-to-refresh; onPullToRefresh above then calls refresh.
     */
    override val usePullToRefresh: Boolean get() {
        return true
    }
}
