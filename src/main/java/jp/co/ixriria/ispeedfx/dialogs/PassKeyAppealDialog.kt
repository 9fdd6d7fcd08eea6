/*
 * Promotes passkey registration in a full-screen dialog built around a WebView that loads the
 * address stored under the PassKeyAppeal key. The register button starts an SSO flow into a custom
 * tab, the checkbox saves the "stop showing" choice as soon as it is toggled, and the close button
 * sends analytics events. The companion show and dismiss functions find the dialog by TAG, so at
 * most one instance is added. When the dialog closes, the important-notice check runs, unless the
 * user chose to register.
 */
package jp.co.ixriria.ispeedfx.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.executeSSO
import jp.co.ixriria.ispeedfx.auth.passkey.PassKeyBrowserActivity
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class PassKeyAppealDialog : DialogFragment() {

    companion object {
        const val TAG = "PassKeyAppealDialog"
        private const val KEY_URL = "PassKeyAppeal"

        /**
         * Does nothing if a fragment with TAG is already attached, so repeated calls show a single
         * dialog. commitAllowingStateLoss lets the add go through even after the host has saved
         * its state.
         */
        fun show(manager: FragmentManager, requestCode: Int) {
            if (manager.findFragmentByTag(TAG) != null) {
                return
            }
            val dialog = PassKeyAppealDialog()
            dialog.setTargetFragment(null, requestCode)
            manager.beginTransaction().add(dialog, TAG).commitAllowingStateLoss()
        }

        /**
         * Removes the dialog only if one is attached under TAG; otherwise it does nothing.
         */
        fun dismiss(manager: FragmentManager) {
            manager.findFragmentByTag(TAG)?.let {
                manager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }
    }

    // Cleared when the user goes on to register, so the notice check is left to the SSO flow.
    private var shouldShowConfirmDocument = true

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        dialog.setContentView(R.layout.dialog_pass_key_appeal)
        // This is null if the key has no entry, in which case the WebView stays empty (see the
        // url?.let below).
        val url = Addresses.LIVE_URLS[KEY_URL]

        val titleArea = dialog.findViewById<LinearLayout>(R.id.pass_key_appeal_webview_title_area)
        val titleText = dialog.findViewById<TextView>(R.id.pass_key_appeal_webview_title_text)
        titleText?.text = "PassKeyAppealTitle".getLocalized()

        val webview = dialog.findViewById<WebView>(R.id.pass_key_appeal_webview).also {
            it?.webViewClient = WebViewClient()
            it?.overScrollMode = View.OVER_SCROLL_NEVER
            // Links tapped inside the page are not loaded in the WebView. Each target URL is sent
            // as an "open" command to Commander, and returning true stops the WebView from
            // navigating itself.
            it?.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    Commander.runCommand("open ${NGFXViews.passKeyAppeal} $url")
                    return true
                }
            }
        }
        url?.let { webview?.loadUrl(it) }

        val registerButtonArea = dialog.findViewById<LinearLayout>(R.id.pass_key_appeal_webview_register_area)
        val registerButtonText = dialog.findViewById<TextView>(R.id.pass_key_appeal_webview_register_button_text)
        registerButtonText?.text = "PassKeyAppealRegist".getLocalized()
        // The flag is cleared before dismiss runs, so onDismiss skips the notice check. If SSO
        // shows an error, the afterShowErrorMessage callback runs the check instead, and
        // runCatching discards any exception it throws.
        registerButtonArea?.setOnClickListener {
            shouldShowConfirmDocument = false
            executeSSO(
                context = App.context,
                urlName = "PassKeyRegist",
                siteCatalyst = SiteCatalystParameter("passkey:appeal:create", "passkey"),
                runInsteadOfExternalBrowser = { ssoURL ->
                    PassKeyBrowserActivity.startChromeCustomTabs(
                        context = App.context,
                        url = ssoURL,
                        shouldRequest = false,
                        fromPassKeyAppealDialog = true
                    )
                },
                afterShowErrorMessage = {
                    runCatching { App.instance.checkImportantNotice(App.context) }
                }
            )
            // The dialog closes right after the SSO call is made, without waiting for it to
            // finish.
            dismiss()
        }

        val checkBoxArea = dialog.findViewById<LinearLayout>(R.id.pass_key_appeal_webview_checkbox_area)
        val checkBox = dialog.findViewById<CheckBox>(R.id.pass_key_appeal_webview_checkbox)
        checkBox?.text = "PassKeyAppealSettings".getLocalized()
        // Each toggle is written at once, both to the preferences and to the global store, and the
        // store is committed. A ticked box stores false, meaning the appeal is not shown again.
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            val shouldShowPassKeyAppeal = !isChecked
            App.preferences.shouldShowPassKeyAppeal = shouldShowPassKeyAppeal
            App.globalStore[StoreKeys.SHOULD_SHOW_PASS_KEY_APPEAL] = shouldShowPassKeyAppeal
            App.globalStore.commit()
        }

        val backButtonArea = dialog.findViewById<LinearLayout>(R.id.pass_key_appeal_webview_back_area)
        val backButtonText = dialog.findViewById<TextView>(R.id.pass_key_appeal_webview_back_button_text)
        backButtonText?.text = "Close".getLocalized()
        // Sends the close event, then a display:on event if the box is ticked or display:off if it
        // is not. The dismiss that follows reaches onDismiss with the flag still true, so the
        // notice check runs.
        backButtonArea?.setOnClickListener {
            SiteCatalyst.shared.track("passkey:appeal:close", "passkey")
            checkBox?.isChecked?.let {
                if (it) {
                    SiteCatalyst.shared.track("passkey:appeal:display:on", "passkey")
                } else {
                    SiteCatalyst.shared.track("passkey:appeal:display:off", "passkey")
                }
            }
            dismiss()
        }

        dialog.setCancelable(true)

        // The WebView is 140 dp tall in landscape and 300 dp otherwise. The orientation is read
        // only once, when the dialog is created.
        val height = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            140.dpToPx()
        } else {
            300.dpToPx()
        }
        // The height is set on the existing params, and the params are then assigned back to the
        // WebView so that it lays itself out with the new height.
        webview?.layoutParams.also {
            it?.height = height
        }.let {
            webview?.layoutParams = it
        }
        return dialog
    }

    /**
     * Any exception from the notice check is discarded by runCatching, so closing the dialog
     * cannot fail because of it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        runCatching { if (shouldShowConfirmDocument) App.instance.checkImportantNotice(App.context) }
    }
}
