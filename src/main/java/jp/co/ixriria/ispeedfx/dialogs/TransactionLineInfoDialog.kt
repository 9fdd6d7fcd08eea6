/*
 * Shows a bottom-anchored, undimmed dialog that pages through the rows tapped on a chart
 * transaction line, one page per row. The rows can be position summaries, position list entries or
 * order history rows, and each page offers buttons that lead to settlement, detail, correction or
 * cancel screens. onStart binds the views, builds the PagerAdapter and wires the navigation. The
 * adapter's init sorts transactionLineTapList, builds one TransactionLineInfoContentsView per row
 * into the companion-level viewList, and gives each page its own ButtonClickListener. Before
 * navigating, every handler hands mySelfDialog to App, so transactionLineTapList must be filled
 * and onStart must have finished before any button is tapped.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.chart.draw.TransactionType
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.toBundle
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.NGButton
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.parts.chart.TransactionLineInfoContentsView
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus

/**
 * DialogFragment whose pages are built fresh on every onStart, while pagePosition persists on the
 * instance between those rebuilds.
 */
class TransactionLineInfoDialog : DialogFragment() {
    var buttonClickListener: ButtonClickListener? = null
    /**
     * These view fields stay null until setView runs in onStart, which is why every later use goes
     * through ?. or an early return.
     */
    var dialogLayout: LinearLayout? = null
    var pager: ViewPager? = null
    var buttonArea: LinearLayout? = null
    var prevButtonArea: LinearLayout? = null
    var prevButton: ImageView? = null
    var nextButtonArea: LinearLayout? = null
    var nextButton: ImageView? = null
    var tapDataCount: TextView? = null
    var panelTitle: TextView? = null
    var closeButton: NGButton? = null

    /**
     * Zero-based index of the page on screen. The pager callback writes it, and the prev/next
     * buttons and the colour update read it. setupPager feeds it back into the pager, so a rebuilt
     * pager reopens on the last page shown.
     */
    var pagePosition = 0

    /**
     * Assigned only at the end of onStart. Every handler passes it to App with !!, so a handler
     * that ran before then would throw.
     */
    var mySelfDialog: TransactionLineInfoDialog? = null

    /**
     * Scratch map for the Select handlers: each one puts its summary row at key 0, passes the map
     * to App and empties it again.
     */
    var selectPositionSummaryRows: MutableMap<Int, APIGetPositionSummary.Row> = mutableMapOf()

    /**
     * Input rows for the pages. The adapter's init reads them, so they must be set before onStart.
     * Rows of any type other than the three row classes handled below are dropped by getSortList.
     */
    var transactionLineTapList: MutableList<BaseRow> = mutableListOf()

    /**
     * Passed as the option map to each settlement tracking call.
     */
    var siteCatalystParameter: Map<String, String>? = null

    /**
     * Implemented once per page inside the adapter. Judging by the casts in those handlers, the
     * Select ones and onClickInquiryPosition expect summary rows, the other settlement methods and
     * onClickPositionDetail expect list rows, and the Order methods expect order history rows.
     */
    interface ButtonClickListener {
        // 決済ボタン 複数選択 一括
        fun onClickSelectSettlementAll()
        // 決済ボタン 複数選択 ストリーミング
        fun onClickSelectSettlementStreaming()
        // 決済ボタン 複数選択 リープオーダー
        fun onClickSelectSettlementLeaveOrder()
        // 決済ボタン 複数選択 OCO
        fun onClickSelectSettlementOCO()
        // 決済ボタン ストリーミング
        fun onClickSettlementStreaming()
        // 決済ボタン リープオーダー
        fun onClickSettlementLeaveOrder()
        // 決済ボタン OCO
        fun onClickSettlementOCO()
        // ポジション確認ボタン
        fun onClickInquiryPosition()
        // ポジション詳細ボタン
        fun onClickPositionDetail()
        // 注文詳細ボタン
        fun onClickOrderDetail()
        // 注文訂正ボタン
        fun onClickOrderCorrect()
        // 注文取消ボタン
        fun onClickOrderCancel()
    }

