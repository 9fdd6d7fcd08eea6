/*
 * Shows a full-screen web page whose address is taken from App.URLs under "PROMOTION", with a
 * localized close area that dismisses it. Link taps inside the page are not loaded in place; each
 * one is passed to Commander as an "open" command for the demo-promotion view with the tapped URL.
 * Every time the dialog is built, a login-promotion tracking event is sent.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class DemoPromotionDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())

        val window = dialog.window
        if (null != window) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
        }
        dialog.setContentView(R.layout.promotion_dialog)

        // Map.getValue throws NoSuchElementException if the "PROMOTION" key is absent, so that
        // entry must exist before this dialog is shown.
        val url = App.URLs.getValue("PROMOTION")
        val webView = dialog.findViewById<WebView>(R.id.promotion_webview);
        webView?.webViewClient = WebViewClient()
        webView?.overScrollMode = View.OVER_SCROLL_NEVER
        // Links inside the promotion page are opened through the app's own view
        webView?.webViewClient = object : WebViewClient() {
            // Returning true tells the WebView that the app handled the link, so the WebView
            // itself never navigates away from the first page.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Commander.runCommand("open " + NGFXViews.demoPromotion + " " + url)
                return true
            }
        }
        webView?.loadUrl(url)

        val backArea =
            dialog.findViewById<LinearLayout>(R.id.promotion_webview_back_area)
        val backText = dialog.findViewById<TextView>(R.id.promotion_webview_back_button_text)
        backText?.text = getLocalized("Close")

        backArea?.setOnClickListener { dismiss() }

        dialog.setCancelable(true)

        // Tracking runs inside onCreateDialog, so a dialog that is recreated, for example after a
        // rotation, is tracked again.
        SiteCatalyst.shared.track("login:promotion", "login")

        return dialog
    }
}
