package jp.co.ixriria.ispeedfx

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Handler
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import dagger.hilt.android.HiltAndroidApp
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.mypage.MyPageOnePageFragment
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel

@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {

    companion object {
        private var beforeTab: Int? = null

        var rowPlTotalTheDayLabel: TextView? = null
        var rowSwapPLTotalTheDayLabel: TextView? = null
        var rowValuationPLTotalLabel: TextView? = null
        var rowNetAssetsLabel: TextView? = null
        var rowOrderLevelLabel: TextView? = null
        var rowOrderLevelColorText: TextView? = null
        var rowOrderLevelColor: LinearLayout? = null
        var rowOrderPowerLabel: TextView? = null

        var backToTopCommand: String? = null

        var isOrderLocked: Boolean = false
        /** 生体認証サービス名 */
        lateinit var biometricLockServiceName: String
        /**
         * Evaluated once when the companion object is initialised; the manufacturer match ignores
         * case.
         */
        var isAmazonDevice: Boolean = (Build.MANUFACTURER.equals("Amazon",true))

        var isVillage = false

        var isMemberMenuBannerExists = false
        var isDemoMenuBannerExists = false
        var isVisitorMenuBannerExists = false
        var isRecommendBannerExists = false

        var URLs: Map<String, String> = mapOf()

        var displayCutoutTop = 0

        var multiChartPagePosition: Int? = null
        var multiChartListPosition: Int? = null
        var multiChartPagePositionTemp: Int? = null
        var multiChartListPositionTemp: Int? = null

        fun getBeforeTab(): Int? {
            // Reading is one-shot: the stored tab is returned and cleared, so a second call
            // returns null until setBeforeTab() runs again.
            return beforeTab.also { beforeTab = null }
        }

        fun setBeforeTab() {
            beforeTab = getCurrentTab()
        }

        fun clearBeforeTab() {
            beforeTab = null
        }

        fun isExistsBeforeTab(): Boolean {
            return beforeTab != null
        }

        fun selectTab(name: String) {
            (getContext() as? MainActivity)?.selectTab(name)
        }

        /** ASスピード注意ダイアログを表示済かどうか */
        var isViewedASSpeedAttentionDialog = false
        var isViewedASStreamingAttentionDialog = false
        /** チャートタップ時のメニューダイアログが開いているかどうか */
        var isChartTapMenuDialogOpen = false
        var myPageFragments: Map<Int, MyPageOnePageFragment> = mapOf()
        var newOrderType: String = "newOrder"

        var orderParams: Map<String, OrderParam> = mapOf()

        var savedOrderForm: OrderForm = OrderForm()

        var singleChartPriceAxisAutoAdjust = false
        var asSpeedPriceAxisAutoAdjust = false
        var v2MarketData: List<Pair<Int, Boolean>>? = null

        class OrderParam(quantiy: Int, is1000: Boolean, slippage: Double) {
            var quantity: Int = quantiy
            var is1000: Boolean = is1000
            var slippage: Double = slippage
        }

        var currentSingleChartCurrencyPairCode = 0
        var currentASSpeedCurrencyPairCode = 0

        var singleChartHoldY0 = 0.0
        var singleChartHoldY1 = 0.0
        var asSpeedHoldY0 = 0.0
        var asSpeedHoldY1 = 0.0

        var asSpeedModel: ASSpeedModel? = null

        /**
         * Only the chosen chart's held values are reset to 0.0; the other chart's stay as they
         * are.
         */
        fun resetChartHoldY(isASSpeed: Boolean) {
            if (isASSpeed) {
                asSpeedHoldY0 = 0.0
                asSpeedHoldY1 = 0.0
            } else {
                singleChartHoldY0 = 0.0
                singleChartHoldY1 = 0.0
            }
        }

        fun setCurrentChartCurrencyPairCode(code: Int, isASSpeed: Boolean) {
            if (isASSpeed) {
                currentASSpeedCurrencyPairCode = code
            } else {
                currentSingleChartCurrencyPairCode = code
            }
        }

        var progressDialog: Dialog? = null

        fun showFullProgress(context: Context? = null, handleTime: Long? = null, handler: (() -> Unit)? = null) {
            var context = context
            getTAG()
            if (context == null) {
                // With no context given, the progress dialog is shown only when the current
                // context is a MainActivity; otherwise nothing is shown.
                context = getContext() as? MainActivity ?: return
            }

            val dialog = Dialog(context)

            try {
                // Any earlier progress dialog is closed before the new one replaces it, so only
                // one is tracked; errors from dismissing it are ignored so they cannot block the
                // new dialog.
                progressDialog?.dismiss()
            } catch (_: Exception) {}

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The dialog cannot be closed by touch or back, so it stays until one of the dismiss
            // functions runs.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(R.layout.view_progress)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            progressDialog = dialog
            dialog.show()
            if (handleTime != null) {
                // The no-argument Handler binds to the calling thread's Looper. The callback runs
                // after handleTime milliseconds whether or not the dialog is still showing, and it
                // does not dismiss the dialog itself.
                Handler().postDelayed({
                    handler?.invoke()
                }, handleTime)
            }
        }

        fun dismissFullProgress() {
            getTAG()
            progressDialog?.let {
                it.dismiss()
            }
            // The reference is cleared even when there was no dialog, so the next show starts
            // fresh.
            progressDialog = null
        }

        fun safeDismissFullProgress() {
            getTAG()
            progressDialog?.let {
                // Dismissal is skipped unless the dialog is showing and its decor view is still
                // attached to a window; the reference is cleared in every case.
                if (it.isShowing) {
                    val decorView = it.window?.decorView
                    if (decorView != null && decorView.parent != null) {
                        it.dismiss()
                    }
                }
            }
            progressDialog = null
        }

        fun showMessage(title: String, message: String, completionHandler: (() -> Unit)? = null) {
            showMessage(null, title, message, completionHandler)
        }

        fun showMessage(context: Context?, title: String, message: String, completionHandler: (() -> Unit)? = null) {
            val context: Context = context ?: getContext()
            // Not cancelable, so the completion handler runs only when OK is tapped.
            val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(getLocalized("OK")) { _, _ -> completionHandler?.invoke() }.create()
            dialog.setCanceledOnTouchOutside(false)
            try {
                dialog.show()
            } catch (e: WindowManager.BadTokenException) {
                // If the window token is no longer valid, show() fails and the "die" command is
                // run instead.
                Commander.runCommand("die")
            }
        }

        fun showOkCancelMessage(title: String, message: String, completionHandler: ((Boolean) -> Unit)? = null) {
            showOkCancelMessage(null, title, message, completionHandler)
        }

        fun showOkCancelMessage(context: Context?, title: String, message: String, completionHandler: ((Boolean) -> Unit)? = null) {
            val context: Context = context ?: getContext()

            // OK reports true; both the Cancel button and cancelling the dialog report false.
            AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(
                getLocalized("OK"), OkClickListener(completionHandler)
            ).setNegativeButton(getLocalized("Cancel"), CancelClickListener(completionHandler)).setOnCancelListener(CancelListener(completionHandler)).show()
        }

        fun showMultiButtonMessage(title: String?, message: String, button1: String? = null, button2: String? = null, button3: String? = null, completionHandler: ((Int) -> Unit)? = null) {
            showMultiButtonMessage(null, title, message, button1, button2, button3, completionHandler)
        }
    }

    private class OkClickListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            completionHandler?.invoke(true)
        }
    }

    private class CancelClickListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            completionHandler?.invoke(false)
        }
    }

    private class CancelListener(private val completionHandler: ((Boolean) -> Unit)? = null) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            completionHandler?.invoke(false)
        }
    }
}
