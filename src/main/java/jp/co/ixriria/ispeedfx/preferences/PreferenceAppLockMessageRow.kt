/*
 * A list row that only shows a message: it looks up its single label once the base row has
 * initialised and recolours that label's text with the skin's basic colour on every skin update.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

import androidx.biometric.R

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * Simple single-label row for showing the AppLock explanation text.
 */
class PreferenceAppLockMessageRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var messageLabel: TextView? = null

    override fun onInitRow() {
        super.onInitRow()
        messageLabel = findViewById(R.id.message)
        // The row shows text only, so it cannot be selected and draws its border in a transparent
        // colour.
        canSelectRow = false
        borderColor = Color.TRANSPARENT
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        messageLabel?.setTextColor(Skin.basic)
    }
}
