/*
 * Shows a splash onboarding with a title, a notes text, a looping-free video and two buttons,
 * inflated from one layout in every constructor. On attach it binds the children, sets their
 * localized text, blocks the back key and starts the video. Both buttons take the same path: they
 * mark the onboarding complete in shared preferences and then call bootMain.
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
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class SplashOnboardingView: FrameLayout {

    var frame: FrameLayout? = null
    var close: ImageButton? = null
    var titleText: TextView? = null
    var movie: VideoView? = null
    var goChart: Button? = null
    var notes: TextView? = null

    constructor(context: Context) : super(context) { inflate(getContext(), R.layout.view_onboarding_splash, this) }
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) { inflate(getContext(), R.layout.view_onboarding_splash, this) }
    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) { inflate(getContext(), R.layout.view_onboarding_splash, this) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        frame = findViewById(R.id.frame)
        close = findViewById(R.id.close)
        titleText = findViewById(R.id.title)
        movie = findViewById(R.id.movie)
        goChart = findViewById(R.id.go_chart)
        notes = findViewById(R.id.notes)

        // The button text is made white in code rather than by the layout.
        goChart?.setTextColor(Color.parseColor("#FFFFFF"))

        titleText?.text = getLocalized("OnboardingTitle")
        goChart?.text = getLocalized("OnboardingButton")
        notes?.text = getLocalized("OnboardingNotes")

        frame?.visibility = View.VISIBLE

        // Swallow the back key while the onboarding is shown
        this.setOnKeyListener { _, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN }

        // The close and go-chart buttons behave the same way. The flag is saved first and bootMain
        // runs second, so a restart after tapping either button sees the onboarding as done.
        close?.setOnClickListener {

            setOnboardingPref(true)
            App.instance.bootMain()
        }

        goChart?.setOnClickListener {

            setOnboardingPref(true)
            App.instance.bootMain()
        }

        isFocusableInTouchMode = true
        requestFocus()

        // Playback starts only once the view is attached and its children have been found; before
        // that, movie is null and the safe calls would skip playback.
        playMovie()
    }

    fun playMovie() {
        movie?.setVideoPath("android.resource://" + context.packageName + "/2131755023")
        // Seeking to 0 before start makes every call to playMovie restart the clip from the
        // beginning.
        movie?.seekTo(0)
        movie?.start()
    }

    /**
     * The shown callers always pass true; passing false would store false under the same key.
     */
    fun setOnboardingPref(complete: Boolean) {
        val sharePref = App.context.getSharedPreferences("onboarding_view_flag", Context.MODE_PRIVATE)
        val editor = sharePref?.edit()

        if (editor != null) {
            editor.putBoolean("splashOnboardingBool", complete)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so bootMain can read the new value immediately.
            editor.apply()
        }
    }

}
