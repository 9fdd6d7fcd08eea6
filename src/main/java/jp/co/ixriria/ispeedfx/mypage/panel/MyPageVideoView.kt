package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView

/**
 * The video panel. A page holds at most one (MyPageNewItemFragment blocks a second).
 */
class MyPageVideoView : MyPageItemView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    class Item : MyPageItem() {
        override val title: String get() = getLocalized("MyPageVideo")
        override val siteCatalyst: String get() = "video"
        override val gxSize: Int get() = 2
        override val gySize: Int get() = 3
        override val layoutID: Int get() = R.layout.mypage_item_video
    }
}
