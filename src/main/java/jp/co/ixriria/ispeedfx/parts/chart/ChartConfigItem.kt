/*
 * Row view holding a checkbox image, a title and a config button, all looked up lazily among its
 * inflated children. isChecked swaps the checkbox image, and isVisibleConfig allows the config
 * button. The button is visible only when both are true; otherwise it is INVISIBLE and still takes
 * up its space.
 */
package jp.co.ixriria.ispeedfx.parts.chart

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.R

class ChartConfigItem : LinearLayout {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)


    /**
     * Resolved on first access, so the children must already exist, as they do once the row is
     * inflated from its layout.
     */
    val checkBox : ImageView by lazy {
        findViewById<ImageView>(R.id.checkbox)
    }

    val titleLable : TextView by lazy {
        findViewById<TextView>(androidx.media.R.id.title)
    }

    val configButton : ImageButton by lazy {
        findViewById<ImageButton>(jp.co.welvevik.ispeed_fx.R.id.config)
    }

    /**
     * Setting it pushes the text straight into the title label.
     */
    var title : String? = null
        set(value) {
            field = value
            titleLable.text = value
        }

    var isChecked: Boolean = false
        set(value) {
            field = value

            if (field) {
                checkBox.setImageResource(jp.co.welvevik.ispeed_fx.R.drawable.select_on_w)
            }
            else {
                checkBox.setImageResource(jp.co.welvevik.ispeed_fx.R.drawable.select_off)
            }

            // Reassigning runs the isVisibleConfig setter again, so the button follows the new
            // checked state.
            isVisibleConfig = isVisibleConfig
        }


    var isVisibleConfig: Boolean = true
        set(value) {
            field = value

            // Example: isVisibleConfig true and isChecked false gives INVISIBLE; checking the row
            // then makes the button VISIBLE.
            configButton.visibility = if (field && isChecked) View.VISIBLE else View.INVISIBLE
        }

}
