/*
 * Turns the small chart panel into its large version by taking the bar count from the
 * "NumberOfMyPageLargeChartBars" setting, both for what is displayed and for requestBarCount. The
 * nested Item gives this panel's catalog entry: localized title, tracking key, grid size and
 * layout resource.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.util.AttributeSet

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem

class MyPageChartLargeView: MyPageChartSmallView {

//region Constructor

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

//endregion

//region Life Cycle

    override fun setup() {
        super.setup()
        // This runs after super.setup(), so it replaces any display count set there.
        this.numberOfDisplay = Env.int_("NumberOfMyPageLargeChartBars")
    }

//endregion

//region Property

    override val requestBarCount: Int get() = Env.int_("NumberOfMyPageLargeChartBars")

//endregion

//region Class Item

    class Item: MyPageItem() {

        override val title: String get() = getLocalized("MyPageChartLarge")
        override val siteCatalyst: String get() = "chartLarge"
        override val gxSize: Int get() = 2
        // Evaluates to 5.
        override val gySize: Int get() = 4 + 1
        override val layoutID: Int get() = R.layout.mypage_item_chart_large
    }

//endregion

}
