/*
 * A list row with a title and a switch that reports changes to a single SwitchListener. onInitRow
 * binds the views, sets canSelectRow false and installs a change listener that compares the switch
 * against the cached switchIsChecked, so the callback runs only when the state really differs.
 * isChecked reads and writes the switch itself, not the cache.
 */
package jp.co.ixriria.ispeedfx.ng

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

@SuppressLint("ViewConstructor")
class GenericSwitchRow : NGListRow {

    interface SwitchListener {
        fun onSwitchChanged(sender: GenericSwitchRow)
    }

    // --------------------------------------------------------------------------------
    // 子Viewたち
    // --------------------------------------------------------------------------------

    /** メインタイトルラベル */
    var mainTitleLabel: TextView? = null
    /**
     * Renamed on the JVM so it does not clash with the property getter getMainTitleLabel.
     * getSwitch and setSwitchListener use the same pattern against their property accessors.
     */
    @JvmName("mainTitleLabelView") fun getMainTitleLabel() = mainTitleLabel

    /** スイッチ */
    @get:JvmName("getSwitchView")
    var switch: SwitchCompat? = null
    fun getSwitch(): SwitchCompat? = switch

    var switchIsChecked: Boolean = false
    var switchListener: SwitchListener? = null
    @JvmName("setSwitchListenerValue") fun setSwitchListener(listener: SwitchListener?) { switchListener = listener }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        switch = findViewById(R.id.sw)
        canSelectRow = false
        switch?.setOnCheckedChangeListener { _, _ ->
            if( switch!!.isChecked == switchIsChecked ) return@setOnCheckedChangeListener
            switchIsChecked = switch!!.isChecked
            switchListener?.onSwitchChanged(this)
        }
    }

    override fun onUpdateSkin() {
        mainTitleLabel?.setTextColor(Skin.basic)
    }

    /** ラベルを字下げ
     */
    fun doLabelIndent() {
        // Needs the label bound and its layoutParams to be MarginLayoutParams, or the cast throws.
        // Each call adds another 8dp to the left margin.
        val params = mainTitleLabel?.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(params.leftMargin + dpToPx(8), params.topMargin, params.rightMargin, params.bottomMargin)
        mainTitleLabel?.layoutParams = params
    }

    @set:JvmName("setCheckedValue")
    var isChecked: Boolean
        get() = switch?.isChecked ?: false
        set(value) {
            switch?.isChecked = value
        }
    fun setChecked(checked: Boolean) { isChecked = checked }
}
