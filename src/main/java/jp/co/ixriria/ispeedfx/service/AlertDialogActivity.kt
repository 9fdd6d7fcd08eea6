/*
 * Shows a pushed alert as a dialog-style activity with a message and two actions. Close finishes
 * the activity. Confirm relaunches the app's launch intent, carrying the alert's currency pair and
 * bid/ask side. Both onCreate overloads set the same layout and call setup, which reads the intent
 * extras, fills the views and attaches the listeners.
 */
package jp.co.ixriria.ispeedfx.service

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys

class AlertDialogActivity: Activity() {
    companion object {
        /**
         * These are the intent extra keys a caller must use to pass the message, the currency pair
         * and the bid/ask code.
         */
        val PARAMETER_TEXT1 = "text1"
        val PARAMETER_TKT = "tkt"
        val PARAMETER_BBT = "bbt"
    }

    // Views
    private var contentIcon: ImageView? = null
    private var contentTitle: TextView? = null
    private var contentText1: TextView? = null
    private var closeText: TextView? = null
    private var confirmText: TextView? = null

    // Variables
    private var text = ""
    private var tkt = ""
    private var bbt = ""

    /**
     * This overload runs when the activity is created with a PersistableBundle and does the same
     * work as the single-argument onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)

        setContentView(R.layout.view_notification_dialog)
        setup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.view_notification_dialog)
        setup()
    }

    private fun setup() {
        contentIcon = findViewById(R.id.icon_image)
        contentTitle = findViewById(R.id.title_label)
        contentText1 = findViewById(R.id.content_text1)
        closeText = findViewById(R.id.close_text)
        confirmText = findViewById(R.id.confirm_text)

        contentIcon?.setImageResource(R.drawable.ic_launcher)

        text = intent.getStringExtra(PARAMETER_TEXT1) ?: ""
        // A missing pair or side extra defaults to "1".
        tkt = intent.getStringExtra(PARAMETER_TKT) ?: "1"
        bbt = intent.getStringExtra(PARAMETER_BBT) ?: "1"
        // If the code string maps to no BidAsk, ask is null and bbt keeps the raw string. The
        // Confirm intent then carries a null bid/ask extra.
        val ask = BidAsk.init(BidAskCode.fromCodeString(bbt))
        ask?.let {
            bbt = ask.toString()
        }

        contentText1?.text = text
        closeText?.text = getLocalized("Close")
        confirmText?.text = getLocalized("Confirm")

        closeText?.setOnClickListener { this.finish() }
        confirmText?.setOnClickListener {
            // This throws if the package has no launch intent.
            val i = packageManager.getLaunchIntentForPackage(packageName)!!
            // SINGLE_TOP hands the intent to the existing launcher activity through onNewIntent if
            // it is already on top, instead of creating a new instance.
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            i.putExtra(ArgumentKeys.CURRENCY_PAIR_CODE, tkt)
            i.putExtra(ArgumentKeys.BID_ASK, ask?.rawValue)
            startActivity(i)
        }

        // Pads the view by the system bar insets so content is not drawn under the bars. Returning
        // the insets unconsumed lets child views still see them. The !! throws if the layout lacks
        // symbol_list_setting.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.symbol_list_setting)!!) { v, insets ->
            val systemBars = insets.getInsets((WindowInsetsCompat.Type.systemBars()))

            v.updatePadding(
                left = systemBars.left,
                right = systemBars.right,
                top = systemBars.top,
                bottom = systemBars.bottom
            )

            return@setOnApplyWindowInsetsListener insets
        }
    }
}