    /**
     * Builds a bare Dialog instead of inflating a fragment view; the layout is attached with
     * setContentView.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.window?.run {
            // Window features must be requested before setContentView, so this block has to stay
            // above the content call.
            requestFeature(Window.FEATURE_NO_TITLE) //タイトルを表示しない
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // A dim amount of zero leaves the chart behind the dialog fully visible.
            setDimAmount(0.0f)
        }


        dialog.setContentView(R.layout.transaction_line_info_dialog)
        // Cancelable, so back or an outside tap goes through onCancel, which clears the dialog
        // held by App.
        dialog.setCancelable(true)
        return dialog
    }

    override fun onStart() {
        super.onStart()
        // Dialog設定
        dialog?.run {
            window?.run {
                attributes?.run {
                    // Anchors the dialog to the bottom edge, centred horizontally.
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    if (Device.isPortrait(this@TransactionLineInfoDialog.context)) {
                        verticalMargin = 0f
                    } else {
                        verticalMargin = 0f
                    }
                    horizontalMargin = 0f
                    // Full screen width. The height is fixed separately by setDialogHeight on the
                    // inner layout.
                    width = WindowManager.LayoutParams.MATCH_PARENT
                }

            }
        }
        // A transparent window background means only the layout's own drawables show.
        dialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)

        // フラグのリセット
        ChartFragment.transactionLineInfoExtra = false

        // setView must run first, because setupPager, setButton and setDialogHeight all work on
        // the fields it binds.
        setView(dialog!!)

        setupPager()

        setButton()

        setDialogHeight()

        // From here on the button handlers can pass this instance to App.
        mySelfDialog = this
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pages are rebuilt in onStart, so the shared list is emptied once the dialog is gone.
        viewList.clear()
    }

    /**
     * The dialog is dismissed whenever the fragment pauses, for example when a handler starts
     * another activity. The handlers register the dialog with App before that happens.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * Runs on back or an outside tap. The close button performs the same App clear and then
     * dismisses explicitly.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // ポップアップ消す
        App.clearTransactionLineInfoDialog()
    }

    /**
     * Looks up every view by id in the dialog's content. A missing id leaves its field null, and
     * the null-checked uses then skip that view.
     */
    fun setView(view: Dialog) {
        dialogLayout = view.findViewById(R.id.transaction_line_info_dialog_top)
        pager = view.findViewById(R.id.pager)
        buttonArea = view.findViewById(R.id.button_area)
        prevButtonArea = view.findViewById(R.id.prev_button_area)
        prevButton = view.findViewById(R.id.prev)
        nextButtonArea = view.findViewById(R.id.next_button_area)
        nextButton = view.findViewById(R.id.next)
        tapDataCount = view.findViewById(R.id.tapDataCount)
        panelTitle = view.findViewById(R.id.transactionLineInfoTitle)
        closeButton = view.findViewById(R.id.closeButton)
    }

    /**
     * Does nothing if the title view was not found.
     */
    fun setPanelTitle(title: String) {
        panelTitle?.let {
            panelTitle!!.text = title
        }
    }

