/*
 * Hosts the editing screen for one inquiry filter as a list of rows. onCreate reads the filter
 * from the fragment arguments and asks it for its row types, and the layout, height and setup
 * callbacks index into that array. Every row shares the same filter object and reports edits back
 * through FilterListener; onFilterChanged then pushes the filter into each row view again. The
 * symbol and order status rows open a list selector through RelayActivity, and its answer returns
 * to onRelayResult under the tag used to open it. onCommit closes the screen and returns the
 * edited filter in the result bundle.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.annotation.Px
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderStatusCode
import jp.co.ixriria.ispeedfx.inquiry.model.ContractInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.InquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.OrderInquiryFilter
import jp.co.ixriria.ispeedfx.inquiry.model.PositionInquiryFilter
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * @brief 照会フィルタ編集画面.
 */
class InquiryFilterFragment :
    NGListFragment(),
    InquiryFilterRow.FilterListener {

    //! フィルタ.
    var filter: InquiryFilter? = null
    //! 各行に表示するリスト.
    var rowItems: Array<InquiryFilterRowSet.ItemType> = emptyArray()

    /**
     * All rows go into the generic list layout; each row's own content comes from rowLayoutID.
     */
    override val layoutID: Int
        get() = R.layout.fragment_generic_list

    override val noStripeColors: Boolean
        get() = true

    //! 行の高さ.
    private val NORMAL_ROW_HEIGHT = 50.dpToPx()

    //----------------------------------------------------------------
    // Lifecycle
    //----------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // If the arguments hold no filter, the method returns before setting anything, so rowItems
        // stays empty and the list shows zero rows.
        super.onCreate(savedInstanceState)

        // 引数からフィルタ取得.
        val filter = arguments?.getParcelable<InquiryFilter>(ArgumentKeys.FILTER) ?: return
        // rowItems fixes the order and count of rows; every index-based callback below reads it,
        // so it must be set before the list asks for rows.
        rowItems = filter.filterRowSet()
        this.filter = filter
    }

    //----------------------------------------------------------------
    // Overrides (NGListFragment)
    //----------------------------------------------------------------

    override fun enableBackNavigation(): Boolean = true

    @LayoutRes
    override fun rowLayoutID(index: Int): Int {
        // Each ItemType picks its row layout, and the when covers every ItemType.
        return when (rowItems[index]) {
            InquiryFilterRowSet.ItemType.PADDING ->
                R.layout.inquiry_filter_padding
            InquiryFilterRowSet.ItemType.SYMBOL ->
                R.layout.inquiry_filter_symbol
            InquiryFilterRowSet.ItemType.BUY_SELL ->
                R.layout.inquiry_filter_buy_sell
            InquiryFilterRowSet.ItemType.ENTRY_CLOSE ->
                R.layout.inquiry_filter_entry_close
            InquiryFilterRowSet.ItemType.ORDER_STATUS ->
                R.layout.inquiry_filter_order_status
            // FROM and TO share one layout; the row tells them apart through the itemType assigned
            // in onSetupRow.
            InquiryFilterRowSet.ItemType.FROM, InquiryFilterRowSet.ItemType.TO ->
                R.layout.inquiry_filter_from_to
            InquiryFilterRowSet.ItemType.DATE_PRESET ->
                R.layout.inquiry_filter_date_preset
            InquiryFilterRowSet.ItemType.ONLY_EDITABLE ->
                R.layout.inquiry_filter_only_editable
            InquiryFilterRowSet.ItemType.DONE ->
                R.layout.inquiry_filter_done
        }
    }

    //! @copydoc NGListFragment.numberOfRows
    override fun numberOfRows(): Int {
        return rowItems.size
    }

    //! @copydoc NGListFragment.onSetupRow
    override fun onSetupRow(
        row: NGListRow,
        index: Int
    ) {
        (row as? InquiryFilterRow)?.let {
            // itemType, listener and filter are assigned on every setup so the row shows the type
            // and filter for its current index.
            it.itemType = rowItems[index]
            it.filterListener = this
            it.filter = filter
        } ?: return
    }

    //! @copydoc NGListFragment.heightForRow
    @Px
    override fun heightForRow(index: Int): Int {
        // Only PADDING rows differ in height, at 20dp as a spacer; every other row type uses the
        // shared 50dp height.
        return when (rowItems[index]) {
            InquiryFilterRowSet.ItemType.PADDING -> 20.dpToPx()
            InquiryFilterRowSet.ItemType.SYMBOL -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.BUY_SELL -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.ENTRY_CLOSE -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.ORDER_STATUS -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.FROM -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.TO -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.DATE_PRESET -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.ONLY_EDITABLE -> NORMAL_ROW_HEIGHT
            InquiryFilterRowSet.ItemType.DONE -> NORMAL_ROW_HEIGHT
        }
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        // The title is an empty string when the filter is null or is not one of the three known
        // subtypes.
        return when (filter) {
            is PositionInquiryFilter -> "PositionInquiryFilter".getLocalized()
            is OrderInquiryFilter -> "OrderInquiryFilter".getLocalized()
            is ContractInquiryFilter -> "ContractInquiryFilter".getLocalized()
            else -> ""
        }
    }

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        // Only one text button is defined, so onTapRightBarButton does not check its index.
        return listOf(
            BarButtonDefinition(
                NGToolbar.BarButtonType.TEXT,
                "Clear".getLocalized()
            )
        )
    }

    //! @copydoc NGFragment.onTapRightBarButton
    override fun onTapRightBarButton(
        toolbar: NGToolbar,
        index: Int
    ) {
        // Clearing changes the filter in place, so the rows are refreshed right away to show the
        // cleared values.
        filter?.let {
            it.clear()
            onFilterChanged()
        }
    }

    //! @copydoc NGListFragment.onSelectRow
    override fun onSelectRow(index: Int) {
        // 編集可能のみ指定時は何もしない.
        if (filter?.isOnlyEditable == true) {
            // When only editable items are wanted, no row opens a selector; the date rows likewise
            // disable their buttons in this state.
            return
        }

        // Only the symbol and order status rows respond to a tap; the other rows handle input
        // through their own controls.
        when (rowItems[index]) {
            InquiryFilterRowSet.ItemType.SYMBOL ->
                showCurrencyPairSelector()
            InquiryFilterRowSet.ItemType.ORDER_STATUS ->
                showOrderStatusSelector()
            else -> {}
        }
    }

    //! @copydoc NGFragment.onRelayResult
    override fun onRelayResult(
        target: String,
        result: Bundle?,
        tag: String?
    ) {
        super.onRelayResult(target, result, tag)

        // Each tag matches the one passed to RelayActivity.createIntent in
        // showCurrencyPairSelector or showOrderStatusSelector, so each result goes back to the
        // field it edits.
        when (tag) {
            "currency_pair" -> {
                // 通貨ペア選択画面の結果.
                ListSelectorFragment.getCurrencyPairCodeFromBundle(result)?.let {
                    // A code that is not positive is stored as 0, so a result of -1 is saved as 0.
                    filter?.currencyPairCode =
                        if (it > 0) it else 0
                    reloadData()
                }
            }
            "order_status" -> {
                // 注文の状態選択画面の結果.
                ListSelectorFragment.getSelectedItemFromBundle(result)?.let {
                    // Each status item carries its codeString as its tag, so fromCodeString turns
                    // the selected item back into a status code.
                    filter?.orderStatus = OrderStatusCode.fromCodeString(it.tag)
                    reloadData()
                }
            }
        }
    }

    //----------------------------------------------------------------
    // Overrides (InquiryFilterRow.FilterListener)
    //----------------------------------------------------------------

    //! @copydoc InquiryFilterRow.FilterListener.onFilterChanged
    override fun onFilterChanged(row: InquiryFilterRow) {
        // Any edit made inside a row leads to a refresh of every row, because one value, such as
        // isOnlyEditable, can change what other rows show.
        onFilterChanged()
    }

    fun onFilterChanged() {
        // rowView may return no view for an index, or a view that is not an InquiryFilterRow, and
        // such rows are skipped.
        val count = numberOfRows()
        for (i in 0 until count) {
            (rowView(i) as? InquiryFilterRow)?.let {
                // Setting up the row again reassigns its item type, listener and filter from the
                // current state.
                onSetupRow(it, i)
                it.filter = filter
            }
        }
    }

    //! @copydoc InquiryFilterRow.FilterListener.onCommit
    override fun onCommit(row: InquiryFilterRow) {
        // 呼び出し元で結果を受け取るためにfilterを返す.
        val bundle = filter?.let {
            // The bundle is null when there is no filter, so the caller then gets no result data.
            Bundle().apply {
                putParcelable(ArgumentKeys.FILTER, it)
            }
        }

        // The FILTER key here is the same key onCreate reads, so the caller gets the filter back
        // under the key it used to pass it in.
        finish(result = bundle)
    }

    //----------------------------------------------------------------
    // Other
    //----------------------------------------------------------------

    //! 通貨ペア選択表示.
    private fun showCurrencyPairSelector() {
        val context = this.context ?: return

        // Opens the selector on the filter's current currency pair code, or 0 when there is no
        // filter.
        val bundle = ListSelectorFragment.createCurrencyPairSelectorArgs(
            null,
            filter?.currencyPairCode ?: 0,
            true
        )
        val intent = RelayActivity.createIntent(
            context,
            RelayTarget.LIST_SELECTOR,
            bundle,
            "currency_pair"
        )
        // The result comes back through onRelayResult under the tag "currency_pair".
        startActivityForResult(intent, 0)
    }

    //! 注文の状態の選択表示.
    private fun showOrderStatusSelector() {
        val context = this.context ?: return

        // The list starts with an "All" item, which is checked when no order status is set.
        val items = ArrayList<ListSelectorFragment.Item>()
        // すべて選択肢.
        items.add(
            ListSelectorFragment.Item(
                "All".getLocalized(),
                filter?.orderStatus == null
            )
        )
        // 状態選択肢.
        for (code in arrayOf(
            OrderStatusCode.SENT,
            OrderStatusCode.WAIT,
            OrderStatusCode.EXEC,
            OrderStatusCode.CANCELLED,
            OrderStatusCode.REJECT
        )) {
            // Each of the five status codes is checked only when it equals the filter's current
            // status, and it carries its codeString as the tag that onRelayResult reads back.
            items.add(
                ListSelectorFragment.Item(
                    code.labelString,
                    filter?.orderStatus == code,
                    false,
                    code.codeString
                )
            )
        }
        val bundle = ListSelectorFragment.createArgs(items)
        val intent = RelayActivity.createIntent(
            context,
            RelayTarget.LIST_SELECTOR,
            bundle,
            "order_status"
        )
        // The selection comes back to onRelayResult under the tag "order_status".
        startActivityForResult(intent, 0)
    }
}
