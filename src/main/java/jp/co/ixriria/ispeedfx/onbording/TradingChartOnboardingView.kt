/*
 * Shows a trading-chart onboarding with a video, a notes text and three buttons, inflated from one
 * layout in every constructor. On attach it binds the children, sets their localized text, blocks
 * the back key and plays the video. Every button first stores the completion flag and then calls
 * tradingChartOnboardingClose. The settings button then also runs a command that opens the
 * customize tab.
 */
package jp.co.ixriria.ispeedfx.onbording

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.VideoView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFXViews

class TradingChartOnboardingView: FrameLayout {

    var frame: FrameLayout? = null
    var close: ImageButton? = null
    var movie: VideoView? = null
    var notes: TextView? = null
    var setting: Button? = null
    var start: Button? = null

    constructor(context: Context) : super(context) { inflate(getContext(), R.layout.view_onboarding_trading_chart, this) }
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) { inflate(getContext(), R.layout.view_onboarding_trading_chart, this) }
    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) { inflate(getContext(), R.layout.view_onboarding_trading_chart, this) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        frame = findViewById(R.id.frame)
        // The close button is found under the order_close id in this layout.
        close = findViewById(R.id.order_close)
        movie = findViewById(R.id.movie)
        start = findViewById(R.id.start)
        setting = findViewById(R.id.go_setting)
        notes = findViewById(R.id.notes)

        // Only the settings button's text color is set in code; the start button keeps whatever
        // color the layout gives it.
        setting?.setTextColor(Color.parseColor("#FFFFFF"))

        start?.text = getLocalized("TradingChartOnboardingStart")
        setting?.text = getLocalized("TradingChartOnboardingSetting")
        notes?.text = getLocalized("TradingChartOnboardingNotes")

        frame?.visibility = View.VISIBLE

        // Swallow the back key while the onboarding is shown
        this.setOnKeyListener { _, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN }

        // Close and start are identical: each saves the completion flag and then closes, with no
        // further navigation.
        close?.setOnClickListener {

            setOnboardingPref(true)
            App.instance.tradingChartOnboardingClose()
        }

        start?.setOnClickListener {

            setOnboardingPref(true)
            App.instance.tradingChartOnboardingClose()
        }

        setting?.setOnClickListener {

            setOnboardingPref(true)
            App.instance.tradingChartOnboardingClose()
            // The navigation command runs after the onboarding has closed. It is built by joining
            // "open " with the customizeTab value.
            Commander.runCommand("open " + NGFXViews.customizeTab)
        }

        // Focus lets the key listener above receive and consume the back key while this view is
        // shown.
        isFocusableInTouchMode = true
        requestFocus()

        playMovie()
    }

    fun playMovie() {
        movie?.setVideoPath("android.resource://" + context.packageName + "/2131755024")
        // Seeking to 0 before start means a repeated call restarts the video rather than resuming
        // it.
        movie?.seekTo(0)
        movie?.start()
    }

    /**
     * This uses its own preferences file and key, separate from the splash flag, so each
     * onboarding is tracked independently.
     */
    fun setOnboardingPref(complete: Boolean) {
        val sharePref = App.context.getSharedPreferences("trading_chart_onboarding_view_flag", Context.MODE_PRIVATE)
        val editor = sharePref?.edit()

        if (editor != null) {
            editor.putBoolean("TradingChartOnboardingBool", complete)
            editor.apply()
        }
    }

}