    /**
     * Creating the adapter is what builds all the pages, so viewList is complete by the time the
     * size check below runs.
     */
    fun setupPager() {
        val pager = this.pager ?: return
        pager.offscreenPageLimit = 1
        val pagerAdapter = PagerAdapter()
        // Runs from setPrimaryItem. It records the page, refreshes the arrow colours, shows a
        // 1-based counter (position 0 of 3 pages shows "1/3") and picks the title from the page's
        // type.
        pagerAdapter.onPageChangedCallback = { position ->
            pagePosition = position
            val view = viewList[position]

            pageButtonDisplayUpdate()
            tapDataCount?.let { tapDataCount ->
                tapDataCount.text = "${position+1}/${viewList.size}"
            }

            when (view.type) {
                TransactionType.SUMMARY -> {
                    setPanelTitle(getLocalized("TransactionLineInfoTitle_Summary"))
                }
                TransactionType.LIST -> {
                    setPanelTitle(getLocalized("TransactionLineInfoTitle_List"))
                }
                TransactionType.ORDER -> {
                    setPanelTitle(getLocalized("TransactionLineInfoTitle_order"))
                }
                else -> {}
            }


        }
        // Setting the adapter lets the pager request pages through instantiateItem and report the
        // current one through setPrimaryItem.
        pager.adapter = pagerAdapter
        // With a single page there is nowhere to navigate, so the arrows and the counter are
        // hidden instead of both being shown as disabled.
        if (viewList.size == 1) {
            // 1ページしかデータがない場合は非表示
            buttonArea?.visibility = View.INVISIBLE
            tapDataCount?.visibility = View.INVISIBLE
        }
        // Restores the page kept from an earlier onStart. On first use pagePosition is 0.
        pager.currentItem = pagePosition
    }

    /**
     * Only the clicks are wired here. The arrows' enabled look comes from pageButtonDisplayUpdate.
     */
    fun setButton() {
        // 前へ
        prevButton?.setImageResource(R.drawable.transaction_prev_button)
        prevButton?.setOnClickListener {
            // The condition holds when pagePosition is at least 1. On page 0 the tap only
            // re-applies the disabled colours.
            if (pagePosition + 1 > 1) {
                pager?.setCurrentItem(pagePosition - 1,true)
            }
            // This runs before the pager reports the new page, so it still uses the old
            // pagePosition. The callback from setPrimaryItem repaints with the updated one.
            pageButtonDisplayUpdate()
        }

        // 次へ
        nextButton?.setImageResource(R.drawable.transaction_next_button)
        nextButton?.setOnClickListener {
            // Moves only while a later page exists: at index 2 of 3 pages, 3 < 3 fails and the
            // pager stays put.
            if (pagePosition + 1 < viewList.size) {
                pager?.setCurrentItem(pagePosition + 1,true)
            }
            pageButtonDisplayUpdate()
        }

        // 閉じる
        closeButton?.setOnClickListener {
            // ポップアップ消す
            App.clearTransactionLineInfoDialog()
            // Clears the App-held dialog and then dismisses, the same cleanup that onCancel does
            // for back or outside taps.
            dismiss()
        }
    }

    /**
     * Fill and tint colours for the arrow buttons: lighter fill with a white icon when usable,
     * darker fill with a grey icon when not.
     */
    val ENABLE_BUTTON_AREA_COLOR = "#666666"
    val ENABLE_BUTTON_COLOR = "#FFFFFF"
    val DISABLE_BUTTON_AREA_COLOR = "#404040"
    val DISABLE_BUTTON_COLOR = "#A6A6A6"

    /**
     * スワイプ中のボタンの活性化/非活性化
     *
     */
    fun pageButtonDisplayUpdate() {
        // 前へ
        if (pagePosition+1 == 1) {
            (prevButtonArea?.background as? StateListDrawable)
                ?.constantState?.let {
                    ((it as? DrawableContainer.DrawableContainerState)
                        ?.children?.get(0) as? GradientDrawable)?.setColor(Color.parseColor(DISABLE_BUTTON_AREA_COLOR))
                }
            // On the first page the previous arrow is greyed out. The area's background has to be
            // a StateListDrawable whose first child is a GradientDrawable; for any other drawable
            // the as? casts give null and only the icon tint changes.
            prevButton?.setColorFilter(Color.parseColor(DISABLE_BUTTON_COLOR))
        } else {
            (prevButtonArea?.background as? StateListDrawable)
                ?.constantState?.let {
                    ((it as? DrawableContainer.DrawableContainerState)
                        ?.children?.get(0) as? GradientDrawable)?.setColor(Color.parseColor(ENABLE_BUTTON_AREA_COLOR))
                }
            // Any page after the first gets the enabled fill and a white icon.
            prevButton?.setColorFilter(Color.parseColor(ENABLE_BUTTON_COLOR))
        }
        // 次へ
        if (pagePosition+1 == viewList.size) {
            (nextButtonArea?.background as? StateListDrawable)
                ?.constantState?.let {
                    ((it as? DrawableContainer.DrawableContainerState)?.children?.get(0) as? GradientDrawable)
                }?.setColor(Color.parseColor(DISABLE_BUTTON_AREA_COLOR))
            // On the last page the next arrow is greyed out. With one page both this branch and
            // the first-page branch apply, so both arrows look disabled.
            nextButton?.setColorFilter(Color.parseColor(DISABLE_BUTTON_COLOR))
        } else {
            (nextButtonArea?.background as? StateListDrawable)
                ?.constantState?.let {
                    ((it as? DrawableContainer.DrawableContainerState)?.children?.get(0) as? GradientDrawable)
                }?.setColor(Color.parseColor(ENABLE_BUTTON_AREA_COLOR))
            nextButton?.setColorFilter(Color.parseColor(ENABLE_BUTTON_COLOR))
        }
    }

