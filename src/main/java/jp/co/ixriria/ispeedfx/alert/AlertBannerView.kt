/*
 * A LinearLayout banner that finds its alertText TextView each time it is attached to a window.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R

class AlertBannerView : LinearLayout {
    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    /**
     * This is null until the first attach, and also null if the layout has no alertText view.
     */
    var alertLabel: TextView? = null


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        alertLabel = findViewById(R.id.alertText)
    }
}
