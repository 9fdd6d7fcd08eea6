/*
 * A list row with a title and four buttons. All four buttons share one click handler. The handler
 * reads the index from the clicked button's tag and passes it, together with this row, to
 * onClickListener. Skin updates recolour only the title.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class PreferenceNumeric2Row : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var mainTitleLabel: TextView? = null
    var button1: Button? = null
    var button2: Button? = null
    var button3: Button? = null
    var button4: Button? = null

    interface OnClickListener {
        fun onClick(row: PreferenceNumeric2Row, index: Int)
    }

    var onClickListener: OnClickListener? = null

    /**
     * The explicit setter would have the same JVM signature as the property setter for
     * onClickListener, so it is renamed to avoid the clash.
     */
    @JvmName("setOnClickListenerOf")
    fun setOnClickListener(listener: OnClickListener) { onClickListener = listener }

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        button1 = findViewById(R.id.button1)
        button2 = findViewById(R.id.button2)
        button3 = findViewById(R.id.button3)
        button4 = findViewById(R.id.button4)

        // The tag must be a string holding an integer: a tag of "2" gives index 2, while a missing
        // tag or one like "x" makes the click do nothing.
        val listener = View.OnClickListener { v ->
            val index = (v.tag as? String)?.toIntOrNull() ?: return@OnClickListener
            // The listener is read at click time, so it may be set after init; while it is null,
            // clicks are ignored.
            onClickListener?.onClick(this, index)
        }
        button1?.setOnClickListener(listener)
        button2?.setOnClickListener(listener)
        button3?.setOnClickListener(listener)
        button4?.setOnClickListener(listener)
    }

    override fun onUpdateSkin() {
        mainTitleLabel?.setTextColor(Skin.basic)
    }
}
