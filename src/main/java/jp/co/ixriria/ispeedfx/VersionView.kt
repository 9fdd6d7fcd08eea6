/*
 * Frame layout that inflates view_version into itself from each of its three constructors, then
 * fills in the version text each time it is attached to a window.
 */
package jp.co.ixriria.ispeedfx

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R

class VersionView : FrameLayout {
    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.view_version, this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), R.layout.view_version, this)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
    ) : super(context, attrs, defStyleAttr) {
        inflate(getContext(), R.layout.view_version, this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        findViewById<View>(R.id.versionText1)?.let {
            val textView = it as? TextView ?: return
            // Replaces the %VERSION% placeholder with VERSION_NAME, adding a space and the flavor
            // name for any flavor other than "prod". Once the placeholder is replaced, later
            // attachments find nothing to replace and leave the text unchanged. Returns early if
            // versionText1 is not a TextView.
            if (BuildConfig.FLAVOR == "prod") {
                textView.text = textView.text.toString().replace("%VERSION%", BuildConfig.VERSION_NAME)
            } else {
                textView.text = textView.text.toString().replace("%VERSION%", "${BuildConfig.VERSION_NAME} ${BuildConfig.FLAVOR}")
            }
        }
    }
}
