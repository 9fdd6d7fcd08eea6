/*
 * Shows a list screen for choosing the index a panel displays. INDEXES is one flat array of
 * category headers and index names, and each list callback looks up the entry at the row position
 * and branches on its type. onCreate reads the currently chosen code from the arguments so that
 * row can be check-marked. Tapping an index finishes with its code in a result bundle, while
 * tapping a header only runs the base handling.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.os.Bundle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexCategory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow

/**
 * インデックス選択画面
 */
class MyPageIndexSelectorFragment: NGListFragment() {

    override val layoutID: Int
        get() =  R.layout.fragment_generic_list

    /**
     * Row position equals array position, and each category is followed by its indexes, so
     * reordering here reorders the screen. An entry of any other enum type gets layout 0 and
     * height 0.
     */
    private val INDEXES: Array<Enum<*>> = arrayOf(
        IndexCategory.INDEX,
        IndexName.INDEX_NK225,
        IndexName.INDEX_TOPIX,
        IndexName.INDEX_PRIME,
        IndexName.INDEX_STANDARD,
        IndexName.INDEX_GROWTH,
        IndexName.INDEX_OLDTOPIX,
        IndexName.INDEX_GROWTHCORE,
        IndexName.INDEX_VI,
        IndexName.INDEX_REIT,
        IndexName.INDEX_STANDARDTOP20,
        IndexName.INDEX_DOW,
        IndexName.INDEX_NASDAQ,
        IndexName.INDEX_SP500,
        IndexName.INDEX_CAC,
        IndexName.INDEX_DAX,
        IndexName.INDEX_HSI,
        IndexName.INDEX_HSCE,
        IndexName.INDEX_HSCC,
        IndexName.INDEX_HSCOP,
        IndexCategory.FUTURE,
        IndexName.FUTURE_NK225,
        IndexName.FUTURE_SP500,
        IndexName.FUTURE_SP400,
        IndexName.FUTURE_SP600,
        IndexName.FUTURE_NASDAQ,
        IndexName.FUTURE_DOW,
        IndexName.FUTURE_CNX,
        IndexName.FUTURE_MSCI,
        IndexCategory.BOND,
        IndexName.BOND_JP3,
        IndexName.BOND_JP5,
        IndexName.BOND_JP10,
        IndexName.BOND_US10,
        IndexCategory.COMMODITY,
        IndexName.COMMODITY_GOLD,
        IndexName.COMMODITY_SILVER,
        IndexName.COMMODITY_COPPER,
        IndexName.COMMODITY_OIL,
        IndexName.COMMODITY_GAS,
        IndexName.COMMODITY_CORN,
        IndexName.COMMODITY_WHEAT,
        IndexName.COMMODITY_SOYBEANS
    )

    //外から渡されてきた選択中の指数
    var selectedIndexName: IndexName? = null

    /**
     * An unknown code resolves to null, and then no row is checked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            if (containsKey(ArgumentKeys.INDEX)) {
                //指数コード → 指数名に変換
                selectedIndexName = IndexName.fromCodeString(getString(ArgumentKeys.INDEX))
            }
        }
    }

    /**
     * Index rows use the generic layout and categories use the section header layout, matching the
     * casts in onSetupRow.
     */
    override fun rowLayoutID(index: Int): Int {
        return when (INDEXES[index]) {
            is IndexName -> R.layout.row_generic
            is IndexCategory -> R.layout.row_section_header
            else -> 0
        }
    }

    /**
     * Casts to the row class the layout implies; if a cast fails, the row is left unchanged.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        val indexOrNull = INDEXES[index] as? IndexName
        if (indexOrNull != null) {
            (row as? GenericRow)?.let {
                it.mainTitle = indexOrNull.labelString
                // The checkmark appears only on the row equal to the index passed in.
                it.accessory = if (selectedIndexName == indexOrNull) GenericRow.AccessoryType.CHECK else GenericRow.AccessoryType.NONE
            }
            return
        }

        val categoryOrNull = INDEXES[index] as? IndexCategory
        if (categoryOrNull != null) {
            (row as? NGSectionHeaderRow)?.let {
                it.mainTitle = categoryOrNull.labelString
            }
            return
        }
    }

    /**
     * Header rows return before finish, so only an index choice closes the screen, with result
     * code 0 and the chosen code under ArgumentKeys.INDEX.
     */
    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)

        val extra = Bundle()
        val indexOrNull = INDEXES[index] as? IndexName ?: return
        extra.putString(ArgumentKeys.INDEX, indexOrNull.codeString)
        finish(0, extra)
    }

    /**
     * Heights follow the same type split as rowLayoutID, and 0 covers any other entry.
     */
    override fun heightForRow(index: Int): Int {
        if (INDEXES[index] is IndexName) {
            return GenericRow.rowHeight
        }
        else if(INDEXES[index] is IndexCategory) {
            return NGSectionHeaderRow.rowHeight
        }
        return 0
    }

    override fun numberOfRows(): Int {
        return INDEXES.size
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    /**
     * The title is an empty string.
     */
    override fun titleText(): String {
        return ""
    }
}
