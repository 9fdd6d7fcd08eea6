/*
 * Fragment that shows a single-choice list of Items with a check mark on the selected row. It can
 * return the chosen Item and its index as a result bundle. Callers build the arguments with
 * createArgs, or with createCurrencyPairSelectorArgs for currency pairs, and read the result back
 * through getSelectedItemFromBundle or getCurrencyPairCodeFromBundle. onCreate copies the
 * arguments into items. Row taps update the selection flags and then either finish with the result
 * or reload the list.
 */
package jp.co.ixriria.ispeedfx.ng

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class ListSelectorFragment : NGListFragment() {
    /**
     * Parcelable row model. tag carries a caller-defined value, such as a currency pair code as a
     * string.
     */
    class Item(
        var title: String = "",
        var isSelected: Boolean = false,
        var isDisabled: Boolean = false,
        var tag: String = ""
    ) :
        Parcelable {
        companion object CREATOR : Parcelable.Creator<Item> {
            override fun createFromParcel(parcel: Parcel): Item {
                return Item(parcel)
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Fields must be read in the same order that writeToParcel writes them. The two booleans
         * travel as single bytes, where 0 means false.
         */
        constructor(parcel: Parcel) : this() {
            title = parcel.readString()!!
            isSelected = parcel.readByte() != 0.toByte()
            isDisabled = parcel.readByte() != 0.toByte()
            tag = parcel.readString()!!
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(title)
            parcel.writeByte(if (isSelected) 1 else 0)
            parcel.writeByte(if (isDisabled) 1 else 0)
            parcel.writeString(tag)
        }

        override fun describeContents(): Int {
            return 0
        }

    }

    private var title: String = ""

    // リスト元
    private var items: Array<Item>? = null

    // 選択時自動的に閉じる
    private var closeAtSelect: Boolean = false

    // 画面上部でタップしたときの動作
    private var closeStyle = CloseStyle.BACK

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments, items stays null and the list shows zero rows.
        val args = arguments ?: return

        // Arguments are read once per instance, including after recreation.
        if (items == null) {
            val itemList = ArrayList<Item>()

            if (args.containsKey(ArgumentKeys.AUTO_CLOSE)) {
                closeAtSelect = args.getBoolean(ArgumentKeys.AUTO_CLOSE)
            }
            // The ITEMS array is required, and every element must be an Item, or this throws.
            args.getParcelableArray(ArgumentKeys.ITEMS)!!.forEach { parcelable ->
                itemList.add(parcelable as Item)
            }

            title = args.getString(ArgumentKeys.TITLE) ?: ""

            items = itemList.toTypedArray()
        }
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        return title
    }

    /**
     * Rows that are not GenericRow, or indices outside items, are left unchanged. INVISIBLE hides
     * the check mark but keeps its layout space, so titles stay aligned.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        val r = row as? GenericRow ?: return
        val item = items?.getOrNull(index) ?: return

        r.setMainTitle(item.title)
        r.isVisibleCheckBox = false

        r.accessoryImageView?.setImageResource(R.drawable.img_check_mark)

        r.accessoryImageView?.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    override fun rowLayoutID(index: Int): Int {
        return R.layout.row_generic
    }

    override fun heightForRow(index: Int): Int {
        return 44.dpToPx()
    }

    override fun numberOfRows(): Int {
        return items?.size ?: 0
    }

    /**
     * The Close button appears only in the CLOSE_IN_LEFT style. Otherwise no left buttons are
     * defined here.
     */
    override fun leftBarButtons(): List<BarButtonDefinition>? {
        if (closeStyle == CloseStyle.CLOSE_IN_LEFT) {
            return listOf(
                BarButtonDefinition(
                    NGToolbar.BarButtonType.TEXT,
                    "Close".localized
                )
            )
        }
        return null
    }

    override fun rightBarButtons(): List<BarButtonDefinition>? {
        if (closeStyle == CloseStyle.CLOSE_IN_RIGHT) {
            return listOf(
                BarButtonDefinition(
                    NGToolbar.BarButtonType.TEXT,
                    "Close".localized
                )
            )
        }
        return null
    }

    /**
     * A right-button tap closes the list only in the CLOSE_IN_RIGHT style. Closing returns the
     * current selection.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        if (closeStyle == CloseStyle.CLOSE_IN_RIGHT) {
            finish()
        }
    }

    override fun enableBackNavigation(): Boolean {
        // 閉じる場合には、戻るボタンは表示しない
        return closeStyle == CloseStyle.BACK
    }

    private fun finish() {
        // the last selected item wins; no selection yields no result bundle
        val selectedIndex = items?.indexOfLast { it.isSelected }?.takeIf { it >= 0 }

        // If flags at indices 1 and 3 are both set, the bundle holds items[3] under ITEM and 3
        // under INDEX.
        val resultExtra: Bundle? = if (selectedIndex != null) {
            Bundle().also {
                it.putParcelable(ArgumentKeys.ITEM, items!![selectedIndex])
                it.putInt(ArgumentKeys.INDEX, selectedIndex)
            }
        } else {
            null
        }

        finish(result = resultExtra)
    }


    /**
     * A tap on a disabled row is dropped before super is notified. Otherwise the selection becomes
     * exclusive: tapping index 2 of four items sets the flags to false, false, true, false.
     */
    override fun onSelectRow(index: Int) {
        if (items?.getOrNull(index)?.isDisabled == true) return
        super.onSelectRow(index)
        items ?: return
        items?.indices?.forEach { index2 ->
            items!![index2].isSelected = index2 == index
        }
        // With auto-close on, the tap returns the chosen item at once. Without it, reloading
        // redraws the check marks.
        if (closeAtSelect) {
            finish()
        } else {
            reloadData()
        }
    }

    companion object {
        /**
         * autoClose defaults to true, and a null title is stored as an empty string.
         */
        fun createArgs(
            title: String?,
            items: List<Item>,
            autoClose: Boolean = true
        ): Bundle {
            return Bundle().also {
                it.putString(ArgumentKeys.TITLE, title ?: "")
                it.putBoolean(ArgumentKeys.AUTO_CLOSE, autoClose)
                it.putParcelableArray(ArgumentKeys.ITEMS, items.toTypedArray())
            }
        }

        /**
         * Builds a list with no title that closes on selection.
         */
        fun createArgs(items: List<Item>): Bundle {
            return createArgs(null, items)
        }

        /**
         * An optional "All" entry with tag "0" comes first. It is selected when the selected code
         * is 0. Each code in Symbols.symbolOrders then adds a row if symbol() resolves it, with
         * the pair code stored as the tag.
         */
        fun createCurrencyPairSelectorArgs(
            title: String? = null,
            selectedCurrencyPairCode: Int,
            hasAll: Boolean = false
        ): Bundle {
            val items = mutableListOf<ListSelectorFragment.Item>()
            if (hasAll) {
                items.add(ListSelectorFragment.Item("All".localized, (selectedCurrencyPairCode == 0), tag = "0"))
            }
            Symbols.symbolOrders.forEach { pairCode ->
                symbol(pairCode.toInt())?.let { symbol ->
                    items.add(
                        ListSelectorFragment.Item(
                            symbol.name,
                            symbol.currencyPairCode == selectedCurrencyPairCode,
                            false,
                            symbol.currencyPairCode.toString())
                    )
                }
            }

            return ListSelectorFragment.createArgs(title, items)
        }

        /**
         * Returns null for a null bundle or for a bundle without an ITEM entry.
         */
        fun getSelectedItemFromBundle(bundle: Bundle?): Item? {
            bundle ?: return null
            return bundle.getParcelable(ArgumentKeys.ITEM)
        }

        /**
         * Parses the tag back to a pair code: "0" from the All row gives 0, and a non-numeric tag
         * gives null.
         */
        fun getCurrencyPairCodeFromBundle(bundle: Bundle?): Int? {
            val item = getSelectedItemFromBundle(bundle) ?: return null
            return item.tag.toIntOrNull()
        }
    }
}
