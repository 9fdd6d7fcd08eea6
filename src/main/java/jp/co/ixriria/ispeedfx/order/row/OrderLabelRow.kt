/*
 * A list row that shows a title beside a second text, the option label; it finds that label in
 * onInitRow, colors it with Skin.basic on skin updates, and writes both texts through setText.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin

/**
 * 単純なItemViewの注文行
 */
class OrderLabelRow : OrderRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    )

    var optionLabel: TextView? = null

    override fun onInitRow() {
        super.onInitRow()
        optionLabel = findViewById(R.id.option_title)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        optionLabel?.setTextColor(Skin.basic)
    }

    /**
     * テキストを設定する
     * @param title タイトル
     * @param value 値
     */
    fun setText(title: String?, value: String?) {
        // Both labels are nullable, so calling this before onInitRow has bound the views leaves
        // the texts unset without error.
        titleLabel?.text = title
        optionLabel?.text = value
    }
}
