package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.media.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * A list row that shows a title and a button whose text mirrors the chosen execution notification
 * style. onInitRow looks up both views, makes the row unselectable and resets the style to NONE.
 * Because that reset happens after the button is found, the setter also writes the NONE label onto
 * the button.
 */
class ExecutionNotifySettingButtonRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    var executionNotificationStyle = ExecutionNotificationStyle.NONE
        set(value) {
            // Assigning before onInitRow only stores the value, since button is still null and the
            // text update is skipped.
            field = value
            button?.text = ExecutionNotificationStyle.toString(value)
        }

    var titleLabel: TextView? = null
    var button: Button? = null

    override fun onInitRow() {
        super.onInitRow()
        titleLabel = this.findViewById(R.id.title) as TextView?
        button = this.findViewById(jp.co.welvevik.ispeed_fx.R.id.button) as Button?
        this.canSelectRow = false
        executionNotificationStyle = ExecutionNotificationStyle.NONE
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        titleLabel?.setTextColor(Skin.basic)
    }

    /**
     * Each call adds 8 dp to the current left margin, so calling it twice indents the title by 16
     * dp.
     */
    fun doLabelIndent() {
        val params = titleLabel?.layoutParams as ViewGroup.MarginLayoutParams
        params?.let {
            params.setMargins(
                it.leftMargin + 8.dpToPx(), it.topMargin,
                it.rightMargin, it.bottomMargin
            )
        }
        // Reassigning layoutParams is what makes the view apply the changed margins.
        titleLabel?.layoutParams = params
    }
}
