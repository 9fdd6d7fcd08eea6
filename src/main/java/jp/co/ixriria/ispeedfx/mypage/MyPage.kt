/*
 * Holds fixed sizes for the MyPage grid, item spans and page names, plus the item map read once
 * from MyPageDef.
 */
package jp.co.ixriria.ispeedfx.mypage

import jp.co.ixriria.ispeedfx.def.MyPageDef

/**
 * マイページ
 */
object MyPage {
    val GRID_MARGIN             = 2

    val NUMBER_OF_COLUMNS       = 2

    val NUMBER_OF_ROWS          = 20

    val MAXIMUM_ITEM_COLUMNS    = 2

    val MAXIMUM_ITEM_ROWS       = 3

    val MAXIMUM_PAGE_NAME_LENGTH = 20

    val items: Map<String, MyPageItem>

    init {
        items = MyPageDef.ITEMS
    }
}
