/*
 * A list row with an icon, a title and an accessory image. The three views are looked up after the
 * base row initialises. On each skin update the title takes the skin's basic colour and the icon
 * gets a white background.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView

import androidx.media.R

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class PreferenceAppLockRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var iconImageView: ImageView? = null
    var mainTitleLabel: TextView? = null
    /**
     * Found at init but not restyled by onUpdateSkin, so it keeps the look its layout gives it.
     */
    var accessoryImageView: ImageView? = null

    override fun onInitRow() {
        super.onInitRow()

        iconImageView = findViewById(R.id.icon)
        mainTitleLabel = findViewById(jp.co.welvevik.ispeed_fx.R.id.main_title)
        accessoryImageView = findViewById(jp.co.welvevik.ispeed_fx.R.id.accessory)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        // Set on every skin update, so the icon background stays white whatever the skin is.
        iconImageView?.setBackgroundColor(Color.WHITE)
        mainTitleLabel?.setTextColor(Skin.basic)
    }
}
