/*
 * A one-row panel with a button over a currency pair label; pressing it asks the hosting
 * MyPageOnePageFragment to show the stored pair. The button is disabled after setup and is enabled
 * only between start and stop. While the panel is being edited the button is made non-clickable,
 * and the click handler also returns early. useCurrencyPairCodeConfig returns false.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.mypage.MyPageOnePageFragment
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.StoreKeys

class MyPageCurrencyPairView: MyPageItemView {

    class Item : MyPageItem() {
        override val title get() = getLocalized("MyPageCurrencyPairSelector")
        override val siteCatalyst get() = "currencyPairSelector"
        override val gxSize: Int get() = 2
        override val gySize: Int get() = 1
        override val layoutID: Int get() = R.layout.mypage_item_currency_pair
    }

    var currencyPairView : CurrencyPairView? = null
    var button : Button? = null
    var image : ImageView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setup() {
        super.setup()
        currencyPairView = findViewById(R.id.currency_pair)
        currencyPairView?.isOneLineMode = true
        button = findViewById(R.id.button)
        button?.setOnClickListener {
            if (isPanelEditing) {
                return@setOnClickListener
            }
            // Reads the pair from parameters (missing or non-Int gives 0), not from
            // currencyPairCode shown in start; if the listener is not a MyPageOnePageFragment, the
            // click does nothing.
            val code = parameters[StoreKeys.CURRENCY_PAIR_CODE] as? Int ?: 0
            (listener as? MyPageOnePageFragment)?.showCurrencyPair(code)
        }

        button?.setBackgroundColor(Color.TRANSPARENT)
        // Stays disabled until start enables it, and stop disables it again.
        button?.isEnabled = false
        button?.setTextColor(Skin.basic)

        image = findViewById(R.id.image)
        image?.setColorFilter(ContextCompat.getColor(context, R.color.BasicForegroundColor))
    }

    override fun start() {
        super.start()
        button?.isEnabled = true
        currencyPairView?.currencyPairCode = currencyPairCode
    }

    override fun stop() {
        super.stop()
        button?.isEnabled = false
    }

    override fun changeEditing() {
        // Only clickability follows editing; enabled state is left to start and stop.
        button?.isClickable = !isPanelEditing
    }

    override fun useCurrencyPairCodeConfig() = false
}