    /**
     * Fixes the top layout's height at 200dp in portrait and 160dp in landscape. Nothing changes
     * if the layout or its params are missing.
     */
    fun setDialogHeight() {
        val pane = dialogLayout
        val layoutParams = pane?.layoutParams
        // 縦型
        if (Device.isPortrait(context)) {
            layoutParams?.height = 200.dpToPx()
        } else {
            layoutParams?.height = 160.dpToPx()
        }
    }

    /**
     * Inner, so it can read transactionLineTapList, mySelfDialog and the other dialog fields. All
     * pages are built up front in init rather than on demand.
     */
    inner class PagerAdapter : androidx.viewpager.widget.PagerAdapter() {
        var onPageChangedCallback: ((Int) -> Unit)? = null

        /**
         * Positions whose view has already been added to the pager. destroyItem never removes
         * views, so this stops the same view being added twice, which Android rejects for a view
         * that already has a parent.
         */
        var positionList: MutableList<Int> = mutableListOf()
        /**
         * Holds the page currently under construction in the init loop and is overwritten for each
         * row.
         */
        var view: TransactionLineInfoContentsView? = null
        /**
         * Dialogにページを乗っける
         *
         */
        init {
            // viewList lives in the companion and is shared across instances, so it is emptied
            // before the new pages are appended.
            viewList.clear()
            // Throws if the fragment is not attached to a context when the adapter is created.
            context!!.let { context ->
                for (row: BaseRow in getSortList(transactionLineTapList)) {
                    view = TransactionLineInfoContentsView(context)
                    // getSortList returns only these three row types, so every page passes through
                    // exactly one branch and gets its type, texts and buttons.
                    when (row) {
                        is APIGetPositionSummary.Row -> {
                            view?.type = TransactionType.SUMMARY

                            view?.setInfoTitle(row)

                            view?.setInfoValue(row)

                            view?.setButton(row)
                        }
                        is APIGetPositionList.Row -> {
                            // リストの場合

                            view?.type = TransactionType.LIST

                            view?.setInfoTitle(row)

                            view?.setInfoValue(row)

                            view?.setButton(row)
                        }
                        is APIGetOrderHistory.Row -> {
                            // 注文の場合
                            view?.type = TransactionType.ORDER

                            view?.setInfoTitle(row)

                            view?.setInfoValue(row)

                            view?.setButton(row)
                        }
                    }

                    // Each listener captures the row from its own loop iteration. Every handler
                    // casts that row to the type its button implies, and the cast throws
                    // ClassCastException for a row of any other type.
                    view?.buttonClickListener = object : ButtonClickListener {
                        // 決済ボタン 複数選択 一括
                        override fun onClickSelectSettlementAll() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // 保持して注文へいく
                            selectPositionSummaryRows[0] = row as APIGetPositionSummary.Row
                            // 選択したものをTmpに入れる
                            App.setSelectSettlementTempData(selectPositionSummaryRows)
                            // Emptied right after the handoff, so the next Select tap starts from
                            // a map holding only its own row at key 0.
                            selectPositionSummaryRows.clear()


                            // セグメント選択
                            App.setSelectSettlementSegmentedIndex(0)

                            // 注文まで飛ぶ
                            Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン 複数選択 ストリーミング
                        override fun onClickSelectSettlementStreaming() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // 保持して注文へいく
                            selectPositionSummaryRows[0] = row as APIGetPositionSummary.Row
                            // 選択したものをTmpに入れる
                            App.setSelectSettlementTempData(selectPositionSummaryRows)
                            // Same steps as the batch handler above. Only the segment index passed
                            // to App differs: 1 here, against 0, 2 and 3 in the sibling handlers.
                            selectPositionSummaryRows.clear()


                            // セグメント選択
                            App.setSelectSettlementSegmentedIndex(1)

                            // 注文まで飛ぶ
                            Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン 複数選択 リープオーダー
                        override fun onClickSelectSettlementLeaveOrder() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // 保持して注文へいく
                            selectPositionSummaryRows[0] = row as APIGetPositionSummary.Row
                            // 選択したものをTmpに入れる
                            App.setSelectSettlementTempData(selectPositionSummaryRows)
                            // Leave-order variant of the same handoff, using segment index 2.
                            selectPositionSummaryRows.clear()

                            // セグメント選択
                            App.setSelectSettlementSegmentedIndex(2)

                            // 注文まで飛ぶ
                            Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン 複数選択 OCO
                        override fun onClickSelectSettlementOCO() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // 保持して注文へいく
                            selectPositionSummaryRows[0] = row as APIGetPositionSummary.Row
                            // 選択したものをTmpに入れる
                            App.setSelectSettlementTempData(selectPositionSummaryRows)
                            // OCO variant of the same handoff, using segment index 3.
                            selectPositionSummaryRows.clear()

                            // セグメント選択
                            App.setSelectSettlementSegmentedIndex(3)

                            // 注文まで飛ぶ
                            Commander.runCommand("open ${NGFXViews.selectSettlementOrder}")

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン ストリーミング
                        override fun onClickSettlementStreaming() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // A cast written as a statement smart-casts row to a list row for the
                            // rest of this block.
                            row as APIGetPositionList.Row
                            // リストを注文に渡す
                            val extra = Bundle()

                            val order = SettlementStreamingOrder()
                            order.currencyPairCode = row.currencyPairCode
                            order.quantity = row.getOrderableAmount()
                            // A quantity of 25000 gives 25000 % 10000 = 5000, which is not 0, so
                            // is1000 is true; 30000 gives 0 and false.
                            order.is1000 = row.getOrderableAmount() % 10000 != 0 // 注文可能数量が10000の倍数出なければ１０００通貨単位注文
                            // The settlement covers only the tapped position.
                            order.positions = listOf(SettlementPosition(row))

                            // The order goes as a nested bundle under ArgumentKeys.ORDER.
                            // RelayActivity opens the order screen with request code 0, and no
                            // result handling appears in this class.
                            extra.putBundle(ArgumentKeys.ORDER, order.toBundle())
                            RelayActivity.createIntent(context, RelayTarget.ORDER, extra)
                                .run { startActivityForResult(this, 0) }

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン リープオーダー
                        override fun onClickSettlementLeaveOrder() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            row as APIGetPositionList.Row
                            // リストを注文に渡す
                            val extra = Bundle()

                            // Same construction as the streaming handler, using a
                            // SettlementLeaveOrder.
                            val order = SettlementLeaveOrder()
                            order.currencyPairCode = row.currencyPairCode
                            order.quantity = row.getOrderableAmount()
                            order.is1000 = row.getOrderableAmount() % 10000 != 0 // 注文可能数量が10000の倍数出なければ１０００通貨単位注文
                            order.positions = listOf(SettlementPosition(row))

                            extra.putBundle(ArgumentKeys.ORDER, order.toBundle())
                            RelayActivity.createIntent(context, RelayTarget.ORDER, extra)
                                .run { startActivityForResult(this, 0) }

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // 決済ボタン OCO
                        override fun onClickSettlementOCO() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            row as APIGetPositionList.Row
                            // リストを注文に渡す
                            val extra = Bundle()

                            // Same construction again, using a SettlementOCOOrder.
                            val order = SettlementOCOOrder()
                            order.currencyPairCode = row.currencyPairCode
                            order.quantity = row.getOrderableAmount()
                            order.is1000 = row.getOrderableAmount() % 10000 != 0 // 注文可能数量が10000の倍数出なければ１０００通貨単位注文
                            order.positions = listOf(SettlementPosition(row))

                            extra.putBundle(ArgumentKeys.ORDER, order.toBundle())
                            RelayActivity.createIntent(context, RelayTarget.ORDER, extra)
                                .run { startActivityForResult(this, 0) }

                            // siteCatalyst
                            SiteCatalyst.shared.track("chart:order:settlement:positionline", "chart", option = siteCatalystParameter)

                        }
                        // ポジション確認ボタン
                        override fun onClickInquiryPosition() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            row as APIGetPositionSummary.Row
                            // Builds a command string of the form "open <view> <pair> <buy/sell
                            // code>" and passes the context with it, which the Select handlers'
                            // open commands do not do.
                            Commander.runCommand("open ${NGFXViews.positionInquiry} ${row.currencyPairCode} ${row.buySellType.codeString}", context)
                        }
                        // ポジション詳細ボタン
                        override fun onClickPositionDetail() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            // The whole list row is serialised with toBundle and sent under
                            // ArgumentKeys.ROW to the position detail target.
                            row as APIGetPositionList.Row
                            val args = Bundle().apply {
                                putBundle(ArgumentKeys.ROW, row.toBundle())
                            }
                            val intent = RelayActivity.createIntent(context, RelayTarget.POSITION_DETAIL, args)
                            startActivityForResult(intent, 0)

                        }
                        // 注文詳細ボタン
                        override fun onClickOrderDetail() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            row as APIGetOrderHistory.Row
                            val args = Bundle().apply {
                                putBundle(ArgumentKeys.ROW, row.toBundle())
                            }
                            // Same pattern for order rows; the extra fourth argument goes to
                            // RelayActivity.createIntent as given.
                            val intent = RelayActivity.createIntent(context, RelayTarget.ORDER_DETAIL, args, "order_detail")
                            startActivityForResult(intent, 0)

                        }
                        // 注文訂正ボタン
                        override fun onClickOrderCorrect() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // Unlike the other handlers, this one leaves transactionLineInfoExtra
                            // unset and opens no screen. It posts the row, tagged for correction,
                            // to subscribers of the default EventBus.
                            row as APIGetOrderHistory.Row
                            EventBus.getDefault().post(TransactionModeEvent(ORDER_CORRECTION_TAG, row))
                        }
                        // 注文取消ボタン
                        override fun onClickOrderCancel() {
                            // 保持して戻ってくるのに使う
                            App.setTransactionLineInfoDialog(mySelfDialog!!)

                            // フラグのオン
                            ChartFragment.transactionLineInfoExtra = true

                            row as APIGetOrderHistory.Row
                            val args = Bundle().apply {
                                // Only the order group number is handed to the confirm screen, not
                                // the whole row.
                                putString(ArgumentKeys.CANCEL_ORDER_GROUP_NUMBER, row.orderGroupNumber)
                            }
                            val intent = RelayActivity.createIntent(context, RelayTarget.ORDER_CONFIRM, args)
                            startActivityForResult(intent, 0)
                        }
                    }

                    // Pages are appended in getSortList order, so a page index equals the row's
                    // position in the sorted list.
                    viewList.add(view!!)
                }
            }
        }

        override fun getCount(): Int {
            return viewList.size
        }

        /**
         * Returns the base class's result, POSITION_UNCHANGED, so notifyDataSetChanged would not
         * move or drop existing pages.
         */
        override fun getItemPosition(`object`: Any): Int {
            return super.getItemPosition(`object`)
        }

        /**
         * instantiateItem returns the page view itself as the key, so equality with the view is
         * the match.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view.equals(obj)
        }

        /**
         * Leaving this empty keeps every page attached once added. positionList relies on that to
         * skip re-adding pages.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // ページは破棄せず保持したままにする
        }

        /**
         * The first request for a position adds its prebuilt view to the pager. Later requests
         * only return the view that is already attached.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val v = viewList[position]
            if (!positionList.contains(position)) {
                positionList.add(position)
                container.addView(v)
            }
            return v
        }

        /**
         * ViewPager calls this on each layout pass, not only when the page changes, so the
         * callback can run repeatedly for the same page. It only reassigns state, so repeats do no
         * harm.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
            App.log("setPrimaryItem : $position")
            onPageChangedCallback?.invoke(position)
        }

        /**
         * Splits the rows into three buckets in separate passes, sorts each bucket on its own key,
         * and joins them as orders, then summaries, then lists. Rows of any other type are
         * dropped.
         */
        fun getSortList(list: List<BaseRow>): List<BaseRow> {
            val result: MutableList<BaseRow> = mutableListOf()
            val summaries: MutableList<BaseRow> = mutableListOf()
            val lists: MutableList<BaseRow> = mutableListOf()
            val orders: MutableList<BaseRow> = mutableListOf()

            list.forEach { row ->                 //入力配列の要素数分だけループ
                if (row is APIGetPositionSummary.Row) {
                    summaries.add(row)
                }
            }
            list.forEach { row ->                 //入力配列の要素数分だけループ
                if (row is APIGetPositionList.Row) {
                    lists.add(row)
                }
            }
            list.forEach { row ->                 //入力配列の要素数分だけループ
                if (row is APIGetOrderHistory.Row) {
                    orders.add(row)
                }
            }

            // 注文番号でソート
            if (orders.size > 1) {
                // Descending by orderNumber using its own compareTo, because o2 is compared to o1:
                // order numbers 5 and 9 come out as 9, 5.
                orders.sortWith { o1, o2 -> ((o2 as APIGetOrderHistory.Row).orderNumber).compareTo((o1 as APIGetOrderHistory.Row).orderNumber) }
            }

            // 買い売りでソート
            if (summaries.size > 1) {
                // Ascending by the buy/sell code parsed as an Int, so code "1" sorts before "2". A
                // non-numeric code throws NumberFormatException.
                summaries.sortWith { o1, o2 -> ((o1 as APIGetPositionSummary.Row).buySellType.codeString).toInt().compareTo(((o2 as APIGetPositionSummary.Row).buySellType.codeString).toInt())}
            }

            // 約定番号でソート
            if (lists.size > 1) {
                // Descending by execNumber parsed as an Int, so "120" comes before "35" even
                // though a plain string sort would put "35" first. Non-numeric values throw.
                lists.sortWith { o1, o2 -> ((o2 as APIGetPositionList.Row).execNumber).toInt().compareTo((o1 as APIGetPositionList.Row).execNumber.toInt()) }
            }

            // 注文 ＋ サマリ ＋ リスト　の順番
            result.addAll(orders)
            // Summaries follow all orders, and list rows come last.
            result.addAll(summaries)
            result.addAll(lists)

            return result
        }
    }

    /**
     * viewList is held in the companion, so it outlives any one dialog and is shared by all of
     * them. It is cleared in the adapter's init and in onDestroy.
     */
    companion object {
        const val SUMMARY_ORDER_TAG = "TransactionLine_SummaryOrder"
        const val LIST_ORDER_TAG = "TransactionLine_ListOrder"
        /**
         * The tag carried by the correction event posted from onClickOrderCorrect.
         */
        const val ORDER_CORRECTION_TAG = "TransactionLine_OrderCorrection"
        var viewList: MutableList<TransactionLineInfoContentsView> = mutableListOf()

    }
}
