/*
 * A list row whose button closes the menu and then opens the page registered under a fixed key,
 * with the button's text color following the skin.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * トムソンロイター対応の為のRowクラス
 */
class MenuThomsonReutersRow: NGListRow {
    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    /**
     * Looked up on each access, so it is null whenever the row's layout has no view with that id.
     */
    val button: Button?
        get() = findViewById(R.id.button)

    override fun onInitRow() {
        super.onInitRow()
        button?.setOnClickListener {
            App.dismissMenu()
            App.openURL("RefinitivPage", null, false, true)
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        button?.setTextColor(Skin.light)
    }

}
