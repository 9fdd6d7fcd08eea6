/*
 * Provides an abstract list screen that places row views by absolute top offsets inside a
 * FrameLayout hosted in an NGListView. It also slides command strips and order-history rows open
 * beneath a tapped row with animations. Subclasses supply the row count, layout IDs, heights and
 * per-row setup. reloadData turns these into a height table, reuses or inflates row views keyed by
 * index, and fires onAppearRow for rows entering the scrolled window. Taps go through onSelectRow
 * to toggleCommand, or, when isPositionInquiryOpen is set in NOMAL mode, to toggleCommandHK and
 * then toggleCommandHistory, which add type-0 and type-1 strips plus type-1 history rows. Shared
 * fields such as rowViews, selectRow, selectExecNumber, selectHistoryRowsData and
 * selectedOrderUniqueNumber let reloadData rebuild the same expansion after data changes.
 * setupList, run from onStart, must create innerLayout before reloadData or any toggle does
 * anything.
 */
package jp.co.ixriria.ispeedfx.ng.listview

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.DisableInternetAccessEvent
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.frameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalTime
import jp.co.ixriria.ispeedfx.foundation.extension.position
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.setSize
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHMS
import jp.co.ixriria.ispeedfx.foundation.pulltorefresh.PullToRefreshView
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.inquiry.InquiryFragment
import jp.co.ixriria.ispeedfx.inquiry.OrderInquiryRowView
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Base for list screens whose rows are NGListRow views positioned by top margin in one FrameLayout
 * instead of being recycled by an adapter. The class is also each row's NGListRow.Listener for
 * taps, long presses and deselects. The open flags below default to false, so a subclass opts in
 * by overriding them: useScrollableIcon for the top and bottom covers, tap-to-command, a floating
 * footer, pull to refresh, or unstriped rows.
 */
abstract class NGListFragment : NGFragment(), NGListRow.Listener {

    // MARK: - Protected Properties

    protected open val useScrollableIcon: Boolean
        get() = false

    /**
     * When true, a tap opens or closes the command strip under the row instead of calling
     * onSelectRow(index), and long presses are ignored. isSelectSettlementMode switches taps back
     * to onSelectRow(index).
     */
    protected open val useCommandOnTap: Boolean
        get() = false

    /**
     * When true, the last-updated text goes to a small TextView overlaid at the bottom right, and
     * reloadData appends a 30dp blank view so the last row can scroll clear of it. When false, the
     * layout's footer view is used.
     */
    protected open val useFloatingFooter: Boolean get() = false
    protected open val useGetMore: Boolean get() = false

    /**
     * Read once in onViewCreated to enable the PullToRefreshView. Its refresh callback is
     * installed either way.
     */
    protected open val usePullToRefresh: Boolean
        get() = false

    /**
     * Passed to every newly inflated row through setNoStripeColors. Rows already cached keep the
     * value they got when they were created.
     */
    protected open val noStripeColors: Boolean
        get() = false

    // MARK: - Properties
    var ngListView: NGListView? = null
    protected var loginCover: TextView? = null
    /**
     * Shown and hidden together with listBottomCover by listCoverControl, depending on where the
     * scroll offset lies in the scrollable range.
     */
    private var listTopCover: LinearLayout? = null
    private var listBottomCover: LinearLayout? = null
    protected var pullToRefreshView: PullToRefreshView? = null
    private var floatingFooter: TextView? = null
    /**
     * Blank spacer placed after the last row when useFloatingFooter is set. The previous spacer is
     * removed before each new one is added, so at most one exists.
     */
    private var footerPlaceholderView: View? = null
    private var getMoreView: TextView? = null

    /**
     * Container for all row, strip and history views. It is created in setupList and dropped in
     * onDestroyView. While it is null, reloadData and the toggle methods return before changing
     * any view.
     */
    private var innerLayout: FrameLayout? = null

    /**
     * Row views cached by row index. A reload without rebuild reuses them and only calls
     * onSetupRow. Each row's tag holds the same index, which the toggle methods use to match views
     * to rows. History rows and strips live in innerLayout but are never stored in this map.
     */
    private var rowViews: MutableMap<Int, NGListRow> = mutableMapOf()
    /**
     * For each row index, a pair of its top offset and its height in pixels. It is filled by
     * calculateHeightTable and read by reloadData and visibleIndexRange.
     */
    private var heightTable: MutableMap<Int, Pair<Int, Int>> = mutableMapOf()
    /**
     * Visible index range at the last refreshVisibleRows call; rows already inside it do not get
     * onAppearRow again. Null makes every visible row count as newly appearing.
     */
    private var lastVisibleIndexRange: IntRange? = null
    /**
     * Row whose strip and history rows are expanded in position-inquiry mode. reloadData compares
     * its tag with the row found for selectExecNumber to decide whether the expansion has to move
     * to another row.
     */
    var selectRow: NGListRow? = null

    /**
     * execNumber of the selected APIGetPositionList.Row. It outlives the row views, so reloadData
     * can find the same position again after the data changes. getOrderHistorySelectRow keeps the
     * history rows whose positionNo equals it.
     */
    var selectExecNumber: String = ""

    /**
     * Only the two-argument toggleCommand stores its animator here; the other toggle methods keep
     * theirs in locals.
     */
    var toggleAnimator: ValueAnimator? = null
    /**
     * The setter is renamed so it does not clash on the JVM with setSelectRowOpenRunning(Boolean)
     * below, which would otherwise have the same signature. onSelectRow and closeToggleCommandHK
     * raise the flag, and the end of the three-argument toggleCommandHK animation lowers it. While
     * it is up, reloadData returns early in position-inquiry mode.
     */
    @set:JvmName("setSelectRowOpenRunningValue")
    var isSelectRowOpenRunning = false
    fun setSelectRowOpenRunning(running: Boolean) { isSelectRowOpenRunning = running }

    /**
     * Selection restore in reloadData, and the history-aware branch of onSelectRow, run only in
     * NOMAL. Any other mode skips them.
     */
    enum class DisplayMode {
        NOMAL,
        SELECT_SETTLEMENT,
    }

    var displayMode = DisplayMode.NOMAL

    // MARK: - Protected Methods
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ngListView = view.findViewById(R.id.nglist)
        loginCover = view.findViewById(R.id.login_cover)
        loginCover?.text = getLocalized("MSG_1407")
        listTopCover = view.findViewById(R.id.list_top_cover)
        listBottomCover = view.findViewById(R.id.list_bottom_cover)
        pullToRefreshView = view.findViewById(R.id.pull_to_refresh)

        // Refreshing is always wired, but isEnabled decides whether the gesture can start. On each
        // pull, onPullToModeRefresh runs before onPullToRefresh.
        pullToRefreshView?.apply {
            isEnabled = usePullToRefresh
            setOnRefreshListener {
                onPullToModeRefresh()
                onPullToRefresh()
            }
        }

