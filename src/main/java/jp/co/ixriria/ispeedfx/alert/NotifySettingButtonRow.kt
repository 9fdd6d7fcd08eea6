/*
 * A list row with a title label and a button that cycles through the notification styles in
 * NotificationStyle.ITEMS. Each change to the style updates the button's label. The row itself
 * cannot be selected.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.media.R

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NotifySettingButtonRow : NGListRow {
    var titleLabel: TextView? = null
    var button: Button? = null
    /**
     * The setter keeps the button label in step with the stored code.
     */
    var notificationStyle = NotificationStyle.NONE
        set(value) {
            field = value
            button?.text = NotificationStyle.toString(value)
        }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        // The title id is resolved through the imported androidx.media R class, and the button id
        // through the app's own R class.
        titleLabel = findViewById(R.id.title)
        button = findViewById(jp.co.welvevik.ispeed_fx.R.id.button)

        canSelectRow = false
        // Assigning through the setter writes the button's first label.
        notificationStyle = NotificationStyle.NONE
        val row = this
        button?.setOnClickListener {
            // Advances modulo ITEMS.size (2): NONE 0 becomes 1 (BANNER), and BANNER 1 becomes 2 %
            // 2 = 0 (NONE).
            row.notificationStyle = (row.notificationStyle + 1) % NotificationStyle.ITEMS.size
        }
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        titleLabel?.setTextColor(Skin.basic)
    }

    fun doLabelIndent() {
        // The cast throws if titleLabel is null or has no margin params. Each call adds another
        // 8dp to the left margin, so repeated calls keep indenting.
        var params = titleLabel?.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin + 8.dpToPx(), params.topMargin, params.rightMargin, params.bottomMargin)
        titleLabel?.layoutParams = params
    }
}
