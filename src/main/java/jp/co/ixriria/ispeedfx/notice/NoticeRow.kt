/*
 * A list row view for one notice. onInitRow binds the title, date and unread labels, and
 * onUpdateSkin colours them from the current skin, with the unread mark in the skin's important
 * text colour. NoticeFragment fills in the text and switches the unread mark between visible and
 * invisible.
 */
package jp.co.ixriria.ispeedfx.notice

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NoticeRow : NGListRow {

    var titleLabel : TextView? = null
    var optionLabel : TextView? = null
    var unreadLabel : TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) :
            super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        this.titleLabel = findViewById(R.id.main_title)
        this.optionLabel = findViewById(R.id.option_title)
        this.unreadLabel = findViewById(R.id.unread)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        this.titleLabel?.setTextColor(Skin.basic)
        this.optionLabel?.setTextColor(Skin.light)
        this.unreadLabel?.setTextColor(getSkinColor("ImportantTextColor"))
    }
}
