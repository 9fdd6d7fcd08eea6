/*
 * Placeholder MyPage item view that only forwards its constructors to MyPageItemView. Its nested
 * Item gives the entry a fixed title, the dummy layout and a siteCatalyst value.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R

class DummyItemView : MyPageItemView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    class Item : MyPageItem() {
        override val title = "Dummy"
        override val layoutID = R.layout.mypage_item_dummy
        override val siteCatalyst = "Dummy"
    }
}