        // The floating footer is only created and styled here. Its size and bottom-right placement
        // are applied in onStart through a posted runnable.
        if (useFloatingFooter) {
            val wrapper = view.findViewById<ViewGroup>(R.id.wrapper)

            floatingFooter = TextView(context)
            floatingFooter?.text = ""
            floatingFooter?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
            floatingFooter?.alpha = 0.8f
            floatingFooter?.gravity = Gravity.CENTER

            wrapper?.addView(floatingFooter)
        } else {
            // Without the floating footer, the layout's footer view is looked up instead; a
            // fragment never sets both.
            footer = view.findViewById(R.id.footer)
        }
    }

    /**
     * Clears the row caches and drops innerLayout, so the next onStart builds a fresh container
     * through setupList. If rowViews were kept, a later reload would reuse rows belonging to the
     * destroyed view tree.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        heightTable.clear()
        rowViews.clear()
        innerLayout = null
        ngListView = null
        loginCover = null
        pullToRefreshView = null
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // setupList posts a full rebuild on every start, so rows are inflated again even when the
        // view survived a stop.
        setupList()

        if (useFloatingFooter) {
            // レイアウト後に位置を設定する
            Handler().post(Runnable {
                // The posted runnable can run after the view has been destroyed, hence the check
                // on view.
                if (view != null) {
                    // set position to right and bottom
                    val layoutParams = floatingFooter?.frameLayoutParams
                    layoutParams?.apply {
                        // A fixed 140 by 17 dp label, held 10 dp in from the bottom-right corner
                        // of its parent.
                        width = dpToPx(140)
                        height = dpToPx(17)
                        bottomMargin = dpToPx(10)
                        rightMargin = dpToPx(10)
                        gravity = Gravity.BOTTOM or Gravity.RIGHT
                        floatingFooter?.layoutParams = layoutParams
                    }
                }
            })
        }
    }

    // MARK: - Public Methods

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        ngListView?.setBackgroundColor(Skin.basicBG)
        ngListView?.overScrollMode = View.OVER_SCROLL_NEVER
        floatingFooter?.setBackgroundColor(Skin.sectionBG)
        floatingFooter?.setTextColor(Skin.sectionHeaderText)
    }

    /**
     * Hook for a pull to refresh. The spinner stays until endPullToRefresh runs; onError and the
     * DisableInternetAccessEvent handler also call it.
     */
    protected open fun onPullToRefresh() {
    }

    /**
     * Runs just before onPullToRefresh on every pull.
     */
    protected open fun onPullToModeRefresh() {
    }

    override fun onShow() {
        // Each show reloads without rebuilding, so cached rows are reused and only set up again.
        reloadData()
    }

    /**
     * Lays out rows from numberOfRows and heightForRow. It does nothing while a position-inquiry
     * row is still opening, and nothing until setupList has created innerLayout. With rebuild
     * true, every child of innerLayout is removed, including strips and history rows, and all rows
     * are inflated again. Otherwise cached rows are reused and only rows past the new count are
     * dropped. Afterwards it restores the position-inquiry expansion, updates the scroll covers
     * and fires onAppearRow for visible rows.
     */
    fun reloadData(rebuild: Boolean = false) {
        // 行選択時処理中は何もしない
        if (isPositionInquiryOpen) {
            // Both flags are checked only in position-inquiry mode; outside it, a reload goes
            // ahead even while one of them is raised.
            if (isSelectRowOpenRunning || isSelectRowOpenRunning2) {
                return
            }
        }
        // check ready
        val layoutTopForMeasurement = innerLayout ?: return

        // build height table
        calculateHeightTable()

        // rebuild clears the map as well as the views, so the loop below inflates every row from
        // scratch.
        if (rebuild) {
            rowViews.clear()
            layoutTopForMeasurement.removeAllViews()
        }

        // reset last visible range
        lastVisibleIndexRange = null

        // build views
        val n = numberOfRows()
        // Drops cached rows whose index is no longer below the row count. For example, ten cached
        // rows and n = 7 remove rows 7, 8 and 9 from both the map and the container.
        rowViews.keys.filter { it >= n }.forEach { layoutTopForMeasurement.removeView(rowViews.remove(it)) }
        var top = 0
        var inflater: LayoutInflater? = null
        for (index in 0 until n) {
            // ViewのTopを設定
            var item: NGListRow? = rowViews[index]
            val pair = heightTable[index]
            val height = pair?.second ?: 0
            // New rows are set up in this order: listener, index, onInitRow, stripe flag, skin,
            // cache, attach, then onSetupRow. This way onSetupRow always sees a row that is
            // already in the layout. Reused rows only get onSetupRow.
            if (item == null) {
                if (inflater == null)
                    inflater = LayoutInflater.from(context)

                val layoutID = rowLayoutID(index)
                // A subclass must return a real layout for every index below numberOfRows; 0 fails
                // at once, with the index in the message.
                if (layoutID == 0)
                    throw IllegalArgumentException("invalid row layout ID index=$index")

                // The inflated root must itself be an NGListRow; any other root ends in
                // UnknownError. It is inflated without a parent, so it has no layout params until
                // addView gives it the container's defaults.
                item = inflater?.inflate(layoutID, null) as? NGListRow
                if (item == null)
                    throw UnknownError()

                item.setListener(this)
                item.index = index
                item.onInitRow()
                item.setNoStripeColors(noStripeColors)
                item.updateSkin()
                rowViews[index] = item
                layoutTopForMeasurement.addView(item)
                onSetupRow(item, index)
            } else {
                onSetupRow(item, index)
            }

            // The tag mirrors the map key. The toggle methods compute target positions from the
            // tag and find each moving row's entry by it.
            item.tag = index
            val layoutParams = item.layoutParams as? FrameLayout.LayoutParams
            if (layoutParams != null) {
                // Width, height and top are written only when the row's current height differs
                // from the table entry. A new row carries the container's default params, so it
                // always gets all three.
                if (layoutParams.height != height) {
                    layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                    layoutParams.height = height
                    layoutParams.topMargin = top
                }
            }
            // top accumulates the heights. Rows of 100, 100 and 150 px start at 0, 100 and 200,
            // and after the loop top holds the total content height, 350, which is passed to
            // listCoverJudgment.
            top += height
        }

        // floating footer 分の余裕を付け加える
        if (useFloatingFooter) {
            val height = dpToPx(30)
            // The spacer is replaced rather than reused, so only one exists and it sits right
            // under the current last row even when the row count changed.
            footerPlaceholderView?.let { layoutTopForMeasurement.removeView(it) }
            val footerPlaceholder = View(context)
            footerPlaceholderView = footerPlaceholder
            layoutTopForMeasurement.addView(footerPlaceholder)
            val layoutParams = footerPlaceholder.layoutParams as? FrameLayout.LayoutParams
            if (layoutParams != null) {
                layoutParams.topMargin = top
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT
                layoutParams.height = height
            }
        }

        // 行選択処理
        if (isPositionInquiryOpen) {
            // Restores the expansion for the remembered position. Row data are walked in order and
            // only APIGetPositionList.Row entries are counted, so index equals the row index when
            // rowsData holds only such rows.
            if (displayMode == DisplayMode.NOMAL) {
                var select = false
                var index = 0
                rowsData?.forEach { row ->
                    if (row is APIGetPositionList.Row) {
                        if (row.execNumber == selectExecNumber) {
                            if (isOrderHistoryCommand) {
                                // same is true when selectRow already is the view at the matching
                                // index. Example: after new data, the selected position moved from
                                // row 4 to row 2, so same is false. The old expansion is closed at
                                // once, and the new one opens 500 ms later, which is longer than
                                // the 300 ms close animation.
                                val same =
                                    selectRow?.tag is Int && index == selectRow?.tag as? Int
                                if (!same) {
                                    selectRow = rowView(index)
                                    closeToggleCommandHK()
                                    Handler().postDelayed({
                                        // Any exception in the delayed block is swallowed, for
                                        // example requireContext throwing once the fragment is
                                        // detached; the reopen is then skipped.
                                        try {
                                            getOrderHistorySelectRow()
                                            toggleCommandHK(
                                                selectRow,
                                                true,
                                                0L,
                                                selectHistoryRowsData
                                            )
                                        } catch (_: Exception) {
                                        }
                                    }, 500)
                                } else {
                                    // Same row: the history subset is refreshed and the expansion
                                    // is rebuilt in place with duration 0. The four-argument form
                                    // used here removes the old strips and history rows first.
                                    getOrderHistorySelectRow()
                                    toggleCommandHK(
                                        selectRow,
                                        true,
                                        0L,
                                        selectHistoryRowsData
                                    )
                                }
                            } else {
                                toggleCommand(selectRow, true, 0L)
                            }
                            // 同じ証券番号の行が無ければ閉じる
                            select = true
                        }
                        index++
                    }
                }
                // No position matched, so all selection state is cleared and the header is told
                // that no history row is open.
                if (!select) {
                    selectExecNumber = ""
                    selectRow = null
                    historyCommandFieldOpen = false
                    EventBus.getDefault()
                        .post(InquiryFragment.HistoryRowOpenInOrderInquiryFragmentHeaderEvent(false))
                }
            }
        }

        // 足りない場合の背景を表示するか
        listCoverJudgment(top, null)

        // lastVisibleIndexRange was reset above, so every visible row receives onAppearRow again.
        refreshVisibleRows()
    }

    /**
     * Runs onSetupRow and onAppearRow again for the given indices without touching layout; indices
     * with no cached row are ignored.
     */
    fun resetRows(rows: Array<Int>) {
        rows.forEach { index ->
            rowViews[index]?.let { row ->
                onSetupRow(row, index)
                onAppearRow(row, index)
            }
        }
    }

    /**
     * orderUniqueNumber of the history row last tapped. The four-argument toggleCommandHK uses it
     * to reopen that row's strip, and the three-argument form resets it.
     */
    var selectedOrderUniqueNumber: String = ""

    /**
     * Row data behind the main rows. onSelectRow indexes it by the row's index, so in
     * position-inquiry NOMAL mode it must be non-null and at least as long as the row count.
     */
    var rowsData: List<BaseRow>? = null

    var historyRowsData: List<BaseRow>? = null

    /**
     * History rows of the selected position. getOrderHistorySelectRow refills this list in place
     * and closeToggleCommandHK empties it. The same list object is what toggleCommandHK receives
     * as historyRows from the callers here.
     */
    var selectHistoryRowsData: MutableList<BaseRow> = mutableListOf()

    /**
     * Keeps history entries whose positionNo equals selectExecNumber, in their original order. For
     * example, three matches among ten history rows leave a list of those three.
     */
    private fun getOrderHistorySelectRow() {
        selectHistoryRowsData.clear()
        historyRowsData?.forEach { row ->
            if (row is APIGetOrderHistory.Row && row.positionNo == selectExecNumber) {
                selectHistoryRowsData.add(row)
            }
        }
    }

    /**
     * Fixed at true, so wherever it is tested the history-aware toggles are the ones taken.
     */
    private val isOrderHistoryCommand = true

    // MARK: - NGListRowListener
    final override fun onSelectRow(sender: NGListRow) {
        // In position-inquiry NOMAL mode, a tap first raises the in-progress flag, remembers the
        // row and its execNumber, and collects that position's history rows. The tap then opens
        // commands, history-aware in that mode, or goes to onSelectRow(index). Finally every other
        // cached row is deselected.
        if (isPositionInquiryOpen) {
            if (displayMode == DisplayMode.NOMAL) {
                // row選択時処理中の印を立てる
                isSelectRowOpenRunning = true
                selectRow = sender
                // Throws if rowsData is null or shorter than the row's index.
                val row = rowsData!![sender.index]
                if (row is APIGetPositionList.Row) {
                    selectExecNumber = row.execNumber
                    if (isOrderHistoryCommand)
                        getOrderHistorySelectRow()
                }
            }
        }

        val index = sender.tag as? Int
        if (index != null) {
            // Settlement-selection mode forces plain selection even on screens that open commands
            // on tap.
            if (useCommandOnTap && !isSelectSettlementMode) {
                if (isOrderHistoryCommand && isPositionInquiryOpen && displayMode == DisplayMode.NOMAL) {
                    // This overload has no duration parameter, so it animates for 300 ms, and the
                    // end of its animation lowers isSelectRowOpenRunning.
                    toggleCommandHK(sender, true, selectHistoryRowsData)
                } else {
                    toggleCommand(sender, true)
                }
            } else {
                onSelectRow(index)
            }
        }
        // History rows and strips are not in rowViews, so only main rows are cleared here.
        rowViews.forEach { (rowIndex, rowView) ->
            if (rowView != sender) {
                rowView.setRowSelected(false, false)
            }
        }
    }

    override fun onLongPressRow(sender: NGListRow) {
        // With tap-to-command on, taps already handle commands, so a long press does nothing.
        if (useCommandOnTap) {
            return
        }
        val index = sender.tag as Int
        // A row with no command list ignores long presses. The cast throws if the row's tag is not
        // an Int.
        commandList(index) ?: return

        toggleCommand(sender, true)
    }

    override fun onDeselectCommand(sender: NGListRow) {
        // In position-inquiry mode, the expansion around selectRow is closed and the selection
        // forgotten, whichever row sent the deselect.
        if (isPositionInquiryOpen) {
            if (isOrderHistoryCommand) {
                closeToggleCommandHK()
                selectExecNumber = ""
                selectRow = null
            } else {
                toggleCommand(selectRow, false)
                selectRow = null
            }
        } else {
            toggleCommand(sender, false)
        }
    }

    /**
     * The in-progress flag is raised before closing, so a reload during the 300 ms close returns
     * early; the flag drops when that animation ends. The history list is emptied only after
     * toggleCommandHK has read its size.
     */
    private fun closeToggleCommandHK() {
        isSelectRowOpenRunning = true
        toggleCommandHK(selectRow, false, selectHistoryRowsData)
        selectHistoryRowsData.clear()
    }

    /**
     * Defaults to 50dp per row. The toggle methods place rows at tag × heightForRow(0) and history
     * rows in 50dp slots, so they match reloadData's layout only when every row has that height.
     */
    protected open fun heightForRow(index: Int): Int {
        return dpToPx(50)
    }

    /**
     * Must be non-zero for every index below numberOfRows and must name a layout whose root is an
     * NGListRow; reloadData throws otherwise.
     */
    protected abstract fun rowLayoutID(index: Int): Int

    /**
     * Called on every reload for every row, new or reused, and from resetRows.
     */
    protected abstract fun onSetupRow(row: NGListRow, index: Int)

    /**
     * Called when a row first enters the visible range, or is the row just above it, and from
     * resetRows.
     */
    protected open fun onAppearRow(row: NGListRow, index: Int) {}

    protected open fun onSelectRow(index: Int) {}

    /**
     * Null disables long-press commands for that row. The array's size and order define the
     * buttons the strip shows, and the chosen button's position comes back through
     * onSelectCommand.
     */
    protected open fun commandList(index: Int): Array<String>? {
        return null
    }

    protected open fun onSelectCommand(index: Int, commandIndex: Int) {}

    /**
     * Read by reloadData, calculateHeightTable and visibleIndexRange; the default shows no rows.
     */
    protected open fun numberOfRows(): Int {
        return 0
    }

    protected fun rowView(index: Int): NGListRow? {
        return rowViews.get(index)
    }

    /**
     * Opens (display true) or closes the 50dp strip under sender, and slides every cached row to
     * its settled position over 300 ms. Opening inflates a new strip at zero height just under the
     * row; any strip already present shrinks to zero in the same animation and is removed when it
     * ends. Closing uses Int.MAX_VALUE as the selected index, so no row counts as selected or as
     * lying below it, and every row returns to tag × heightForRow(0).
     */
    protected fun toggleCommand(sender: NGListRow?, display: Boolean) {
        sender?.apply {
            val commandHeightPx = dpToPxFloat(50)
            var selectedIndex = 0
            (tag as? Int)?.let { index ->
                selectedIndex = index
                // This return leaves toggleCommand entirely, because apply and let are inline.
                val layoutTopForCommand = innerLayout ?: return

                // 表示中のコマンドビューの行番号
                var hkNumber: Int? = null
                // If several strips are present, the last child found wins.
                for (index in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListCommandView) {
                        hkNumber = child.tag as? Int
                    }
                }

                var n = sender.bottom

                // sender.bottom includes the shift caused by a strip already open at or above it;
                // subtracting one strip gives its settled bottom. With 100 px rows and strips, a
                // strip under row 2 and a tap on row 5 turn bottom 700 into 600, the bottom of row
                // 5 once the old strip collapses.
                if (hkNumber != null && hkNumber <= selectedIndex) {
                    n -= commandHeightPx.toInt()
                }

                // display: sender.height / hide: 0
                var firstY = n
                var commandView: View? = null
                if (display) {
                    val inflater = LayoutInflater.from(this@NGListFragment.context)
                    val params =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                    // Inflated without a parent, so the params set below are its only layout
                    // params; its height starts at 0 and grows during the animation.
                    commandView = inflater.inflate(R.layout.view_command, null, false)
                    (commandView as NGListCommandView).setListener(object :
                        NGListCommandView.Listener {
                        // The strip asks for its labels through commandList(selectedIndex) and
                        // reports the chosen button back together with the same row index.
                        override fun getNumberOfCommands(): Int {
                            return commandList(selectedIndex)?.size ?: 0
                        }

                        override fun getCommandText(index: Int): String {
                            return commandList(selectedIndex)?.getOrNull(index) ?: ""
                        }

                        override fun onSelectCommand(index: Int) {
                            selectedIndex?.let {
                                this@NGListFragment.onSelectCommand(it, index)
                            }
                        }
                    })
                    commandView.layoutParams = params
                    commandView.tag = sender.tag
                    layoutTopForCommand.addView(commandView)

                    // Row views are moved to the end of the child list, so they draw over the
                    // strip while it grows.
                    rowViews.forEach { (_, rowView) ->
                        rowView.bringToFront()
                    }

                    commandView.setPosition(y = firstY)
                } else {
                    // 隠すときには全て無選択へ
                    selectedIndex = Int.MAX_VALUE
                }


                toggleAnimator = ValueAnimator.ofFloat(0f, 1f)
                val lastPositionMap = mutableMapOf<Int, Pair<Int, Int>>()
                rowViews.forEach { (rowIndex, rowView) ->
                    val row = rowView.tag as Int
                    val presentY = rowView.position!!.y
                    // Target y: with 100 px rows, row 4 settles at 400, or at 500 when the opened
                    // strip sits under an earlier row.
                    var larterY = row * heightForRow(0)
                    if (selectedIndex < row) {
                        larterY += commandHeightPx.toInt()
                    }
                    // Only rows that actually move get an entry, so the update loop leaves the
                    // others where they are.
                    if (presentY != larterY) {
                        lastPositionMap[rowIndex] = Pair(presentY, larterY)
                    }

                    // 全ての横線表示
                    if (selectedIndex == row) {
                        // Only the selected row keeps its selected and command-shown flags and
                        // every other row loses them; when closing, this applies to every row.
                        rowView.setRowSelected(true, false)
                        rowView.setRowSelecting(false)
                        rowView.setDisplayCommand(true)
                    } else {
                        rowView.setRowSelected(false, false)
                        rowView.setDisplayCommand(false)
                    }
                }

                toggleAnimator!!.apply {
                    duration = 300
                    addUpdateListener { animation ->
                        val progress = animation.animatedValue as Float
                        // Progress runs from 0 to 1. The new strip grows to 50dp while any other
                        // strip shrinks from 50dp to 0, and each moving row is interpolated; for
                        // example, 300 → 400 at progress 0.5 gives 350.
                        commandView?.setSize(height = (commandHeightPx * progress).toInt())
                        for (j in 0 until layoutTopForCommand.childCount) {
                            val iv = layoutTopForCommand.getChildAt(j)
                            if (iv == commandView) {
                                continue
                            }
                            if (iv is NGListCommandView) {
                                iv.setSize(height = (commandHeightPx * (1f - progress)).toInt())
                            } else {
                                val indexForView = iv.tag as? Int?
                                if (indexForView != null) {
                                    // lastPositionMap is keyed by the rowViews key and looked up
                                    // by tag, which works because reloadData keeps the two equal.
                                    lastPositionMap[indexForView]?.let { pair ->
                                        val position =
                                            pair.first + (pair.second - pair.first) * progress
                                        iv.setPosition(y = position.toInt())
                                    }
                                }
                            }
                        }
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        // Removing every strip except the new one leaves at most one strip in the
                        // layout. When closing there is no new strip, so all of them go.
                        override fun onAnimationEnd(animation: Animator) {
                            // 閉じ終わったコマンドビューを取り除く
                            val removeTarget = mutableListOf<View>()
                            for (j in 0 until layoutTopForCommand.childCount) {
                                val child = layoutTopForCommand.getChildAt(j)
                                if (child is NGListCommandView && child != commandView) {
                                    removeTarget.add(child)
                                }
                            }
                            removeTarget.forEach {
                                layoutTopForCommand.removeView(it)
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    start()
                }
            }
        }
    }

    /**
     * Same layout steps as the two-argument form, with the animation length taken from d. It
     * changes only each row's command-shown flag, not its selected flags. It attaches no end
     * listener, so strips collapsed here stay in the layout at zero height and still count in the
     * next strip search.
     */
    protected fun toggleCommand(sender: NGListRow?, display: Boolean, d: Long) {
        sender?.apply {
            val commandHeightPx = dpToPxFloat(50)
            var selectedIndex = 0
            (tag as? Int)?.let { index ->
                selectedIndex = index
                val layoutTopForCommand = innerLayout ?: return

                // 表示中のコマンドビューの行番号
                var hkNumber: Int? = null
                for (index in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListCommandView) {
                        hkNumber = child.tag as? Int
                    }
                }

                var n = sender.bottom

                if (hkNumber != null && hkNumber <= selectedIndex) {
                    n -= commandHeightPx.toInt()
                }

                // display: sender.height / hide: 0
                var firstY = n
                var commandView: View? = null
                if (display) {
                    val inflater = LayoutInflater.from(this@NGListFragment.context)
                    val params =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                    commandView = inflater.inflate(R.layout.view_command, null, false)
                    (commandView as NGListCommandView).setListener(object :
                        NGListCommandView.Listener {
                        override fun getNumberOfCommands(): Int {
                            return commandList(selectedIndex)?.size ?: 0
                        }

                        override fun getCommandText(index: Int): String {
                            return commandList(selectedIndex)?.getOrNull(index) ?: ""
                        }

                        override fun onSelectCommand(index: Int) {
                            selectedIndex.let {
                                this@NGListFragment.onSelectCommand(it, index)
                            }
                        }
                    })
                    commandView.layoutParams = params
                    commandView.tag = sender.tag
                    layoutTopForCommand.addView(commandView)

                    rowViews.forEach { (_, rowView) ->
                        rowView.bringToFront()
                    }

                    commandView.setPosition(y = firstY)
                } else {
                    // 隠すときには全て無選択へ
                    selectedIndex = Int.MAX_VALUE
                }

                // This animator stays local, so the toggleAnimator field keeps the last
                // two-argument animation.
                val toggleAnimator = ValueAnimator.ofFloat(0f, 1f)
                val lastPositionMap = mutableMapOf<Int, Pair<Int, Int>>()
                rowViews.forEach { (rowIndex, rowView) ->
                    val row = rowView.tag as Int
                    val presentY = rowView.position!!.y
                    var larterY = row * heightForRow(0)
                    if (selectedIndex < row) {
                        larterY += commandHeightPx.toInt()
                    }
                    if (presentY != larterY) {
                        lastPositionMap[rowIndex] = Pair(presentY, larterY)
                    }

                    // 全ての横線表示
                    if (selectedIndex == row) {
                        rowView.setDisplayCommand(true)
                    } else {
                        rowView.setDisplayCommand(false)
                    }
                }

                toggleAnimator.apply {
                    duration = d
                    addUpdateListener { animation ->
                        val progress = animation.animatedValue as Float
                        commandView?.setSize(height = (commandHeightPx * progress).toInt())
                        for (j in 0 until layoutTopForCommand.childCount) {
                            val iv = layoutTopForCommand.getChildAt(j)
                            if (iv == commandView) {
                                continue
                            }
                            if (iv is NGListCommandView) {
                                iv.setSize(height = (commandHeightPx * (1f - progress)).toInt())
                            } else {
                                val indexForView = iv.tag as? Int?
                                if (indexForView != null) {
                                    lastPositionMap[indexForView]?.let { pair ->
                                        val position =
                                            pair.first + (pair.second - pair.first) * progress
                                        iv.setPosition(y = position.toInt())
                                    }
                                }
                            }
                        }
                    }
                    start()
                }
            }
        }
    }

    /**
     * Position-inquiry counterpart of toggleCommand. Under sender it opens a type-0 strip tall
     * enough for one command row plus one 50dp slot per history row, and lays the history rows
     * into those slots as type-1 NGListRow views. Earlier history rows and history strips are
     * removed at once. An earlier type-0 strip shrinks away over 300 ms and is removed at the end,
     * which also lowers isSelectRowOpenRunning. historyRows must not be null, even when closing.
     */
    protected fun toggleCommandHK(
        sender: NGListRow?,
        display: Boolean,
        historyRows: List<BaseRow>? = null
    ) {
        sender?.apply {
            val commandHeightPx = dpToPxFloat(50)
            // Example: three history rows at 100 px per 50dp shift the rows below the selection by
            // 400 px.
            val commandHeightLaterPx = commandHeightPx * (historyRows!!.size + 1)
            var selectedIndex = 0
            (tag as? Int)?.let { index ->
                selectedIndex = index
                val layoutTopForCommand = innerLayout ?: return
                // The header is told that no history row is open before anything else;
                // toggleCommandHistory sends true again when a history strip opens.
                EventBus.getDefault()
                    .post(InquiryFragment.HistoryRowOpenInOrderInquiryFragmentHeaderEvent(false))

                // 背景色を決める
                var mBackgroundColor = if (selectedIndex % 2 == 0) {
                    // The strip and history rows take the even or odd stripe color of the selected
                    // row.
                    ContextCompat.getColor(requireContext(), R.color.tableViewCellEvenBackgroundColor)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.tableViewCellOddBackgroundColor)
                }

                // ポジションリスト表示 スタイル判定
                // 当行選択以外すべての行の左右背景を非表示とする
                for (index in 0 until rowViews.size) {
                    // Only the selected row's side lines can stay visible, and only while opening.
                    if (index == selectedIndex) {
                        if (display) {
                            setSideLineInquiryPosition(selectedIndex, View.VISIBLE)
                        } else {
                            setSideLineInquiryPosition(selectedIndex, View.GONE)
                        }
                    } else {
                        setSideLineInquiryPosition(index, View.GONE)
                    }
                }

                // 表示中のコマンドビュー(type=0)の行番号
                var hkNumber: Int? = null
                for (index in 0 until layoutTopForCommand.childCount) {
                    var child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListCommandView) {
                        // Only the type-0 strip counts here; a type-1 strip's tag is a history
                        // index, not a row index.
                        if (child.getType() == 0) {
                            hkNumber = child.tag as? Int
                        }
                    }
                }

                var n = sender.bottom
                if (hkNumber != null && hkNumber <= selectedIndex) {
                    // historyRowFieldSize still holds the previous expansion's history count, so
                    // the sender's shift is undone by that many slots plus the strip. For example,
                    // a previous expansion with 2 history rows above the sender moves n up by 3
                    // slots.
                    if (historyRowFieldSize > 0) {
                        n -= commandHeightPx.toInt() * (historyRowFieldSize + 1)
                    } else {
                        n -= commandHeightPx.toInt()
                    }
                }

                // Updated only after the shift above has used the old value.
                if (historyRows.size <= 0 && display) {
                    historyRowFieldSize = 0
                } else {
                    historyRowFieldSize = historyRows.size
                }

                // Counts the type-1 children of the current expansion, history rows plus any
                // history strip.
                var count = 0
                for (index in 0 until layoutTopForCommand.childCount) {
                    var child = layoutTopForCommand.getChildAt(index)
                    if ((child is NGListRow && child.getType() == 1) || (child is NGListCommandView && child.getType() == 1)) {
                        count++
                    }
                }

                // 距離を決める（既存の履歴リストを考慮）
                for (index in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListRow) {
                        if (child.getType() == 0) {
                            // If a row above the sender shows its commands and a history strip is
                            // open, n is pulled up by one slot per type-1 child. The loop stops at
                            // the first such row.
                            if (child.isDisplayCommand()) {
                                val senderIndex = sender.tag as Int
                                val displayCommandIndex = child.tag as Int
                                if (senderIndex > displayCommandIndex) {
                                    if (historyCommandFieldOpen) {
                                        n -= commandHeightPx.toInt() * count
                                    }
                                    break
                                }
                            }
                        }
                    }
                }

                // 対象のrowを削除する(type=1)
                var removeTarget = mutableListOf<View>()
                // History rows and history strips are removed at once, without animation, before
                // the new expansion is built.
                for (index in 0 until layoutTopForCommand.childCount) {
                    var child = layoutTopForCommand.getChildAt(index)
                    if ((child is NGListCommandView && child.getType() == 1) || (child is NGListRow && child.getType() == 1)) {
                        removeTarget.add(child)
                    }
                }
                removeTarget.forEach {
                    layoutTopForCommand.removeView(it)
                }

                // display: sender.height / hide: 0
                var firstY = n
                var commandView: View? = null
                if (display) {
                    val inflater = LayoutInflater.from(this@NGListFragment.context)
                    val params =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                    // view_command2 must contain view_command2_area and both side-line views,
                    // because they are used without null checks.
                    commandView = inflater.inflate(R.layout.view_command2, null, false)
                    if (commandView != null) {
                        val view_command2_area = commandView.findViewById<LinearLayout>(R.id.view_command2_area)
                        view_command2_area.setBackgroundColor(mBackgroundColor)
                        setSideLineCommand2(
                            commandView,
                            View.VISIBLE
                        )
                    }
                    (commandView as NGListCommandView).setListener(object :
                        NGListCommandView.Listener {
                        override fun getNumberOfCommands(): Int {
                            return commandList(selectedIndex)?.size ?: 0
                        }

                        override fun getCommandText(index: Int): String {
                            return commandList(selectedIndex)?.getOrNull(index) ?: ""
                        }

                        override fun onSelectCommand(index: Int) {
                            selectedIndex?.let {
                                this@NGListFragment.onSelectCommand(it, index)
                            }
                        }
                    })
                    commandView.layoutParams = params
                    commandView.tag = sender.tag
                    commandView.setType(0)
                    layoutTopForCommand.addView(commandView)

                    // 履歴リストの表示
                    var row: NGListRow
                    // One history row per entry, tagged with its index in historyRows and marked
                    // type 1, so the main-row loops skip it.
                    for (index in historyRows.indices) {
                        row = inflater.inflate(
                            R.layout.row_inquiry_order2,
                            null
                        ) as NGListRow
                        row.tag = index
                        row.setType(1)
                        val orderInquiryRow = row.findViewById<OrderInquiryRowView>(R.id.row_view)
                        val commandHeightPxInt = dpToPxFloat(50).toInt()
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            commandHeightPxInt
                        ).apply {
                            // Slots are counted in 50dp units. Rows 0..selectedIndex fill the
                            // first slots, the strip takes selectedIndex + 1, and history row i
                            // takes selectedIndex + 2 + i; for example, selected row 3 puts its
                            // first history row in slot 5.
                            topMargin = commandHeightPxInt * (selectedIndex + 2 + index)
                        }
                        row.layoutParams = params
                        orderInquiryRow.setResultRow(historyRows.get(index))
                        orderInquiryRow.setBackgroundColor(mBackgroundColor)
                        row.setListener(object : NGListRow.Listener {
                            // Tapping a history row remembers its order number and view, then
                            // opens that row's history strip over 300 ms.
                            override fun onSelectRow(historyRowView: NGListRow) {
                                val historyRow = historyRows[index]
                                if (historyRow is APIGetOrderHistory.Row) {
                                    selectedOrderUniqueNumber = historyRow.orderUniqueNumber ?: ""
                                }
                                selectedHistoryRow = historyRowView
                                toggleCommandHistory(historyRowView, 300, historyRow, sender, index, mBackgroundColor)
                            }

                            override fun onLongPressRow(historyRowView: NGListRow) {}

                            override fun onDeselectCommand(historyRowView: NGListRow) {}
                        })
                        layoutTopForCommand.addView(row)
                    }

                    rowViews.forEach { (_, rowView) ->
                        rowView.bringToFront()
                    }

                    commandView.setPosition(y = firstY)
                } else {
                    // 隠すときには全て無選択へ
                    selectedIndex = Int.MAX_VALUE
                }


                val lastPositionMap = mutableMapOf<Int, Pair<Int, Int>>()
                rowViews.forEach { (rowIndex, rowView) ->
                    val row = rowView.tag as Int
                    val presentY = rowView.position!!.y
                    var larterY = row * heightForRow(0)
                    if (selectedIndex < row) {
                        // Rows below the selection make room for the whole expansion, strip plus
                        // history rows.
                        larterY += commandHeightLaterPx.toInt()
                    }
                    if (presentY != larterY) {
                        lastPositionMap[rowIndex] = Pair(presentY, larterY)
                    }

                    // 全ての横線表示
                    if (selectedIndex == row) {
                        rowView.setRowSelected(true, false)
                        rowView.setRowSelecting(false)
                        rowView.setDisplayCommand(true)
                    } else {
                        rowView.setRowSelected(false, false)
                        rowView.setDisplayCommand(false)
                    }
                }

                val toggleAnimator = ValueAnimator.ofFloat(0f, 1f)
                toggleAnimator.apply {
                    duration = 300
                    addUpdateListener { animation ->
                        val progress = animation.animatedValue as Float
                        // The new strip grows to the full expansion height while an older type-0
                        // strip shrinks from that height. Only type-0 rows move; history rows keep
                        // the margins they were given.
                        commandView?.setSize(height = (commandHeightLaterPx * progress).toInt())
                        for (j in 0 until layoutTopForCommand.childCount) {
                            val iv = layoutTopForCommand.getChildAt(j)
                            if (iv == commandView) {
                                continue
                            }
                            if (iv is NGListCommandView) {
                                if (iv.getType() == 0) {
                                    iv.setSize(height = (commandHeightLaterPx * (1f - progress)).toInt())
                                }
                            } else if (iv is NGListRow) {
                                if (iv.getType() == 0) {
                                    val indexForView = iv.tag as? Int?
                                    if (indexForView != null) {
                                        lastPositionMap[indexForView]?.let { pair ->
                                            val position =
                                                pair.first + (pair.second - pair.first) * progress
                                            iv.setPosition(y = position.toInt())
                                        }
                                    }
                                }
                            }
                        }
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            // 閉じ終わったコマンドビュー(type=0)を取り除く
                            val removeTarget = mutableListOf<View>()
                            for (j in 0 until layoutTopForCommand.childCount) {
                                val child = layoutTopForCommand.getChildAt(j)
                                if (child is NGListCommandView && child.getType() == 0 && child != commandView) {
                                    removeTarget.add(child)
                                }
                            }
                            removeTarget.forEach {
                                layoutTopForCommand.removeView(it)
                            }
                            // Lowers the flag raised by onSelectRow or closeToggleCommandHK,
                            // letting reloadData run again in position-inquiry mode.
                            isSelectRowOpenRunning = false
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    start()
                }

                // Right after a new expansion, no history strip counts as open; tapping a history
                // row sets both values again.
                selectedOrderUniqueNumber = ""
                historyCommandFieldOpen = false
            }
        }
    }

    /**
     * View of the history row last tapped; the four-argument toggleCommandHK passes it on when
     * reopening that row's strip.
     */
    var selectedHistoryRow: NGListRow? = null
    /**
     * History-row count of the expansion currently laid out; the next toggleCommandHK reads it to
     * undo the sender's shift.
     */
    var historyRowFieldSize = 0
    /**
     * True while a history strip is open under a history row; toggleCommandHK then treats the
     * type-1 children as extra height above later rows.
     */
    var historyCommandFieldOpen = false
    /**
     * The setter is renamed so it does not clash on the JVM with setSelectSettlementMode below.
     * While true, taps call onSelectRow(index) even when useCommandOnTap is set.
     */
    @set:JvmName("setSelectSettlementModeValue") var isSelectSettlementMode = false
    fun setSelectSettlementMode(mode: Boolean) { isSelectSettlementMode = mode }
    /**
     * The getter is renamed so it does not clash with the isPositionInquiryOpen() function below.
     * When true, tap, reload and deselect take the history-aware paths.
     */
    @get:JvmName("isPositionInquiryOpenValue") var isPositionInquiryOpen = false
    @get:JvmName("isPositionSummaryOpenValue") var isPositionSummaryOpen = false
    fun isPositionInquiryOpen() = isPositionInquiryOpen
    fun isPositionSummaryOpen() = isPositionSummaryOpen
    @get:JvmName("isContractInquiryOpenValue") var isContractInquiryOpen = false
    fun isContractInquiryOpen() = isContractInquiryOpen
    /**
     * Only read here, in reloadData's early-return check alongside isSelectRowOpenRunning.
     */
    var isSelectRowOpenRunning2 = false

    /**
     * Rebuilds the expansion for sender with the given duration; reloadData calls it with 0 to put
     * the expansion back after new data. Unlike the three-argument form, it removes all strips of
     * both types and the history rows at once, and sends no header event up front. It attaches no
     * end listener, so it never lowers isSelectRowOpenRunning. Afterwards it reopens the history
     * strip whose order number matches selectedOrderUniqueNumber.
     */
    protected fun toggleCommandHK(
        sender: NGListRow?,
        display: Boolean,
        d: Long,
        historyRows: List<BaseRow>? = null
    ) {
        sender?.apply {
            val commandHeightPx = dpToPxFloat(50)
            val commandHeightLaterPx = commandHeightPx * (historyRows!!.size + 1)
            var selectedIndex = 0
            (tag as? Int)?.let { index ->
                selectedIndex = index
                val layoutTopForCommand = innerLayout ?: return

                // 背景色を決める
                var mBackgroundColor = if (selectedIndex % 2 == 0) {
                    ContextCompat.getColor(requireContext(), R.color.tableViewCellEvenBackgroundColor)
                } else {
                    ContextCompat.getColor(requireContext(), R.color.tableViewCellOddBackgroundColor)
                }

                // ポジションリスト表示 スタイル判定
                setSideLineInquiryPosition(selectedIndex, View.VISIBLE)

                // 表示中のコマンドビューの行番号
                var hkNumber: Int? = null
                for (index in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListCommandView) {
                        hkNumber = child.tag as? Int
                    }
                }

                // With a strip at or above the sender, the new strip starts one 50dp slot higher;
                // for example, bottom 700 becomes 600 with 100 px slots.
                val n = sender.bottom
                var firstY = n
                if (hkNumber != null && hkNumber <= selectedIndex) {
                    firstY -= commandHeightPx.toInt()
                }

                // 既存のコマンドビューと履歴row(type=1)を削除する
                val removeTarget = mutableListOf<View>()
                for (index in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(index)
                    // Every strip is removed, type 0 and type 1, because nothing here animates
                    // them closed.
                    if (child is NGListCommandView || (child is NGListRow && child.getType() == 1)) {
                        removeTarget.add(child)
                    }
                }
                removeTarget.forEach {
                    layoutTopForCommand.removeView(it)
                }

                // display: sender.height / hide: 0
                var commandView: View? = null
                if (display) {
                    val inflater = LayoutInflater.from(this@NGListFragment.context)
                    val params =
                        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                    commandView = inflater.inflate(R.layout.view_command2, null, false)
                    if (commandView != null) {
                        val view_command2_area = commandView.findViewById<LinearLayout>(R.id.view_command2_area)
                        view_command2_area.setBackgroundColor(mBackgroundColor)
                        setSideLineCommand2(
                            commandView,
                            View.VISIBLE
                        )
                    }
                    (commandView as NGListCommandView).setListener(object :
                        NGListCommandView.Listener {
                        override fun getNumberOfCommands(): Int {
                            return commandList(selectedIndex)?.size ?: 0
                        }

                        override fun getCommandText(index: Int): String {
                            return commandList(selectedIndex)?.getOrNull(index) ?: ""
                        }

                        override fun onSelectCommand(index: Int) {
                            selectedIndex?.let {
                                this@NGListFragment.onSelectCommand(it, index)
                            }
                        }
                    })
                    commandView.layoutParams = params
                    commandView.tag = sender.tag
                    commandView.setType(0)
                    layoutTopForCommand.addView(commandView)

                    // 履歴リストの表示
                    var row: NGListRow
                    for (index in historyRows.indices) {
                        row = (inflater.inflate(
                            R.layout.row_inquiry_order2,
                            null
                        ) as? NGListRow)!!
                        row.tag = index
                        row.setType(1)
                        val orderInquiryRow = row.findViewById<OrderInquiryRowView>(R.id.row_view)
                        val commandHeightPxInt = dpToPxFloat(50).toInt()
                        val params = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            commandHeightPxInt
                        ).apply {
                            topMargin = commandHeightPxInt * (selectedIndex + 2 + index)
                        }
                        row.layoutParams = params
                        orderInquiryRow.setResultRow(historyRows.get(index))
                        orderInquiryRow.setBackgroundColor(mBackgroundColor)
                        row.setListener(object : NGListRow.Listener {
                            override fun onSelectRow(historyRowView: NGListRow) {
                                val historyRow = historyRows[index]
                                if (historyRow is APIGetOrderHistory.Row) {
                                    selectedOrderUniqueNumber = historyRow.orderUniqueNumber ?: ""
                                }
                                selectedHistoryRow = historyRowView
                                toggleCommandHistory(historyRowView, 300, historyRow, sender, index, mBackgroundColor)
                            }

                            override fun onLongPressRow(historyRowView: NGListRow) {}

                            override fun onDeselectCommand(historyRowView: NGListRow) {}
                        })
                        layoutTopForCommand.addView(row)
                    }

                    rowViews.forEach { (_, rowView) ->
                        rowView.bringToFront()
                    }

                    commandView.setPosition(y = firstY)
                } else {
                    // 隠すときには全て無選択へ
                    selectedIndex = Int.MAX_VALUE
                }


                val lastPositionMap = mutableMapOf<Int, Pair<Int, Int>>()
                rowViews.forEach { (rowIndex, rowView) ->
                    val row = rowView.tag as Int
                    val presentY = rowView.position!!.y
                    var larterY = row * heightForRow(0)
                    if (selectedIndex < row) {
                        larterY += commandHeightLaterPx.toInt()
                    }
                    if (presentY != larterY) {
                        lastPositionMap[rowIndex] = Pair(presentY, larterY)
                    }

                    // 全ての横線表示
                    if (selectedIndex == row) {
                        // Only the command-shown flag changes here; the selected flags set by the
                        // earlier tap stay as they were.
                        rowView.setDisplayCommand(true)
                    } else {
                        rowView.setDisplayCommand(false)
                    }
                }

                val toggleAnimator = ValueAnimator.ofFloat(0f, 1f)
                toggleAnimator.apply {
                    duration = d
                    addUpdateListener { animation ->
                        val progress = animation.animatedValue as Float
                        commandView?.setSize(height = (commandHeightLaterPx * progress).toInt())
                        for (j in 0 until layoutTopForCommand.childCount) {
                            val iv = layoutTopForCommand.getChildAt(j)
                            if (iv == commandView) {
                                continue
                            }
                            if (iv is NGListCommandView) {
                                if (iv.getType() == 0) {
                                    iv.setSize(height = (commandHeightLaterPx * (1f - progress)).toInt())
                                }
                            } else if (iv is NGListRow) {
                                if (iv.getType() == 0) {
                                    val indexForView = iv.tag as? Int?
                                    if (indexForView != null) {
                                        lastPositionMap[indexForView]?.let { pair ->
                                            val position =
                                                pair.first + (pair.second - pair.first) * progress
                                            iv.setPosition(y = position.toInt())
                                        }
                                    }
                                }
                            }
                        }
                    }
                    start()
                }

                var setView = false
                // A matching history entry reopens its strip with duration 0 through
                // selectedHistoryRow. An entry that is not an APIGetOrderHistory.Row ends the
                // method at once and skips the header update below.
                for ((index, row) in historyRows.withIndex()) {
                    if (row is APIGetOrderHistory.Row) {
                        if (selectedOrderUniqueNumber == row.orderUniqueNumber) {
                            toggleCommandHistory(
                                selectedHistoryRow,
                                0,
                                historyRows[index],
                                sender,
                                index,
                                mBackgroundColor
                            )
                            setView = true
                        }
                    } else {
                        return
                    }
                }
                // Nothing matched while an order number is still remembered, so the history strip
                // is reported closed.
                if (!setView && selectedOrderUniqueNumber != "") {
                    historyCommandFieldOpen = false
                    EventBus.getDefault()
                        .post(InquiryFragment.HistoryRowOpenInOrderInquiryFragmentHeaderEvent(false))
                }
            }
        }
    }

    /**
     * Opens a 50dp type-1 strip for the history row at position index under originSender, and
     * shifts the history rows so the strip fits. It then marks the history strip open and tells
     * the header. Without an Int tag on originSender nothing happens. The strip offers the three
     * history commands and passes the chosen one to historyOnSelectCommand with historyRow.
     */
    fun toggleCommandHistory(
        sender: NGListRow?,
        d: Long,
        historyRow: BaseRow,
        originSender: NGListRow,
        index: Int,
        rowColor: Int
    ) {
        sender?.apply {
            val commandHeightPx = dpToPxFloat(50)
            val selectedIndex = originSender.tag as? Int ?: return
            // Slot of the tapped history row in 50dp units, matching the topMargin set in
            // toggleCommandHK. For example, main row 3 and history row 1 give slot 6, which is y =
            // 600 with 100 px slots.
            var controlIndex = selectedIndex + 2 + index
            val com2Color = rowColor

            innerLayout?.let { layoutTopForCommand ->
                // 表示中の履歴コマンドビュー(type=1)の番号
                var hkNumber: Int? = null
                for (index in 0 until layoutTopForCommand.childCount) {
                    var child = layoutTopForCommand.getChildAt(index)
                    if (child is NGListCommandView) {
                        // Only an open history strip is searched for; its tag is a history index.
                        if (child.getType() == 1) {
                            hkNumber = child.tag as? Int
                        }
                    }
                }

                val commandHeightPxInt = dpToPxFloat(50).toInt()
                var n = controlIndex * commandHeightPxInt

                // display: sender.height / hide: 0
                var firstY = n
                var commandView: View? = null
                val inflater = LayoutInflater.from(this@NGListFragment.context)
                val params =
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0)
                commandView = inflater.inflate(R.layout.view_command2, null, false)
                if (commandView != null) {
                    val view_command2_area = commandView.findViewById<LinearLayout>(R.id.view_command2_area)
                    view_command2_area.setBackgroundColor(com2Color)
                    setSideLineCommand2(
                        commandView,
                        View.VISIBLE
                    )
                }
                (commandView as NGListCommandView).setListener(object :
                    NGListCommandView.Listener {
                    override fun getNumberOfCommands(): Int {
                        return historyCommandList()?.size ?: 0
                    }

                    override fun getCommandText(index: Int): String {
                        return historyCommandList()?.getOrNull(index) ?: ""
                    }

                    override fun onSelectCommand(index: Int) {
                        // The cast throws if historyRow is not an APIGetOrderHistory.Row.
                        historyOnSelectCommand(index, historyRow as APIGetOrderHistory.Row)
                    }
                })
                commandView.layoutParams = params
                commandView.tag = index
                commandView.setType(1)
                layoutTopForCommand.addView(commandView)

                // 子ビューの番号ごとの移動前後の位置
                val lastPositionMap = mutableMapOf<Int, Pair<Int, Int>>()
                // Keyed by child position in innerLayout, so the keys hold only while no child is
                // added or removed. The new strip was added before this loop and is counted too.
                for (childIndex in 0 until layoutTopForCommand.childCount) {
                    val child = layoutTopForCommand.getChildAt(childIndex)
                    val setPositionY = child.position!!.y
                    // With no history strip open, each history row at or above the tapped index
                    // moves up one slot and later ones stay. Main rows get a pair with equal ends,
                    // so they do not move. Example with 100 px slots, selected row 3, tapping
                    // history 1: history rows 0 and 1 go from 500 and 600 to 400 and 500, and the
                    // strip opens at 600.
                    if (hkNumber == null && child is NGListRow
                        && ((child.getType() == 0 && (originSender.tag as Int) < (child.tag as Int)) || child.getType() == 1)
                    ) {
                        var laterY = setPositionY + commandHeightPxInt
                        if (child.getType() == 1 && index >= (child.tag as Int)) {
                            laterY -= commandHeightPxInt
                        }
                        lastPositionMap[childIndex] = Pair(setPositionY, laterY - commandHeightPxInt)
                    } else if (hkNumber != null && child is NGListRow && child.getType() == 1) {
                        historyCommandFieldOpen = true
                        if (index > hkNumber && hkNumber < (child.tag as Int) && index >= (child.tag as Int)) {
                            lastPositionMap[childIndex] = Pair(setPositionY, setPositionY - commandHeightPxInt)
                        }
                        if (index < hkNumber && index < (child.tag as Int) && hkNumber >= (child.tag as Int)) {
                            lastPositionMap[childIndex] = Pair(setPositionY, setPositionY + commandHeightPxInt)
                        }
                    }
                    // Children that do not move get a pair with equal ends, so every child has an
                    // entry.
                    if (lastPositionMap[childIndex] == null) {
                        lastPositionMap[childIndex] = Pair(setPositionY, setPositionY)
                    }
                    // The tapped history view is marked selected; every other row, main or
                    // history, is deselected.
                    if (child is NGListRow && child.getType() == 1 && index == (child.tag as Int)) {
                        sender.setRowSelected(true, false)
                        sender.setRowSelecting(false)
                    } else if (child is NGListRow) {
                        child.setRowSelected(false, false)
                    }
                }

                commandView.setPosition(y = firstY)

                val toggleAnimator = ValueAnimator.ofFloat(0f, 1f)
                toggleAnimator.apply {
                    duration = d
                    addUpdateListener { animation ->
                        val progress = animation.animatedValue as Float
                        commandView?.setSize(height = (commandHeightPx * progress).toInt())
                        for (j in 0 until layoutTopForCommand.childCount) {
                            val iv = layoutTopForCommand.getChildAt(j)
                            if (iv == commandView) {
                                continue
                            }
                            if (iv is NGListCommandView) {
                                if (iv.getType() == 1) {
                                    iv.setSize(height = (commandHeightPx * (1f - progress)).toInt())
                                }
                            } else if (iv is NGListRow) {
                                val indexForView = iv.tag as? Int?
                                if (indexForView != null) {
                                    // Looked up by child position j, unlike the other toggles,
                                    // which match by tag.
                                    lastPositionMap[j]?.let { pair ->
                                        val position =
                                            pair.first + (pair.second - pair.first) * progress
                                        iv.setPosition(y = position.toInt())
                                    }
                                }
                            }
                        }
                    }
                    addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) {}

                        override fun onAnimationEnd(animation: Animator) {
                            // 閉じ終わった履歴コマンドビュー(type=1)を取り除く
                            val removeTarget = mutableListOf<View>()
                            for (j in 0 until layoutTopForCommand.childCount) {
                                val child = layoutTopForCommand.getChildAt(j)
                                if (child is NGListCommandView && child.getType() == 1 && child != commandView) {
                                    removeTarget.add(child)
                                }
                            }
                            removeTarget.forEach {
                                layoutTopForCommand.removeView(it)
                            }
                        }

                        override fun onAnimationCancel(animation: Animator) {}

                        override fun onAnimationRepeat(animation: Animator) {}
                    })
                    start()
                }
                historyCommandFieldOpen = true
                EventBus.getDefault()
                    .post(InquiryFragment.HistoryRowOpenInOrderInquiryFragmentHeaderEvent(true))
            }
        }
    }

    /**
     * Labels for the history strip; their order must match the command indices handled in
     * historyOnSelectCommand.
     */
    private fun historyCommandList(): Array<String>? {
        return arrayOf(
            getLocalized("OrderDetail"),
            getLocalized("OrderCorrect"),
            getLocalized("OrderCancel")
        )
    }

    /**
     * Index 0 opens the order detail with the whole row bundled. Index 1 opens the order screen
     * with the order group number, and index 2 opens the order confirmation with that number as
     * the cancel target. All use request code 0, other indices do nothing, and without a context
     * nothing starts.
     */
    private fun historyOnSelectCommand(commandIndex: Int, row: APIGetOrderHistory.Row) {
        val mContext = context ?: return
        when (commandIndex) {
            0 -> {
                startActivityForResult(RelayActivity.createIntent(
                    mContext,
                    RelayTarget.ORDER_DETAIL,
                    Bundle().apply { putBundle(ArgumentKeys.ROW, row.toBundle()) },
                    "order_detail"
                ), 0)
            }
            1 -> {
                startActivityForResult(RelayActivity.createIntent(
                    mContext,
                    RelayTarget.ORDER,
                    Bundle().apply {
                        putString(ArgumentKeys.ORDER_GROUP_NUMBER, row.orderGroupNumber)
                    }
                ), 0)
            }
            2 -> {
                startActivityForResult(RelayActivity.createIntent(
                    mContext,
                    RelayTarget.ORDER_CONFIRM,
                    Bundle().apply {
                        putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, row.orderGroupNumber)
                    }
                ), 0)
            }
        }
    }

    private fun setSideLineCommand2(commandView: View, visibility: Int) {
        val view_command2_line_left = commandView.findViewById<LinearLayout>(R.id.view_command2_line_left)
        val view_command2_line_right = commandView.findViewById<LinearLayout>(R.id.view_command2_line_right)
        view_command2_line_left.visibility = visibility
        view_command2_line_right.visibility = visibility
    }

    /**
     * Works only on cached main rows; a missing row or missing line views are skipped through the
     * ?. calls.
     */
    private fun setSideLineInquiryPosition(selectedIndex: Int, visibility: Int) {
        var lineLeft = rowViews.get(selectedIndex)?.findViewById<LinearLayout>(R.id.inquiry_position_row_line_left)
        var lineRight = rowViews.get(selectedIndex)?.findViewById<LinearLayout>(R.id.inquiry_position_row_line_right)

        lineLeft?.visibility = visibility
        lineRight?.visibility = visibility
    }

    /**
     * Returns the first through last rows whose spans overlap the scrolled window, or null when
     * none do or there is no list view. Rows are scanned in order, and the scan stops at the first
     * non-overlapping row after a hit, so the result is one unbroken run. Example: scrollY 250 and
     * height 300 with 100 px rows give the window 250..550 and the result 2..5, since row 5 spans
     * 500..600 and row 6 starts at 600.
     */
    protected fun visibleIndexRange(): IntRange? {
        val cacheTargetScrollView = ngListView ?: return null

        val viewMinY = cacheTargetScrollView.getScrollY()
        val viewMaxY = viewMinY + cacheTargetScrollView.getHeight()
        var first: Int? = null
        var last: Int? = null
        for (index in 0 until numberOfRows()) {
            val pair = heightTable[index] ?: continue
            val itemMinY = pair.first
            val itemMaxY = pair.first + pair.second

            if (first == null) {
                if (checkOverlap(viewMinY, viewMaxY, itemMinY, itemMaxY)) {
                    first = index
                    last = index
                }
            } else {
                if (checkOverlap(viewMinY, viewMaxY, itemMinY, itemMaxY)) {
                    last = index
                } else {
                    break
                }
            }
        }
        if (first == null)
            return null
        return IntRange(first!!, last!!)
    }

    /**
     * height is the content height, and scrollY is the offset to judge, or the list's own offset
     * when null. Example: content 2000 and view 800 leave 1200 px to scroll. Offset 0 shows only
     * the bottom cover, 600 shows both, 1200 shows only the top, and a list that fits shows
     * neither. An offset outside 0..1200 leaves the covers as they are, and a height of 0 skips
     * the check.
     */
    fun listCoverJudgment(height: Int, scrollY: Int?) {
        if (useScrollableIcon) {
            if (height != 0) {
                // 現在のスクロール位置
                val listHeightPx = scrollY ?: ngListView!!.scrollY
                // 表示領域の高さ
                val listDisplayHeightPx = requireView().measuredHeight
                // スクロール可能な量
                val scrollHeight = height - listDisplayHeightPx
                if (listHeightPx == 0) {
                    if (scrollHeight <= 0) {
                        // listが一ページ表示の時はrefreshとendのカーテンを非表示にする
                        listCoverControl(3)
                    } else {
                        listCoverControl(1)
                    }
                } else if (listHeightPx > 0 && listHeightPx < scrollHeight) {
                    listCoverControl(0)
                } else if (listHeightPx == scrollHeight) {
                    listCoverControl(2)
                }
            }
        }
    }

    /**
     * Type 0 shows both covers, 1 the bottom only, 2 the top only, and 3 neither; any other value
     * changes nothing.
     */
    private fun listCoverControl(type: Int) {
        when (type) {
            0 -> {
                listTopCover?.visibility = View.VISIBLE
                listBottomCover?.visibility = View.VISIBLE
            }
            1 -> {
                listTopCover?.visibility = View.GONE
                listBottomCover?.visibility = View.VISIBLE
            }
            2 -> {
                listTopCover?.visibility = View.VISIBLE
                listBottomCover?.visibility = View.GONE
            }
            3 -> {
                listTopCover?.visibility = View.GONE
                listBottomCover?.visibility = View.GONE
            }
        }
    }

    // MARK: - Private Methods
    private fun setupList() {
        // Creates innerLayout once per view and installs the scroll listener that refreshes
        // appearing rows and the covers, taking the list's first child's measured height as the
        // content height. The full rebuild is posted to the main-thread queue rather than run
        // inline, and this happens on every start.
        val mContext = context ?: return
        if (innerLayout == null) {
            innerLayout = FrameLayout(mContext)
            ngListView?.addView(innerLayout)
            ngListView?.onNGScrollChanged = object : OnNGScrollChangeListener {
                override fun onScrollChanged(x: Int, y: Int, xOld: Int, yOld: Int) {
                    refreshVisibleRows()
                    listCoverJudgment(ngListView!!.getChildAt(0).measuredHeight, y)
                }
            }
        }
        Handler().post {
            lastVisibleIndexRange = null
            reloadData(true)
        }
    }

    /**
     * Example: heights 100, 150 and 100 give (0,100), (100,150) and (250,100). Entries at or past
     * the row count left from an earlier, longer table are kept, but the readers only look below
     * numberOfRows().
     */
    private fun calculateHeightTable() {
        val n = numberOfRows()
        var y = 0
        for (index in 0 until n) {
            val h = heightForRow(index)
            heightTable[index] = Pair(y, h)
            y += h
        }
    }

    /**
     * Calls onAppearRow for rows in the visible range, plus the row just above it, that were not
     * in the last range. While the list is scrolling and the range is unchanged, it returns early.
     * force ignores the last range, so every visible row appears again. At the top, the extra
     * index is -1, which has no cached row.
     */
    protected fun refreshVisibleRows(force: Boolean = false) {
        val visibleRange = visibleIndexRange()
        val lastVisibleIndexRange = if (!force) lastVisibleIndexRange else null
        if (visibleRange != null
            && lastVisibleIndexRange != null
            && visibleRange == lastVisibleIndexRange
        ) {
            if (ngListView?.isScrolling == true) {
                return
            }
        }

        visibleRange?.apply {
            for (index in first - 1..last) {
                if (lastVisibleIndexRange == null || !lastVisibleIndexRange.contains(index)) {
                    rowViews[index]?.let { row ->
                        onAppearRow(row, index)
                    }
                }
            }
        }
        this.lastVisibleIndexRange = visibleRange
    }

    /**
     * Closed-interval overlap: touching ends count, so a row that starts exactly at the window's
     * bottom edge is treated as visible.
     */
    private fun checkOverlap(a0: Int, a1: Int, b0: Int, b1: Int): Boolean {
        return a0 <= b1 && b0 <= a1
    }

    /**
     * Returns the live cache, not a copy; changes made through it change which rows reloadData
     * reuses.
     */
    protected fun allRowViews(): MutableMap<Int, NGListRow> {
        return rowViews
    }

    fun endPullToRefresh() {
        pullToRefreshView?.setRefreshing(false)
    }

    override fun setLastUpdatedTimeText(text: String) {
        if (this.useFloatingFooter) {
            floatingFooter?.text = text
        } else {
            super.setLastUpdatedTimeText(text)
        }
    }

    /**
     * illegalTime blanks the label, and 0 keeps the floating footer's current text, or blank
     * without a floating footer. Any other value is formatted. Only the shown text is updated
     * here; the getter still reports the parent's value.
     */
    override var updatedTime: Long
        get() = super.updatedTime
        set(value) {
            val time = when (value) {
                illegalTime -> ""
                0L -> floatingFooter?.text?.toString() ?: ""
                else -> {
                    value.toStringYMDHMS()
                }
            }
            setLastUpdatedTimeText(time)
        }

    // MARK: - Overrides
    override fun onError(api: API, error: String) {
        // Any API error also stops the pull-to-refresh spinner.
        super.onError(api, error)
        endPullToRefresh()
    }

    // MARK: - Event hundlers
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: DisableInternetAccessEvent) {
        // MAIN_ORDERED delivers the event on the main thread in posting order, so the spinner is
        // stopped there when internet access is disabled.
        endPullToRefresh()
    }
}
