/*
 * A checkable row for the chart settings screen, built on a LinearLayout, with a title, a check
 * image and a config button. Its properties store their values and push them into child views
 * found by id. The config button is shown only when the row is both checked and allowed to show
 * it. Skin colours are applied when the row is attached to a window.
 */
package jp.co.ixriria.ispeedfx.order

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.media.R

import jp.co.ixriria.ispeedfx.foundation.Skin

class ChartConfigItemView : LinearLayout {

    constructor(context: Context?) : super(context) {}
    constructor(context: Context?,
                attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyle: Int) : super(context, attrs, defStyle) {
    }

    constructor(context: Context?,
                attrs: AttributeSet?,
                defStyle: Int,
                defStyleRes: Int) : super(context, attrs, defStyle, defStyleRes) {

    }

    /**
     * Colours are read from Skin on every attach, not at construction.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        titleLable?.setTextColor(Skin.basic)
        setBackgroundColor(Skin.lightBG)
    }


    var title: String? = null
        set(title) {
            field = title
            titleLable?.text = title
        }

    var isChecked: Boolean = false
        set(checked) {
            field = checked
            this.checkBox?.setImageResource(if(checked) jp.co.welvevik.ispeed_fx.R.drawable.select_on_w else jp.co.welvevik.ispeed_fx.R.drawable.select_off)
            // Reassigning runs the isVisibleConfig setter again, so unchecking hides the button
            // even when isVisibleConfig is true.
            isVisibleConfig = isVisibleConfig // update config button
        }

    var isVisibleConfig: Boolean = true
        set(visibleConfig) {
            field = visibleConfig
            val button = this.configButton ?: return
            // INVISIBLE keeps the button's space, so the row's layout does not shift.
            button.visibility = if (visibleConfig && isChecked) View.VISIBLE else View.INVISIBLE
        }

    var group: ChartConfigFragment.Group = ChartConfigFragment.Group.COMMON

    /**
     * Each read looks the child up by id. Before the children exist it returns null, so the
     * setters only store their values.
     */
    val titleLable: TextView?
        get() = findViewById(R.id.title)
    val checkBox: ImageView?
        get() = findViewById(androidx.appcompat.R.id.checkbox)
    val configButton: ImageButton?
        get() = findViewById(jp.co.welvevik.ispeed_fx.R.id.config)
}
