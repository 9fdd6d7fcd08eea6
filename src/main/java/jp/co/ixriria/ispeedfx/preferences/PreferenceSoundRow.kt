/*
 * A list row with a title, a play button and an accessory image. At init the play button gets the
 * localized "Play" text, and a tap on it is forwarded to soundRowListener with this row. Skin
 * updates recolour only the title.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class PreferenceSoundRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var mainTitleLabel: TextView? = null
    var playButton: Button? = null
    var accessory: ImageView? = null

    /**
     * Set by the caller to tell which sound the row stands for. It defaults to empty, and this row
     * never reads it.
     */
    var sound: String = ""

    interface SoundRowListener {
        fun onTapPlay(row: PreferenceSoundRow)
    }

    var soundRowListener: SoundRowListener? = null

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        playButton = findViewById(R.id.play)
        accessory = findViewById(R.id.accessory)

        playButton?.text = getLocalized("Play")
        // The listener is looked up on each tap, so it can be assigned after init; while it is
        // null, taps do nothing.
        playButton?.setOnClickListener {
            soundRowListener?.onTapPlay(this)
        }
    }

    override fun onUpdateSkin() {
        mainTitleLabel?.setTextColor(Skin.basic)
    }
}
