/*
 * Lists the panel types that can be added to a my-page grid, grouped under section header rows,
 * and hands the chosen one back to the opener. The opener passes a MyPageGridTable of the occupied
 * cells, the tapped cell (X, Y) and whether a video panel already exists. Each item row is marked
 * placeable by asking the table whether that item's cell size fits from the tapped cell. Selecting
 * a placeable row finishes with the item name and the cell the table returned. The Close bar
 * button calls finish() with no result bundle.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.os.Bundle

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.MyPageDef
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow

class MyPageNewItemFragment : NGListFragment() {

    /**
     * Entries starting with '@' are section header keys; the other entries are item names looked
     * up in MyPage.items. The igrowApp entry is dropped when App.isAmazonDevice is true. Every row
     * index in this class refers to this filtered list, not to ITEM_ROWS.
     */
    private val itemsData = MyPageDef.ITEM_ROWS.filter {
        if (App.isAmazonDevice) {
            if (it == "igrowApp") {
                return@filter false
            }
        }
        true
    }

    /**
     * These fields come from the arguments in onCreate. gx and gy are the tapped cell, and
     * hasVideo tells whether the page already holds a video panel.
     */
    private var table: MyPageGridTable? = null
    private var gx = 0
    private var gy = 0
    private var hasVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, table stays null. Every item row then gets a null point, is shown as
        // not placeable, and selecting it does nothing.
        val arguments = arguments ?: return
        table = arguments.getParcelable(ArgumentKeys.TABLE)

        hasVideo = arguments.getBoolean(ArgumentKeys.VIDEO)
        gx = arguments.getInt(ArgumentKeys.X)
        gy = arguments.getInt(ArgumentKeys.Y)
    }

    override val layoutID: Int get() = R.layout.fragment_generic_list

    override val noStripeColors: Boolean get() = true

    override fun rowLayoutID(index: Int): Int {
        val itemName = itemsData[index]
        // The first character decides the row kind. first() throws on an empty string, so every
        // entry in ITEM_ROWS must be non-empty.
        return if (itemName.first() == '@') R.layout.row_section_header else R.layout.row_mypage_new_item
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        val itemName = itemsData[index]
        // セクション区切り行
        if (row is NGSectionHeaderRow) {
            // The text after the '@' is used as the localization key. For example, an entry "@Foo"
            // looks up "Foo".
            row.mainTitle = getLocalized(itemName.substring(1))
        } else if (row is MyPageNewItemRow) {
            // アイコンが並んでいる行
            val item = MyPage.items[itemName] ?: return
            //部品を置けるかどうかをまず計算
            val t = table
            // canPut returns a Point or null. A non-null value means the item's gxSize by gySize
            // block can be placed, and onSelectRow uses that point as the placement cell.
            val point = t?.canPut(gx, gy, item.gxSize, item.gySize)
            var canPut = point != null

            // 特別な条件判断
            if (itemName == "video") {
                if (hasVideo) {
                    // すでにあります
                    canPut = false
                    // This is set before item and canPut below, because the row's canPut setter
                    // builds the message text from extraMessage at the moment it runs.
                    row.extraMessage = getLocalized("MyPageCannotPutMore")
                }
            }
            // item is assigned before canPut. The item setter re-runs canPut with the row's old
            // value. The assignment two lines down then draws the final message and preview.
            row.item = item
            row.itemName = itemName
            row.canPut = canPut
        }
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        // 選択した行による挙動
        val row = rowView(index)
        if (row is MyPageNewItemRow) {
            row.item ?: return
            // The placement is computed again with the current table instead of being stored per
            // row. Both row.canPut and a non-null point are needed before a result is returned.
            val point = table?.canPut(gx, gy, row.item!!.gxSize, row.item!!.gySize)
            // 追加可能な状態
            if (row.canPut && point != null) {
                val argument = Bundle()
                argument.putString(ArgumentKeys.NAME, row.itemName)
                argument.putInt(ArgumentKeys.X, point.x)
                argument.putInt(ArgumentKeys.Y, point.y)
                // The result carries NAME, X and Y. On the page side, a reply with an empty tag is
                // read back under these keys by onRelayResultForNewItem.
                finish(0, argument)
            }
        }
    }

    override fun numberOfRows(): Int = itemsData.size

    // 区切り行とそれ以外で高さが違う
    override fun heightForRow(index: Int): Int = if (itemsData[index].first() == '@') {
        NGSectionHeaderRow.rowHeight
    } else {
        60.dpToPx()
    }

    override fun titleText(): String = getLocalized("NewPanel")
    /**
     * There is a single text button, so onTapRightBarButton closes the screen whatever index it
     * gets.
     */
    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> = listOf(NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.TEXT, getLocalized("Close")))
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }
}
