/*
 * Shows a full-screen image onboarding with a close button, a go-to-chart button and a "don't show
 * again" checkbox. Every constructor inflates the same layout, and onAttachedToWindow looks up the
 * children, sets their localized text and wires their listeners. The checkbox only updates
 * prefFlag. Whichever button is tapped later reads that flag and, if it is set, writes a
 * preference chosen by this view's tag. Only after that does it close the onboarding through App.
 */
package jp.co.ixriria.ispeedfx.onbording

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.dialogs.OrderAttentionDialog
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState

class ImageOnboardingView: FrameLayout {

    var frame: FrameLayout? = null
    var closeImage: ImageButton? = null
    var image: ImageView? = null
    var goChart: Button? = null
    var checkBox: CheckBox? = null
    /**
     * Holds the checkbox's latest state. It is read only when a button is tapped, so unchecking
     * the box before tapping leaves the stored preference untouched.
     */
    private var prefFlag = false

    /**
     * All three constructors inflate the same layout into this view, so the children already exist
     * by the time onAttachedToWindow looks them up.
     */
    constructor(context: Context) : super(context) { inflate(getContext(), R.layout.view_onboarding_image, this) }
    constructor(context: Context, attr: AttributeSet?) : super(context, attr) { inflate(getContext(), R.layout.view_onboarding_image, this) }
    constructor(context: Context, attr: AttributeSet?, defStyleAttr: Int) : super(context, attr, defStyleAttr) { inflate(getContext(), R.layout.view_onboarding_image, this) }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Lookups and listeners are redone on every attach. A later attach replaces the earlier
        // listeners on the same children instead of stacking them.
        frame = findViewById(R.id.frame)
        closeImage = findViewById(R.id.close_image)
        image = findViewById(R.id.onboarding_image)
        goChart = findViewById(R.id.go_chart)
        checkBox = findViewById(R.id.checkbox_onboarding)

        goChart?.text = getLocalized("ImageOnboardingTransitionButton")
        checkBox?.text = getLocalized("ImageOnboardingCheckBox")

        frame?.visibility = View.VISIBLE

        // Swallow the back key while the onboarding is shown
        this.setOnKeyListener { _, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN }

        closeImage?.setOnClickListener {

            // The preference is written before imageOnboardingClose is called, so the choice is
            // saved whatever closing does to this view.
            if (prefFlag)
                setPref()

            App.instance.imageOnboardingClose()

            // On the order tab, show the attention dialog for the current order view
            if (App.currentTab == NG.TAB_TAG_ORDER) {
                when (ViewState.order) {
                    NGFXViews.asSpeed -> App.showOrderAttentionDialog(App.context, OrderAttentionDialog.OrderAttentionDialogType.AS_SPEED, true)
                    NGFXViews.asStreaming -> App.showOrderAttentionDialog(App.context, OrderAttentionDialog.OrderAttentionDialogType.AS_STREAMING, true)
                }

            }

        }

        goChart?.setOnClickListener {

            if (prefFlag)
                setPref()

            App.instance.imageOnboardingClose()

            // The command is built by joining "open " with the trChart value, and it runs only
            // after the onboarding has been closed.
            Commander.runCommand("open " + NGFXViews.trChart)

        }

        checkBox?.setOnCheckedChangeListener { _, isChecked ->

            prefFlag = isChecked

        }

        // The view must hold focus for the key listener above to receive the back key; without it,
        // back presses would reach other views.
        isFocusableInTouchMode = true
        requestFocus()

    }

    private fun setPref() {

        // The tag picks both the preferences file and the key. Any other tag, including null,
        // writes nothing even when the box is checked.
        when (tag) {

            "chart_onboarding" -> {

                // Only the value true is ever written here, so nothing in this view clears the
                // flag once it is set.
                val sharePref = App.context.getSharedPreferences("chart_image_onboarding_view_flag", Context.MODE_PRIVATE)
                val editor = sharePref?.edit()
                if (editor != null) {
                    editor.putBoolean("chartImageOnboardingBool", true)
                    editor.apply()
                }

            }

            "order_onboarding" -> {
                val sharePref = App.context.getSharedPreferences("order_image_onboarding_view_flag", Context.MODE_PRIVATE)
                val editor = sharePref?.edit()
                if (editor != null) {
                    editor.putBoolean("orderImageOnboardingBool", true)
                    editor.apply()
                }
            }

        }

    }

}
