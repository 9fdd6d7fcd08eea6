/*
 * A list row with a title, up and down labels and a check-mark accessory. Its views are looked up
 * and the check-mark image is set during row initialisation. Skin updates recolour only the title.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class PreferenceColorRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var mainTitleLabel: TextView? = null
    var upLabel: TextView? = null
    var downLabel: TextView? = null
    var accessory: ImageView? = null

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        upLabel = findViewById(androidx.appcompat.R.id.up)
        downLabel = findViewById(R.id.down)
        accessory = findViewById(R.id.accessory)
        // The image is assigned once here; this row has no code that changes or hides it later.
        accessory?.setImageResource(R.drawable.img_check_mark)
    }

    override fun onUpdateSkin() {
        // The up and down labels are not recoloured, so they keep their layout colours across
        // skins.
        mainTitleLabel?.setTextColor(Skin.basic)
    }
}
