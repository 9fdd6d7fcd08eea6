/*
 * Runs one page of the my-page screen: a scrollable grid of MyPage.NUMBER_OF_COLUMNS by
 * NUMBER_OF_ROWS cells holding panel views. Each panel's place is kept only in its FrameLayout
 * margins and is turned into cells on demand. load() rebuilds the panels from the JSON stored for
 * pageIndex, and save() writes them back. Turning isPanelEditing on pauses the panels, adds
 * tappable cell views and row insert/remove buttons, and lets the scroll view's touch listener
 * drag panels. Turning it off undoes this, saves, and restarts the panels. Panels queue chart and
 * index requests while startPanels starts them. These go out as two API calls, and onReceiveResult
 * routes the results back by panel uniqueID. Other screens are opened through RelayActivity, and
 * onRelayResult dispatches their replies by target and by the uniqueID in the tag.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Size
import jp.co.ixriria.ispeedfx.foundation.Store
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParam
import jp.co.ixriria.ispeedfx.foundation.extension.getFrameLayoutParams
import jp.co.ixriria.ispeedfx.foundation.extension.getPosition
import jp.co.ixriria.ispeedfx.foundation.extension.getRect
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.setSize
import jp.co.ixriria.ispeedfx.foundation.extension.toStackTraceString
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.HycosGetIndexes
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.assignFromBundle
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageCurrencyPairView
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

// 一意な番号を振るためのカウンタ
private var uqIndex = 1

class MyPageOnePageFragment : NGFragment(), MyPageItemView.Listener, MyPageGridView.Listener {

    override val layoutID: Int get() {
        return R.layout.fragment_my_page_one_page
    }

    /**
     * Each instance takes the next value of the file-level counter when it is created, so
     * instances in one process get distinct numbers. The value is used only in log lines.
     */
    val uq: Int = uqIndex++

    val myPageFragment: MyPageFragment
        get() = parentFragment as MyPageFragment

    /**
     * Set from the INDEX argument in onCreate and left at -1 when there are no arguments. It picks
     * the Store keys that load() and save() format.
     */
    var pageIndex: Int = -1

    val NUMBER_OF_ROWS = MyPage.NUMBER_OF_ROWS

    val NUMBER_OF_CHART_EXTRA_BARS = 50

    /**
     * The width of the row buttons at the left edge, and also how far they slide when they are
     * hidden or shown.
     */
    val LINE_BUTTON_WIDTH = dpToPx(50)

    /**
     * The inset in pixels on each side of a panel inside its cells. Positions add it once and
     * sizes subtract it twice. For example, with gridWidth 540, a one-column panel in column 0
     * sits at x 5 and is 530 wide, leaving a 10 px gap to its neighbor.
     */
    val ITEM_MARGIN = 5

    /**
     * The touch listener is installed on this view. Touch y plus its scrollY gives a point in
     * content coordinates.
     */
    var scrollView: MyPageScrollView? = null

    /**
     * The parent of every panel, cell view and row button. All positions in this class are margins
     * inside it.
     */
    private var contentView: MyPageFrameLayout? = null

    /**
     * A highlight over the cells a dragged panel would occupy. It is shown from touchMove and
     * hidden in touchUp.
     */
    private var dropTargetView: View? = null

    /**
     * These defaults are replaced in setupCommon. Every pixel-to-cell conversion divides by these
     * two values.
     */
    private var gridWidth: Int = 100

    private var gridHeight: Int = 54

    /**
     * Panels keyed by uniqueID. Chart and index requests, relay tags and result routing all use
     * this key. save() writes the panels in this map's iteration order.
     */
    var itemViews: MutableMap<Int, MyPageItemView> = mutableMapOf()

    /**
     * Cell views keyed by tagValue. The key x + y * 10 stays distinct only while there are at most
     * 10 columns.
     */
    private var gridViews: MutableMap<Int, MyPageGridView> = mutableMapOf()

    /**
     * The next uniqueID. It only grows, so ids are not reused after a panel is removed or
     * clearItems runs.
     */
    private var itemViewIndex: Int = 1

    private var chartDataManager: ChartDataManager? = null

    /**
     * The invoke ids of the running index call and chart call, with 0 meaning none.
     * onReceiveResult compares api.invokeID against them to tell the results apart.
     */
    private var indexInvokeID: Int = 0

    private var invokeID: Int = 0

    /**
     * One panel's chart request. It is kept so that chart data for a currency pair and period can
     * be delivered to the panel with uniqueID, on its own bid/ask side.
     */
    private class ChartDataRequest(
            val uniqueID: Int,
            val currencyPairCode: Int,
            period: Period,
            val bidAsk: BidAsk,
            numberOfBars: Int
    ) {
        /**
         * Converted once to the server's period code. onReceiveResult compares this converted
         * value with each data set's period.
         */
        val period: PeriodCode = period.toHayabusaPeriodCode()

        // The requested bar count is replaced by the configured value
        val numberOfBars: Int = Env.int_("NumberOfMiniChartRequestBars")
        fun toGetChartDataParam(): NGAPIGetChartData.NGAPIGetChartDataParam {
            return NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, period, numberOfBars)
        }
    }

    /**
     * Filled only while startPanels runs the panels. It is cleared on every start and every stop.
     */
    private var chartDataRequests: MutableList<ChartDataRequest> = arrayListOf()

    private class IndexDataRequest(val uniqueID: Int, val indexName: IndexName) {
        var updated: Long = 0
    }

    private var indexDataRequests: MutableList<IndexDataRequest> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { args ->
            pageIndex = args.getInt(ArgumentKeys.INDEX)
            App.hLog { "onCreate uq=${uq} page=${pageIndex} (state=${savedInstanceState != null}})" }
        }
    }

    /**
     * The order matters. Views are found first. setupCommon fixes the cell size before load()
     * places panels by cell, and setupScrollView then installs the drag handling on the scroll
     * view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        App.hLog { "onViewCreated uq=${uq} page=${pageIndex} (state=${savedInstanceState != null}})" }
        scrollView = view.findViewById(R.id.scroll_view)
        contentView = view.findViewById(R.id.content)
        dropTargetView = view.findViewById(R.id.drop_target)
        // The content starts empty, so load() is the only source of panels for a new view.
        contentView?.let {
            it.removeAllViews()
        }
        setupCommon()
        setupScrollView()
        load()
        // After loading, save() runs once for each streaming panel that carries ORDER_PARAM in its
        // parameters. Each call rewrites the stored page from the current views.
        for ((_, item) in itemViews) {
            if (item.itemName == "streamingPanel" && item.parameters.containsKey(StoreKeys.ORDER_PARAM)) {
                save()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Joins the tracking names of all panels that have one with colons. For example, panels with
     * "a" and "b" give "a:b"; with no such panel the value stays "none". The same text is sent
     * under both c18 and v18.
     */
    fun track() {
        var q: String = "none"
        for ((_, itemView) in itemViews) {
            val siteCatalyst = itemView.item?.siteCatalyst
            if (siteCatalyst != null) {
                q = if (q == "none") { siteCatalyst
                } else { "${q}:${siteCatalyst}"
                }
            }
        }
        SiteCatalyst.shared.track("mypage", "mypage", mapOf("c18" to q, "v18" to q))
    }

    private fun setupCommon() {
        val context = context ?: return
        // Each cell is half the display width wide. Its height is a quarter of that width, but at
        // least 60 dp. For example, a display 1080 px wide gives gridWidth 540 and gridHeight
        // max(135, 60 dp in pixels).
        gridWidth = displaySize().width / 2
        gridHeight = max(gridWidth / 4, dpToPx(60))

        val dropTargetDrawable = ContextCompat.getDrawable(context, R.drawable.rounded_view)!!
        // The drop target starts hidden and on top of the other children. setupGrids brings it to
        // the front again after it adds the cell views.
        dropTargetView?.let {
            it.visibility = View.INVISIBLE
            it.setBackgroundColor(Color.RED)
            it.bringToFront()
        }
    }

    private fun setupScrollView() {
        val scrollView = scrollView ?: return
        // The drag handlers' return value tells the scroll view whether the event was used. When
        // not editing, they return false and normal scrolling goes on. Other actions, such as a
        // cancel, are not handled.
        scrollView.setOnTouchListener { view, event ->
            view.overScrollMode = View.OVER_SCROLL_NEVER
            when(event.action) {
                MotionEvent.ACTION_DOWN -> {touchDown(event)}
                MotionEvent.ACTION_MOVE -> {touchMove(event)}
                MotionEvent.ACTION_UP -> {touchUp(event)}
                else -> {false}
            }
        }
    }

    /**
     * Used when editing ends. After this, hasItem and onTapGridView are no longer reached, because
     * no cell views are left to call them.
     */
    private fun removeGrids() {
        for ((_, gridView) in gridViews) {
            gridView.removeFromParent()
        }
        gridViews.clear()
    }

    /**
     * Creates one fully transparent MyPageGridView per cell, placed by the same margin rules as
     * panels, so taps on empty cells reach onTapGridView. Children added later are drawn on top,
     * so the panels and then the drop target are brought to the front again afterwards. Any cell
     * views left from an earlier call are removed first.
     */
    private fun setupGrids() {
        for ((_, gridView) in gridViews) {
            gridView.removeFromParent()
        }
        gridViews.clear()

        App.hLog { "OnePage setupGrids $pageIndex" }

        for (x in 0 until MyPage.NUMBER_OF_COLUMNS) {
            for (y in 0 until MyPage.NUMBER_OF_ROWS) {
                val gridView = MyPageGridView(context)
                val position = itemViewPosition(x, y)
                val size = itemViewSize(1, 1)
                val tag = tagValue(x, y)

                gridView.listener = this
                gridView.gx = x
                gridView.gy = y
                gridView.tag = tag
                gridView.visibility = View.VISIBLE
                gridView.alpha = 0F
                contentView?.addView(gridView)

                gridView.setPosition(position)
                gridView.setSize(size)
                gridView.invalidate()

                gridViews[tag] = gridView
            }
        }

        App.hLog { "OnePage setupGrids $pageIndex end gridViews=${gridViews.size}" }

        for ((_, itemView) in itemViews) {
            itemView.bringToFront()
        }

        dropTargetView?.bringToFront()
    }

    /**
     * Removes every panel from the content view and from the map. uniqueIDs keep counting from
     * itemViewIndex.
     */
    private fun clearItems() {
        for ((_, itemView) in itemViews) {
            contentView?.removeView(itemView)
        }
        itemViews.clear()
    }

    /**
     * Creates the panel's view, gives it the next uniqueID, and registers this fragment as both
     * its listeners. It then places the panel at cell (gx, gy) with a size of gxSize by gySize
     * cells. It returns null, adding nothing, when there is no content view or the item makes no
     * view. It does not check whether the cells are free.
     */
    private fun addItem(item: MyPageItem, gx: Int, gy: Int, isEditing: Boolean = true): MyPageItemView? {
        val contentView = contentView ?: return null
        val itemView = item.createView(layoutInflater, contentView) ?: return null

        itemView.uniqueID = itemViewIndex++
        itemView.listener = this
        itemView.setup()
        itemView.updateSkin()
        itemView.myPageItemListener = this

        // The panel is registered before it is placed, so the itemViewAt lookups in
        // refreshLineButtons can find it.
        itemViews[itemView.uniqueID] = itemView

        contentView.addView(itemView)
        itemView.setSize(itemViewSize(item.gxSize, item.gySize))
        itemView.setPosition(itemViewPosition(gx, gy))

        App.hLog { "${gx} ${gy} ${itemViewPosition(gx, gy)} ${itemViewSize(1, 1)}" }

        // Runs 500 ms later on the calling thread's looper. refreshLineButtons returns at once
        // unless the page is in editing mode at that time.
        Handler().postDelayed({
            itemView.isPanelEditing = isEditing
            refreshLineButtons()
        }, 500)

        return itemView
    }

    /**
     * Row buttons are the ImageButton children of the content view whose tag is neither a panel's
     * edit tag nor its remove tag. They are collected first and removed afterwards, so the
     * removals do not shift the child index loop. With animated true they first slide left by
     * LINE_BUTTON_WIDTH and are removed when the animator ends.
     */
    private fun removeAllLineButtons(animated: Boolean = true) {
        val contentView = contentView ?: return
        val buttons = arrayListOf<ImageButton>()
        for (i in 0 until contentView.childCount) {
            (contentView.getChildAt(i) as? ImageButton)?.let {
                if (it.tag != MyPageItemView.EDIT_BUTTON_TAG && it.tag != MyPageItemView.REMOVE_BUTTON_TAG) {
                    buttons.add(it)
                }
            }
        }
        val removeBlock = {
            for (button in buttons) {
                button.removeFromParent()
            }
        }
        if (animated) {
            val animator = ValueAnimator.ofInt(0, -LINE_BUTTON_WIDTH)
            animator.addUpdateListener {
                val value = it.animatedValue as Int
                for (button in buttons) {
                    (button.layoutParams as? FrameLayout.LayoutParams)?.let { param ->
                        param.leftMargin = value
                        button.layoutParams = param
                    }
                }
            }
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    removeBlock()
                }
            })
            animator.duration = 0L
            animator.start()
        } else {
            removeBlock()
        }
    }

    /**
     * Rebuilds the row buttons at the left edge from scratch. It does nothing outside editing
     * mode.
     */
    private fun refreshLineButtons(animated: Boolean = true) {
        if (!isPanelEditing)
            return

        // The old buttons are removed without animation, so each row has at most one button after
        // this call.
        removeAllLineButtons(false)

        // The buttons made so far in this pass, keyed by row. Rows are visited from the bottom up,
        // so it only holds rows below the current one.
        var dic = mutableMapOf<Int, ImageButton>()

        var itemAtOrBelow: Boolean = false
        var emptyRowAtOrBelow: Boolean = false

        // Rows are scanned bottom-up. itemAtOrBelow means some row at or below y holds an item,
        // emptyRowAtOrBelow means some row at or below y is empty, rowHasItem means row y holds an
        // item, and itemFromHigherRow means row y lies inside an item that starts in a higher row.
        // Rows below the lowest item get no button. An occupied row gets an insert button only when
        // an empty row exists below it to absorb the shift. An empty row above an item gets a remove
        // button.
        for (y in (0 until MyPage.NUMBER_OF_ROWS).reversed()) {
            var itemFromHigherRow: Boolean = false
            var rowHasItem: Boolean = false
            var maxSize: Int = 1

            for (x in 0 until MyPage.NUMBER_OF_COLUMNS) {
                // itemViewAt matches any panel whose frame covers this cell, so a tall panel that
                // starts higher up is also found for this row.
                val itemView = itemViewAt(x, y) ?: continue
                val location = itemView.getPosition() ?: Point(itemView.x.toInt(), itemView.y.toInt())
                // gy is the row where the panel starts. maxSize becomes the number of that panel's
                // rows left from y downward. For example, a 3-row panel starting at row 2 gives 3
                // seen from row 2 and 2 seen from row 3.
                val gy = gridXYFromViewLocation(location).y
                if (!itemFromHigherRow && gy != y) {
                    itemFromHigherRow = true
                }
                maxSize = maxSize.coerceAtLeast(itemView.gySize - (y - gy))
                rowHasItem = true
            }
            itemAtOrBelow = (itemAtOrBelow || rowHasItem)
            emptyRowAtOrBelow = (emptyRowAtOrBelow || !rowHasItem)
            if (itemAtOrBelow) {
                if (rowHasItem) {
                    if (!emptyRowAtOrBelow) {
                        continue
                    }
                    // The insert buttons already made for the lower rows this panel covers are
                    // taken off again, so a run of rows under one panel keeps one button at most.
                    // For example, maxSize 3 at row 2 removes the buttons at rows 3 and 4. A row
                    // inside a panel that started higher then gets no button of its own.
                    for (i in 0..(maxSize - 2)) {
                        val existing = dic[y + i + 1]
                        existing?.removeFromParent()
                    }
                    if (itemFromHigherRow) {
                        continue
                    }
                }
                val button = ImageButton(context)
                if (rowHasItem) {
                    button.setImageResource(R.drawable.btn_mypage_line_insert)
                    button.setBackgroundColor(getSkinColor("MyPageDraggingInsertItemColor"))
                } else {
                    button.setImageResource(R.drawable.btn_mypage_line_remove)
                    button.setBackgroundColor(getSkinColor("MyPageDraggingDeleteItemColor"))
                }
                button.setPadding(0, 0, 0, 0)
                button.scaleType = ImageView.ScaleType.FIT_CENTER
                // The sign of the tag picks the action and its size picks the row, and 0 is never
                // used. An insert at row 2 is tagged 3, and a remove at row 2 is tagged -3.
                button.tag = if (rowHasItem) y + 1 else -y - 1
                button.setOnClickListener {
                    val button2 = it as? ImageButton
                    val index = it.tag as? Int
                    if (button2 == null || index == null) {
                        return@setOnClickListener
                    }
                    when {
                        // The tag is turned back into a row: 3 inserts at row 2 and -3 removes row
                        // 2.
                        index > 0 -> {
                            onTapInsertLineButton(index - 1)
                        }
                        index < 0 -> {
                            onTapRemoveLineButton(index.absoluteValue - 1)
                        }
                    }
                }
                // The button is recorded under its row so that a panel met in a higher row can
                // remove it again.
                dic.set(y, button)
                contentView?.addView(button)

                button.getFrameLayoutParams()?.let {
                    it.width = LINE_BUTTON_WIDTH
                    it.height = gridHeight / 2
                    it.leftMargin = if (animated) LINE_BUTTON_WIDTH else 0
                    // The button is half a row tall and starts 3 px below its row's top. When
                    // animated, it starts LINE_BUTTON_WIDTH to the right, and
                    // setAllLineButtons(false) then sets every row button's leftMargin through the
                    // range from -LINE_BUTTON_WIDTH to 0.
                    it.topMargin = y * gridHeight + 3
                    button.layoutParams = it
                }
                if (animated) {
                    setAllLineButtons(false)
                }
            }
        }
    }


    /**
     * The drag-release animation. touchDown ends it and touchUp cancels it before starting a new
     * one, so an earlier release is finished before the panel is dragged again.
     */
    private var animator: ValueAnimator? = null

    /**
     * Non-null while a row insert or remove shift is running. Both tap handlers return at once
     * while it is set, and their end listeners clear it.
     */
    private var lineButtonAnimator: Animator? = null

    /**
     * Moves down one row every panel found in the unbroken run of occupied rows that starts at gy.
     * The scan stops at the first row with no panel; that empty row takes up the shift, and panels
     * below it stay where they are.
     */
    private fun onTapInsertLineButton(gy: Int) {
        if (lineButtonAnimator != null) {
            return
        }
        val viewsToMove = arrayListOf<Pair<MyPageItemView, Float>>()

        // 下半分にあるアイテムビューを全部下にずらす
        for (y in gy until MyPage.NUMBER_OF_ROWS) {
            var found = false
            for (x in 0 until MyPage.NUMBER_OF_COLUMNS) {
                val itemView = itemViewAt(x, y) ?: continue
                val param = itemView.getFrameLayoutParam()!!
                // The starting topMargin is captured before animating, so each frame sets origin
                // plus delta instead of adding to an already moved margin.
                val topMargin = param.topMargin.toFloat()
                viewsToMove.add(Pair(itemView, topMargin))
                found = true
            }
            if (!found) {
                break
            }
        }
        // The panels move by exactly one row height, so their new topMargin is still a whole row
        // plus ITEM_MARGIN.
        val animator = ValueAnimator.ofFloat(0F, gridHeight.toFloat())
        animator.addUpdateListener {
            val delta = it.animatedValue as Float
            for ((itemView, topMargin) in viewsToMove) {
                (itemView.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.topMargin = (topMargin + delta).toInt()
                    itemView.layoutParams = it
                }
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Rebuilding the row buttons and the panels' own buttons at the end puts them at
                // the new rows.
                refreshLineButtons(false)
                for (pair in viewsToMove) {
                    val itemView = pair.first
                    itemView.locateButtons()
                }
                lineButtonAnimator = null
            }
        })
        animator.duration = 0L
        animator.start()

        lineButtonAnimator = animator
    }

    /**
     * Moves up by one row height every panel found in any row below gy. The empty row gy is where
     * the freed space comes from.
     */
    private fun onTapRemoveLineButton(gy: Int) {
        if (lineButtonAnimator != null) {
            return
        }
        val viewsToMove = arrayListOf<Pair<MyPageItemView, Float>>()

        for (y in (gy + 1) until MyPage.NUMBER_OF_ROWS) {
            for (x in 0 until MyPage.NUMBER_OF_COLUMNS) {
                val itemView = itemViewAt(x, y) ?: continue
                viewsToMove.add(Pair(itemView, itemView.y))
            }
        }
        val animator = ValueAnimator.ofFloat(0F, gridHeight.toFloat())
        animator.addUpdateListener {
            val delta = it.animatedValue as Float
            for ((itemView, topMarginOrigin) in viewsToMove) {
                (itemView.layoutParams as? FrameLayout.LayoutParams)?.let {
                    it.topMargin = (topMarginOrigin - delta).toInt()
                    itemView.layoutParams = it
                }
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                refreshLineButtons(false)
                this@MyPageOnePageFragment.animator = null
                lineButtonAnimator = null
                for (pair in viewsToMove) {
                    val itemView = pair.first
                    itemView.locateButtons()
                }
            }
        })
        animator.duration = 0L
        animator.start()
        lineButtonAnimator = animator
    }

    /**
     * The flag is passed to the content and scroll views on every assignment, but the real work
     * runs only on a change. field is assigned first, so refreshLineButtons sees the new value.
     * Turning editing on builds the cell views and row buttons and pauses the panels. Turning it
     * off removes them, saves the layout and restarts the panels. Each panel gets the flag last.
     */
    var isPanelEditing: Boolean = false
        set(value) {
            val oldValue = isPanelEditing
            field = value
            contentView?.isPanelEditing = field
            scrollView?.isPanelEditing = field
            if (oldValue != field) {
                if (field) {
                    setupGrids()
                    refreshLineButtons(animated = true)
                    // パネルを一時停止
                    stopPanels()
                } else {
                    removeGrids()
                    fitHeight()
                    removeAllLineButtons(animated = true)
                    save()
                    startPanels()
                }
                for ((_, itemView) in itemViews) {
                    itemView.isPanelEditing = field
                }
            }
        }

    /**
     * Sets every row button's leftMargin across the range between 0, where the button is shown,
     * and -LINE_BUTTON_WIDTH, where it is pushed off the left edge. touchDown calls this with true
     * when a drag starts.
     */
    private fun setAllLineButtons(isHidden: Boolean) {
        val contentView = contentView ?: return
        val animator = if (isHidden)
            ValueAnimator.ofInt(0, -LINE_BUTTON_WIDTH)
        else
            ValueAnimator.ofInt(-LINE_BUTTON_WIDTH, 0)

        animator.addUpdateListener {
            val value = it.animatedValue as Int
            for (i in 0 until contentView.childCount) {
                val button = (contentView.getChildAt(i) as? ImageButton) ?: continue
                if (button.tag == MyPageItemView.REMOVE_BUTTON_TAG || button.tag == MyPageItemView.EDIT_BUTTON_TAG) {
                    continue
                }
                val param = button.getFrameLayoutParams() ?: continue
                param.leftMargin = value
                button.layoutParams = param
            }
        }
        animator.duration = 0L
        animator.start()
    }

    /**
     * Probes a point one fifth of a cell width to the right of the panel's left edge, at its top
     * edge. The target column therefore changes once that point crosses a cell border. For
     * example, with gridWidth 540 it probes x + 108. A panel as wide as the grid always targets
     * column 0. A panel with no position gives (0, 0).
     */
    private fun dropTargetGXYFromItemView(itemView: MyPageItemView): Point {
        val size = itemViewSize(1, 1)
        val position = itemView.getPosition()
        if (position != null) {
            val gxy = gridXYFromViewLocation(position.x + size.width / 5, position.y)
            if (itemView.gxSize == MyPage.NUMBER_OF_COLUMNS) {
                gxy.x = 0
            }
            return gxy
        } else {
            return Point()
        }
    }

    /**
     * Dropping back on the starting cell is always allowed. For any other cell, the panel's own
     * frame is left out of the overlap test, so it cannot block itself.
     */
    private fun canDrop(gx: Int, gy: Int, itemView: MyPageItemView): Boolean {
        val canPut = canPut(gx, gy, itemView.gxSize, itemView.gySize, ignoreUniqueID = itemView.uniqueID)
        return (draggingStartGXY.x == gx && draggingStartGXY.y == gy) || canPut
    }


    private fun canPut(gx: Int, gy: Int, gxSize: Int, gySize: Int, ignoreUniqueID: Int = -1): Boolean {
        // The column check accepts a block that ends exactly at the last column. The row check
        // uses <=, so a block must end before the last row; for example, a 1-row block fits only
        // while gy is at most NUMBER_OF_ROWS - 2.
        if (MyPage.NUMBER_OF_COLUMNS < gx + gxSize || MyPage.NUMBER_OF_ROWS <= gy + gySize) {
            return false
        }
        val frame = itemViewFrame(gx, gy, gxSize, gySize)
        for ((_, itemView) in itemViews) {
            // The frames are inset by ITEM_MARGIN, so panels in neighboring cells sit 2 *
            // ITEM_MARGIN apart and do not intersect. Only a real overlap of cells rejects the
            // block. A panel with no rect is skipped.
            val itemFrame = itemView.getRect() ?: continue
            if (itemView.uniqueID != ignoreUniqueID) {
                if (frame.intersect(itemFrame)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Panels only run outside editing mode. onStop pauses them whatever the mode is, and leaving
     * editing restarts them.
     */
    override fun onStart() {
        super.onStart()
        if (!isPanelEditing) {
            startPanels()
        }
    }

    override fun onStop() {
        super.onStop()
        stopPanels()
        invokeID = 0
        indexInvokeID = 0
    }

    /**
     * Stops every panel and both API calls, and drops the queued requests and the chart data
     * manager. After this, results from the stopped calls no longer match invokeID or
     * indexInvokeID, or find no manager.
     */
    private fun stopPanels() {
        for ((_, itemView) in itemViews) {
            itemView.stop()
        }
        APIInvoker.shared.stopAPI(listOf(invokeID, indexInvokeID))
        invokeID = 0
        indexInvokeID = 0
        chartDataRequests.clear()
        indexDataRequests.clear()
        chartDataManager = null
    }

    /**
     * Resets the same state as stopPanels, then starts each panel that the current login allows
     * and shows a login-only state on the rest. Requests that panels add through
     * onRequestChartData and onRequestIndexData during this loop are then sent as one chart call
     * and one index call. A request added after the loop waits until the next startPanels.
     */
    private fun startPanels() {
        chartDataManager = null
        chartDataRequests.clear()
        indexDataRequests.clear()
        APIInvoker.shared.stopAPI(listOf(invokeID, indexInvokeID))
        invokeID = 0
        indexInvokeID = 0

        // パネルをスタート
        for ((_, itemView) in itemViews) {
            val item = itemView.item
            val isAvailable = if (item == null) {
                false
            } else {
                // A LIVE login allows every panel. DEMO allows all but member-only panels. Any
                // other status allows only panels marked as available to visitors.
                when (App.loginStatus) {
                    LoginStatus.LIVE -> true
                    LoginStatus.DEMO -> !item.memberLoginOnly
                    else -> item.visitorAvailable
                }
            }
            if (isAvailable) {
                itemView.start()
            } else {
                itemView.showLoginOnly()
            }
        }

        // チャートをスタート
        if (chartDataRequests.isNotEmpty()) {
            // One parameter is made per request, so two panels asking for the same pair and period
            // send two identical parameters.
            val params = chartDataRequests.map { it.toGetChartDataParam() }
            chartDataManager = ChartDataManager()
            val api = NGAPIGetChartData(params)
            invokeID = invokeAPI(api)
        }

        // 指標をスタート
        if (indexDataRequests.isNotEmpty()) {
            // The index call takes no parameters. onReceiveResult keeps only the rows whose index
            // names were requested.
            val api = HycosGetIndexes()
            indexInvokeID = invokeAPI(api)
        }
    }

    /**
     * Drag state, set in touchDown and reset in touchUp. draggingStartGXY is the panel's starting
     * cell. lastMovedGXY starts at (-1, -1), so the first move always checks a target.
     */
    private var draggingView: MyPageItemView? = null
    private var draggingStartLocation: Point = Point()
    private var draggingStartItemViewLocation: Point = Point()

    private var draggingStartGXY: Point = Point()
    private var lastMovedGXY: Point = Point(-1, -1)

    /**
     * Holds the result of the last target checked in touchMove. touchUp relies on it to choose
     * between moving to the target cell and going back to the start.
     */
    private var draggingCanDrop = false

    /**
     * Starts a drag, only in editing mode. Touches near the left and right edges return false so
     * the scroll view can scroll. The band is one tenth of the width over a one-column panel and
     * one fifth otherwise; for example, 108 or 216 px on a 1080 px wide view. A touch inside the
     * band that hits no panel returns true without starting a drag.
     */
    private fun touchDown(event: MotionEvent): Boolean {
        App.hLog { "isPanelEditing=${isPanelEditing}" }
        if (!isPanelEditing) {
            return false
        }
        // Any running release animation jumps to its end first, so its end listeners save the
        // layout before a new drag starts.
        animator?.end()
        draggingView = null
        val scrollView = scrollView ?: return false
        // The touch y is in the scroll view's frame, so scrollY is added to reach content
        // coordinates. Panel margins use the same coordinates.
        val touch = Point(event.x.toInt(),
                event.y.toInt() + scrollView.scrollY)
        val itemView = itemViewAtViewLocation(touch)
        val width = scrollView.measuredWidth
        val t = if (itemView?.let { it.gxSize == 1 } == true) 1F / 10F else 1F / 5F
        if (touch.x < width.toFloat() * t) {
            return false
        }
        if (touch.x > width.toFloat() * (1F - t)) {
            return false
        }
        val itemViewLocation = itemView?.getPosition() ?: return true
        itemView.bringToFront()
        draggingView = itemView
        draggingStartLocation = touch
        draggingStartItemViewLocation = itemViewLocation
        draggingStartGXY = gridXYFromViewLocation(itemViewLocation)
        lastMovedGXY = Point(-1, -1)


        positionSnapshot.clear()
        for ((_, itemView1) in itemViews) {
            itemView1.getPosition()?.let {
                val uniqueID = itemView1.uniqueID
                positionSnapshot[uniqueID] = it
            }

        }

        // The row buttons are moved out of view during the drag. touchUp brings them back 500 ms
        // after the release animation ends.
        setAllLineButtons(true)

        return true
    }

    private var positionSnapshot: MutableMap<Int, Point> = mutableMapOf()

    /**
     * Moves the panel by the finger's offset from the drag start, so the point first touched stays
     * under the finger. The target cell is checked only when it changes from the last move.
     */
    private fun touchMove(event: MotionEvent): Boolean {
        if (!isPanelEditing) {
            return false
        }
        val itemView = draggingView ?: return false
        val touch = Point(event.x.toInt(),
                event.y.toInt()  + scrollView!!.scrollY)
        val deltaLocation = Point(
                draggingStartLocation.x - touch.x,
                draggingStartLocation.y - touch.y)
        val newX = draggingStartItemViewLocation.x - deltaLocation.x
        val newY = draggingStartItemViewLocation.y - deltaLocation.y

        itemView.setPosition(newX, newY)
        itemView.editButton?.visibility = View.INVISIBLE
        itemView.removeButton?.visibility = View.INVISIBLE

        // 次の転置場所を計算
        val gxy = dropTargetGXYFromItemView(itemView)
        // Point equality compares x and y, so moves within the same target cell stop here.
        if (gxy == lastMovedGXY) {
            return true
        }

        // 転置可能かどうかを判定
        val canDrop = canDrop(gxy.x, gxy.y, itemView)
        if (canDrop) {
            dropTargetView?.let {
                val frame = itemViewFrame(gxy.x, gxy.y, itemView.gxSize, itemView.gySize)
                App.hLog { "frame ${frame}" }

                it.getFrameLayoutParams()?.let { param ->
                    param.leftMargin = frame.left
                    param.topMargin = frame.top
                    param.width = frame.width()
                    param.height = frame.height()
                }
                it.visibility = View.VISIBLE
            }
        }
        itemView.setCoverStatus(canDrop)
        App.hLog { "Move ${gxy.x} ${gxy.y} ${canDrop}" }


        draggingCanDrop = canDrop
        lastMovedGXY = gxy
        return true
    }

    /**
     * Drops the dragged panel. The target cell is computed again from the panel's current place,
     * while the droppable flag comes from the last touchMove. The panel is animated from where it
     * was released to that cell's position if the flag is true, and back to its starting position
     * otherwise. Both end listeners then run: one saves, and the other restores the panel's
     * buttons and the row buttons 500 ms later. The drag fields are reset at once, not at the end
     * of the animation.
     */
    private fun touchUp(event: MotionEvent): Boolean {
        if (!isPanelEditing) {
            return false
        }
        val itemView = draggingView ?: return false
        val gxy = dropTargetGXYFromItemView(itemView)

        val position = itemView.getPosition()!!
        val to = if (draggingCanDrop) itemViewPosition(gxy.x, gxy.y) else draggingStartItemViewLocation

        val deltaX = to.x - position.x
        val deltaY = to.y - position.y

        // p goes from 0 to 1, so the path is a straight-line interpolation. For example, from
        // (100, 300) to (5, 59), halfway gives (53, 180), since -47.5 and -120.5 are truncated
        // toward zero.
        val updateBlock: (it: ValueAnimator)->Unit = {
            val p = it.animatedValue as Float
            val newX = position.x + (deltaX.toFloat() * p).toInt()
            val newY = position.y + (deltaY.toFloat() * p).toInt()

            itemView.setPosition(newX, newY)
        }


        val animator = ValueAnimator.ofFloat(0F, 1F)
        animator.addUpdateListener(updateBlock)

        // null clears the panel's drop feedback before it returns to a cell.
        itemView.setCoverStatus(null)
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                save()
            }
        })
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                val handler = Handler()
                handler.postDelayed( {
                    itemView.locateButtons()
                    itemView.editButton?.visibility = View.VISIBLE
                    itemView.removeButton?.visibility = View.VISIBLE
                    refreshLineButtons(animated = true)
                }, 500)


                this@MyPageOnePageFragment.animator = null
            }
        })
        dropTargetView?.visibility = View.INVISIBLE
        draggingView = null
        draggingStartLocation = Point()
        draggingStartItemViewLocation = Point()
        draggingStartGXY = Point()
        lastMovedGXY = Point(-1, -1)

        animator.duration = 0L

        // An earlier release animation that is still running is cancelled. Its end listeners still
        // run, so that panel's layout is saved as well.
        this.animator?.cancel()
        this.animator = animator

        animator.start()

        return true
    }

    /**
     * Cell views ask this through their listener. A cell counts as taken when any panel's widened
     * frame contains the point where a panel would start in that cell.
     */
    override fun hasItem(gx: Int, gy: Int): Boolean {
        return itemViewAt(gx, gy) != null
    }

    /**
     * isPanelEditing is assigned before the fade, so cell views created by its setter already
     * exist when their alpha is set.
     */
    fun setPanelEditing(editing: Boolean, animated: Boolean) {
        App.hLog { "setPanelEditing uq=${uq} page=${pageIndex} editing=${editing} gridViews=${gridViews.size}" }
        this.isPanelEditing = editing
        val startAlpha = if (editing) 0F else 1F
        val endAlpha = if (editing) 1F else 0F
        if (animated) {
            val animator = ValueAnimator.ofFloat(startAlpha, endAlpha)
            animator.addUpdateListener {
                val alpha = it.animatedValue as Float
                for ((_, gridView) in gridViews) {
                    gridView.alpha = alpha
                }
            }
            animator.duration = 0L
            animator.start()
        } else {
            for ((_, gridView) in gridViews) {
                gridView.alpha = endAlpha
            }
        }
    }

    /**
     * Builds a MyPageGridTable from each panel's cell rectangle with inclusive corners; for
     * example, a panel 2 wide and 3 tall at (0, 1) gives Rect(0, 1, 1, 3). The new-item screen is
     * then opened with this table, the tapped cell and the video flag. No tag is passed, and
     * onRelayResult uses the missing tag to route the reply to onRelayResultForNewItem.
     */
    override fun onTapGridView(gx: Int, gy: Int) {
        App.hLog { "tapped grid at ${gx} ${gy}" }
        val context = context ?: return
        val items = arrayListOf<Rect>()

        var hasVideo = false

        for ((_, itemView) in itemViews) {
            val pos = itemView.getPosition()
            if (pos != null) {
                val point = gridXYFromViewLocation(pos.x, pos.y)
                items.add(Rect(point.x, point.y, point.x + itemView.gxSize - 1, point.y + itemView.gySize - 1))
            }
            // If any panel is a video panel, the new-item screen disables adding another one.
            hasVideo = hasVideo || itemView.itemName == "video"

        }
        val gridTable = MyPageGridTable()
        gridTable.setItems(items)
        val args = Bundle()
        args.putParcelable(ArgumentKeys.TABLE, gridTable)
        args.putInt(ArgumentKeys.X, gx)
        args.putInt(ArgumentKeys.Y, gy)
        args.putBoolean(ArgumentKeys.VIDEO, hasVideo)

        startActivityForResult(RelayActivity.createIntent(context, RelayTarget.MYPAGE_NEW_ITEM, args), 0)
    }

    private fun generateDummyItems() {
        val item = DummyItemView.Item()
        for (i in 0..9) {
            val gx = 0

            addItem(item, gx, i)
        }

    }

    /**
     * Probes the point where a panel would start in cell (gx, gy). A panel covering cells a to
     * a+s-1 has a widened frame from a*gridWidth to (a+s)*gridWidth, so it is found for every cell
     * it covers.
     */
    private fun itemViewAt(gx: Int, gy: Int, needMargin: Boolean = true): MyPageItemView? {
        val location = itemViewPosition(gx, gy, needMargin)
        return itemViewAtViewLocation(location)
    }

    private fun itemViewAtViewLocation(x: Int, y: Int): MyPageItemView? {
        return itemViewAtViewLocation(Point(x, y))
    }

    /**
     * Returns the first panel, in map order, whose frame widened by the margin contains the point.
     * Rect.contains leaves out the right and bottom edges. A panel without FrameLayout params
     * keeps an empty frame and never matches.
     */
    private fun itemViewAtViewLocation(viewLocation: Point, needMargin: Boolean = true): MyPageItemView? {
        val margin = if (needMargin) ITEM_MARGIN else 0
        for ((_, itemView) in itemViews) {
            val frame = Rect()

            (itemView.layoutParams as? FrameLayout.LayoutParams)?.let { param ->
                frame.left = param.leftMargin - margin
                frame.top = param.topMargin - margin
                frame.right = param.leftMargin + param.width + margin
                frame.bottom = param.topMargin + param.height + margin
            }
            if (frame.contains(viewLocation.x, viewLocation.y)) {
                return itemView
            }
        }
        return null
    }

    private fun fitHeight() {
    }

    private fun gridXYFromViewLocation(viewLocation: Point): Point {
        return gridXYFromViewLocation(viewLocation.x, viewLocation.y)
    }

    /**
     * Integer division by the cell size, clamped into the grid. For example, with 540 by 150
     * cells, (545, 305) maps to cell (1, 2). Negative or distant points map to the nearest edge
     * cell.
     */
    private fun gridXYFromViewLocation(x: Int, y: Int): Point {
        return Point(
                min(MyPage.NUMBER_OF_COLUMNS - 1, max(0, x / gridWidth)),
                min(MyPage.NUMBER_OF_ROWS - 1, max(0, y / gridHeight)),
        )
    }

    /**
     * For example, cell (1, 2) with 540 by 150 cells starts at (545, 305). These are the same
     * margins that save() divides back into cells.
     */
    private fun itemViewPosition(gx: Int, gy: Int, needMargin: Boolean = true): Point {
        val margin = if (needMargin) ITEM_MARGIN else 0
        return Point(gx * gridWidth + margin, gy * gridHeight + margin)
    }

    /**
     * For example, a panel 1 cell wide and 2 tall with 540 by 150 cells is 530 by 290. That leaves
     * ITEM_MARGIN free on each side inside its cells.
     */
    private fun itemViewSize(gxSize: Int, gySize: Int, needMargin: Boolean = true): Size {
        val margin = if (needMargin) ITEM_MARGIN else 0
        return Size(gxSize * gridWidth - 2 * margin, gySize * gridHeight - 2 * margin)
    }

    private fun itemViewFrame(gx: Int, gy: Int, gxSize: Int, gySize: Int): Rect {
        val position = itemViewPosition(gx, gy)
        val size = itemViewSize(gxSize, gySize)

        return Rect(position.x, position.y, position.x + size.width, position.y + size.height)
    }

    /**
     * For example, cell (1, 3) gives the tag 31.
     */
    private fun tagValue(gx: Int, gy: Int): Int {
        return gx + gy * 10
    }

    /**
     * Chart results are added to the manager. For each data set it reports as updated, every
     * request with the same pair and period receives that set's data for its own bid/ask side, so
     * several panels can share one result. Index rows go to each panel that asked for that row's
     * index name. A panel removed since its request is skipped by the map lookup.
     */
    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)
        if (api.invokeID == invokeID) {
            val chartDataManager = chartDataManager ?: return
            chartDataManager.appendResult(result)
            for (data in chartDataManager.updatedDataList) {
                for (request in chartDataRequests) {
                    if (request.currencyPairCode == data.currencyPairCode && request.period == data.period) {

                        val chartData = data.data(request.bidAsk)
                        itemViews[request.uniqueID]?.setChartData(chartData)
                    }
                }
            }
        } else if (api.invokeID == indexInvokeID) {
            for (row in result.rows) {
                val indexRow = (row as? HycosGetIndexes.Row) ?: continue
                for (request in indexDataRequests) {
                    if (request.indexName == indexRow.indexNameCode) {
                        itemViews[request.uniqueID]?.setIndexData(indexRow)
                    }
                }
            }
        }
    }

    override fun onError(api: API, error: String) {
        super.onError(api, error)
    }

    /**
     * Login status decides which panels may run, so panels are restarted after both login and
     * logout.
     */
    override fun onLogin() {
        startPanels()
    }

    override fun onLogout() {
        startPanels()
    }

    /**
     * Fades the panel out. When the fade ends, the panel and its edit and remove buttons are taken
     * off the content view, the row buttons are rebuilt, and the layout is saved. The uniqueID is
     * read up front, so the end listener removes the right map entry.
     */
    override fun onTapRemove(itemView: MyPageItemView) {
        val animator = ValueAnimator.ofFloat(1.0F, 0.0F)
        val uniqueID = itemView.uniqueID

        animator.addUpdateListener {
            itemView.alpha = it.animatedValue as Float
        }

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                itemViews.remove(uniqueID)?.let {
                    it.editButton?.removeFromParent()
                    it.removeButton?.removeFromParent()
                    contentView?.removeView(it)
                }
                refreshLineButtons(true)
                save()
            }
        })
        animator.duration = 0L
        animator.start()
    }

    /**
     * Opens a settings screen that depends on the panel type; only the first branch that matches
     * runs. The uniqueID is passed as the relay tag, so onRelayResult can send the reply back to
     * the same panel.
     */
    override fun onTapConfig(itemView: MyPageItemView) {
        val context = context ?: return
        if (itemView.useCurrencyPairCodeConfig()) {
            // Missing settings fall back to defaults: pair code 1 here and in the chart branch, a
            // daily period, bid, candle bars and SMA in the chart branch, and the NK225 index in
            // the index branch.
            val symbolCode = itemView.currencyPairCode ?: 1
            val args = ListSelectorFragment.createCurrencyPairSelectorArgs(selectedCurrencyPairCode = symbolCode)
            val intent = RelayActivity.createIntent(context,
                RelayTarget.LIST_SELECTOR,
                args,
                itemView.uniqueID.toString())
            startActivityForResult(intent, 0)
        } else if (itemView.useMiniChartConfig()) {
            val args = Bundle()
            val parameters = itemView.parameters

            val colors = itemView.colors
            val config = ChartItemConfigFragment.Config()
            config.isMiniChart = true
            config.useTargetSelector = true

            config.currencyPairCode =
                itemView.currencyPairCode ?: 1
            config.period =
                Period.init(parameters[StoreKeys.PERIOD] as? Int) ?: Period.DAY
            config.bidAsk =
                BidAsk.init(parameters[StoreKeys.BID_ASK] as? Int) ?: BidAsk.BID
            config.barType =
                parameters[StoreKeys.BAR_TYPE] as? String ?: ChartKeys.CANDLE
            config.technicalType =
                parameters[StoreKeys.TECHNICAL_TYPE] as? String ?: ChartKeys.SMA
            config.technicalParameter = parameters
            config.technicalColor = colors

            args.putString(ArgumentKeys.DATA, config.toJSONString())
            val intent = RelayActivity.createIntent(context,
                RelayTarget.CHART_ITEM_CONFIG,
                args,
                itemView.uniqueID.toString())
            startActivityForResult(intent, 0)
        } else if (itemView.useIndexesConfig()) {
            val args = Bundle()
            val parameters = itemView.parameters
            args.putString(
                ArgumentKeys.INDEX,
                (parameters[StoreKeys.INDEX] ?: IndexName.INDEX_NK225.codeString).toString())
            val intent = RelayActivity.createIntent(context,
                RelayTarget.INDEX_SELETOR,
                args,
                itemView.uniqueID.toString())
            startActivityForResult(intent, 0)
        }
    }

    /**
     * The request is only queued here. startPanels sends every request queued while it runs the
     * panels.
     */
    override fun onRequestChartData(
            itemView: MyPageItemView,
            currencyPairCode: Int,
            period: Period,
            bidAsk: BidAsk,
            numberOfBars: Int
    ) {
        val request = ChartDataRequest(itemView.uniqueID, currencyPairCode, period, bidAsk, numberOfBars)
        chartDataRequests.add(request)
    }

    override fun onRequestIndexData(itemView: MyPageItemView, indexName: IndexName) {
        val request = IndexDataRequest(itemView.uniqueID, indexName)
        indexDataRequests.add(request)
    }

    /**
     * Each panel is stored with its cell, computed from its current margins, together with its
     * name, parameters and colors. The integer division snaps a margin such as 545 with gridWidth
     * 540 to gx 1. Panels with no name or no FrameLayout params are left out. The whole page is
     * written as one JSON array under the key that load() reads, and it is committed at once.
     */
    fun save() {
        val records = arrayListOf<Record>()
        for ((_, itemView) in itemViews) {
            val itemName = itemView.itemName ?: continue
            val pos = itemView.layoutParams as? FrameLayout.LayoutParams ?: continue
            val gxy = gridXYFromViewLocation(pos.leftMargin, pos.topMargin)
            records.add(Record(gxy.x, gxy.y, itemName, itemView.parameters, itemView.colors))
        }
        val json = Gson().toJson(records.toTypedArray())

        Store.shared.set(String.format(StoreKeys.MY_PAGE_ITEM, pageIndex), json)
        Store.shared.commit()
        App.hLog { "save ${String.format(StoreKeys.MY_PAGE_ITEM, pageIndex)} ${json}"}
    }

    /**
     * X and Y default to 0 when they are missing. The panel is added in editing state, with no
     * further check that the cells are free.
     */
    private fun onRelayResultForNewItem(result: Bundle?) {
        if (result == null) {
            return
        }
        val itemName = result.getString(ArgumentKeys.NAME)
        val gx = result.getInt(ArgumentKeys.X)
        val gy = result.getInt(ArgumentKeys.Y)
        val item = itemName?.let { MyPage.items[it] } ?: return

        addItem(item, gx, gy, true)
    }

    /**
     * INDEX is a position in Symbols.symbolOrders. An index out of range changes no panel, but the
     * page is still saved.
     */
    private fun onRelayResultForCurrencyPair(result: Bundle?, uniqueID: Int) {
        if (result == null) {
            return
        }
        val index = result.getInt(ArgumentKeys.INDEX)
        val symbolCode = Symbols.symbolOrders.getOrNull(index)
        if (symbolCode != null) {
            itemViews[uniqueID]?.parameters?.set(StoreKeys.CURRENCY_PAIR_CODE, symbolCode)
            itemViews[uniqueID]?.changeCurrencyPair()
        }
        save()
    }

    /**
     * Replaces the panel's parameter map with the returned technical parameters, then adds the
     * pair, the bid/ask and period raw values, the bar type and the technical type. This handler
     * does not call save().
     */
    private fun onRelayResultForMiniChart(result: Bundle?, uniqueID: Int) {
        if (result == null) {
            return
        }
        val itemView = itemViews[uniqueID] ?: return
        val data = result.getString(ArgumentKeys.DATA) ?: return
        val config = ChartItemConfigFragment.Config.fromJSONString(data)
        itemView.parameters = config.technicalParameter
        itemView.colors = config.technicalColor
        itemView.parameters[StoreKeys.CURRENCY_PAIR_CODE] = config.currencyPairCode
        itemView.parameters[StoreKeys.BID_ASK] = config.bidAsk.rawValue
        itemView.parameters[StoreKeys.PERIOD] = config.period.rawValue
        itemView.parameters[StoreKeys.BAR_TYPE] = config.barType
        itemView.parameters[StoreKeys.TECHNICAL_TYPE] = config.technicalType
    }

    /**
     * Saves the chosen index's code string. A missing or unknown code leaves the panel and the
     * stored page unchanged.
     */
    private fun onRelayResultForIndexes(result: Bundle?, uniqueID: Int) {
        if (result == null) {
            return
        }
        if (!result.containsKey(ArgumentKeys.INDEX)) {
            return
        }
        val itemView = itemViews[uniqueID] ?: return
        val indexName = IndexName.fromCodeString(result.getString(ArgumentKeys.INDEX)) ?: return
        itemView.parameters[StoreKeys.INDEX] = indexName.codeString
        save()
    }

    /**
     * NEXT 0 opens the order confirmation with the group number as the order to cancel. NEXT 1
     * opens the order screen for that group. If a key is missing or NEXT has another value,
     * nothing happens.
     */
    private fun onRelayResultForOrderDetail(result: Bundle?, uniqueID: Int) {
        val context = context ?: return
        if (result == null) {
            return
        }
        if (!result.containsKey(ArgumentKeys.NEXT) || !result.containsKey(ArgumentKeys.ORDER_GROUP_NUMBER)) {
        } else {
            val orderGroupNumber: String? = result.getString(ArgumentKeys.ORDER_GROUP_NUMBER)
            when(result.getInt(ArgumentKeys.NEXT)) {
                0 -> {
                    val args = Bundle()
                    args.putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, orderGroupNumber)
                    startActivityForResult(RelayActivity.createIntent(
                        context,
                        RelayTarget.ORDER_CONFIRM,
                        args
                    ), 0)
                }
                1 -> {
                    val args = Bundle()
                    args.putString(ArgumentKeys.ORDER_GROUP_NUMBER, orderGroupNumber)
                    startActivityForResult(RelayActivity.createIntent(
                        context,
                        RelayTarget.ORDER,
                        args
                    ), 0)
                }
            }
        }
    }

    /**
     * Acts only when NEXT equals the settlement order view. It then builds a settlement order for
     * the full orderable amount of the returned position and opens the order screen.
     */
    private fun onRelayResultForPositionDetail(result: Bundle?, uniqueID: Int) {
        val context = context ?: return
        if (result == null) {
            return
        }
        if (!result.containsKey(ArgumentKeys.NEXT) || !result.containsKey(ArgumentKeys.ROW)) {
        } else {
            var row = APIGetPositionList.Row()
            row.assignFromBundle(result.getBundle(ArgumentKeys.ROW))
            if (result.getString(ArgumentKeys.NEXT) == NGFXViews.settlementOrder) {
                val bundle = Bundle()
                val order = SettlementStreamingOrder()
                order.currencyPairCode = row.currencyPairCode
                order.quantity = row.getOrderableAmount()
                // is1000 is true when the amount is not a multiple of 10000. For example, 25000
                // gives true and 30000 gives false.
                order.is1000 = false == (0 == row.getOrderableAmount() % 10000)
                order.positions =
                        listOf(SettlementPosition(row))
                bundle.putBundle(ArgumentKeys.ORDER, order.toBundle())

                startActivityForResult(RelayActivity.createIntent(
                        context,
                        RelayTarget.ORDER,
                        bundle
                ), 0)
                return
            }
        }
    }

    /**
     * A null or empty tag means the reply comes from the new-item screen. Any other tag must parse
     * as a panel uniqueID, and then the target picks the handler. A tag that is not a number is
     * ignored.
     */
    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        val uniqueID = tag?.toIntOrNull()

        if (tag.isNullOrEmpty()) {
            onRelayResultForNewItem(result)
        } else if (uniqueID != null) {
            when(target) {
                RelayTarget.LIST_SELECTOR -> onRelayResultForCurrencyPair(result, uniqueID)
                RelayTarget.CHART_ITEM_CONFIG -> onRelayResultForMiniChart(result, uniqueID)
                RelayTarget.INDEX_SELETOR -> onRelayResultForIndexes(result, uniqueID)
                RelayTarget.ORDER_DETAIL -> onRelayResultForOrderDetail(result, uniqueID)
                RelayTarget.POSITION_DETAIL -> onRelayResultForPositionDetail(result, uniqueID)
            }
        }
    }

    /**
     * The currency_pair dialog applies the chosen pair to every panel on the page. It then
     * restarts the panels so that new requests use that pair, and saves.
     */
    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)
        when(tag) {
            "currency_pair" -> {
                if (result == null) {
                    return
                }
                val target : TargetSelectorFragment.Target = result.getParcelable(ArgumentKeys.TARGET) ?: return
                val symbolCode = target.currencyPairCode ?: return

                for ((_, itemView) in itemViews) {
                    itemView.parameters[StoreKeys.CURRENCY_PAIR_CODE] = symbolCode
                    itemView.changeCurrencyPair()
                }
                stopPanels()
                startPanels()
                save()
            }
        }
    }

    /**
     * Shows the target selector with bid/ask and period hidden. Its answer arrives in
     * onDialogResult under the same "currency_pair" tag.
     */
    fun showCurrencyPair(currencyPairCode: Int) {
        val target = TargetSelectorFragment.Target()
        val config = TargetSelectorFragment.Config()

        target.currencyPairCode = currencyPairCode
        config.bidAskVisible = false
        config.periodVisible = false

        val args = Bundle()
        args.putParcelable(ArgumentKeys.CONFIG, config)
        args.putParcelable(ArgumentKeys.TARGET, target)

        val targetSelectorFragment = TargetSelectorFragment()

        targetSelectorFragment.arguments = args

        showDialogFragment(targetSelectorFragment, "currency_pair")
    }

    /**
     * The stored shape of one panel. The SerializedName values are the keys in the saved JSON, so
     * changing them stops existing saved pages from being read.
     */
    data class Record(
        @SerializedName("gx")
        val gx: Int,
        @SerializedName("gy")
        val gy: Int,
        @SerializedName("name")
        val name: String,
        @SerializedName("param")
        val param: Map<String, Any>,
        @SerializedName("color")
        val color: Map<String, Int>,
    )

    companion object {

        /**
         * Writes a template directly into the store for its page number, together with the page
         * name, without using a fragment. The template needs a String name, an Int page and an
         * items list, or nothing is written. Items without an Int gx, Int gy or String name are
         * skipped, and param and color default to empty maps.
         */
        fun save(template: Map<String, Any>) {
            val records = arrayListOf<Record>()
            val name: String = template["name"] as? String ?: return
            val page: Int = template["page"] as? Int ?: return
            val items = template["items"] as? List<Map<String, Any>> ?: return

            for (itemMap in items) {
                val itemName: String = itemMap["name"] as? String ?: continue
                val gx: Int = itemMap["gx"] as? Int ?: continue
                val gy: Int = itemMap["gy"] as? Int ?: continue
                val param: Map<String, Any> = itemMap["param"] as? Map<String, Any> ?: emptyMap<String, Any>()
                val color: Map<String, Int> = itemMap["color"] as? Map<String, Int> ?: emptyMap<String, Int>()
                records.add(Record(gx, gy, itemName, param, color))
            }
            val json = Gson().toJson(records.toTypedArray())
            Store.shared.set(String.format(StoreKeys.MY_PAGE_ITEM, page), json)
            Store.shared.set(String.format(StoreKeys.MY_PAGE_NAME, page), name)

            Store.shared.commit()
        }

    }


    /**
     * Reads the page's JSON and rebuilds its panels outside editing mode. If no string is stored,
     * the current panels stay as they are.
     */
    fun load() {
        App.hLog { "load ${String.format(StoreKeys.MY_PAGE_ITEM, pageIndex)}" }

        Store.shared.string(String.format(StoreKeys.MY_PAGE_ITEM, pageIndex))?.let {
            try {
                App.hLog { " ---> exists ${it}" }
                // A null parse result makes records!! throw. The catch below logs it, and the
                // panels on the page are left unchanged.
                val records = Gson().fromJson(it, Array<Record>::class.java)

                val currencyPairViews = arrayListOf<MyPageCurrencyPairView>()
                val currencyPairCodes = mutableSetOf<Int>()
                clearItems()
                for (record in records!!) {
                    val gx = record.gx
                    val gy = record.gy
                    val item = MyPage.items[record.name] ?: continue
                    val param = record.param
                    val color = record.color
                    // Stored cells are used as they are, without a canPut check.
                    val itemView = addItem(item, gx, gy, false)

                    itemView?.let {
                        it.parameters.putAll(param)
                        if (color != null) {
                            it.colors.putAll(color)
                        }
                        // Gson reads numbers as Double; restore the integer keys
                        val paramKeys = arrayOf(
                                StoreKeys.CURRENCY_PAIR_CODE,
                                StoreKeys.BID_ASK,
                                StoreKeys.PERIOD)

                        // For example, a stored 3 comes back as 3.0 and is stored again as 3.
                        // Other keys keep the types Gson gave them.
                        for (k in paramKeys) {
                            if (it.parameters[k] != null) {
                                val value = it.parameters[k]
                                val newValue = (value as? Double)?.toInt()
                                if (newValue != null) {
                                    it.parameters[k] = newValue
                                }
                            }
                        }

                        val symbolCode = it.parameters[StoreKeys.CURRENCY_PAIR_CODE] as? Int
                        if (symbolCode != null) {
                            currencyPairCodes.add(symbolCode)
                        }

                        if (it is MyPageCurrencyPairView) {
                            currencyPairViews.add(it)
                        }
                    }
                }
                // When every panel with a pair code uses the same pair, the currency-pair panels
                // get that pair. With no pair code or with several different ones, the
                // currency-pair panels lose their stored pair.
                if (currencyPairCodes.size == 1) {
                    val symbolCode = currencyPairCodes.firstOrNull()
                    symbolCode?.let {
                        for (view in currencyPairViews) {
                            view.parameters[StoreKeys.CURRENCY_PAIR_CODE] = symbolCode
                        }
                    }
                } else {
                    for (view in currencyPairViews) {
                        view.parameters.remove(StoreKeys.CURRENCY_PAIR_CODE)
                    }
                }

                fitHeight()
            } catch (e: Exception) {
                App.hLog { "${e.message}${e.toStackTraceString()}" }
            }
        }
    }


    /**
     * Replaces this page's panels with a template's items. An item's param replaces the panel's
     * parameter map, and streaming panels run setup() again after that. A missing name or items
     * list returns without calling completionHandler, after the page has already been cleared. An
     * exception shows a system error and reports failure with an empty name. Nothing is saved
     * here.
     */
    fun restoreTemplate(template: Map<String, Any>, completionHandler: (name: String, result: Boolean)->Unit) {
        try {
            clearItems()
            val name: String = template["name"] as? String ?: return
            val items = template["items"] as? List<Map<String, Any>> ?: return
            for (itemMap in items) {
                val itemName: String = itemMap["name"] as? String ?: continue
                val gx: Int = itemMap["gx"] as? Int ?: continue
                val gy: Int = itemMap["gy"] as? Int ?: continue
                val param: Map<String, Any> = itemMap["param"] as? Map<String, Any> ?: emptyMap<String, Any>()

                val myPageItem = MyPage.items[itemName] ?: continue
                val mypageItemView = addItem(myPageItem, gx, gy, false)
                mypageItemView?.let {
                    it.parameters = param.toMutableMap()
                    if (it.itemName == "streamingPanel") {
                        it.setup()
                    }
                }
            }
            completionHandler(name, true)
        } catch (e: Exception) {
            showSystemError()
            completionHandler("", false)
        }
    }

}
