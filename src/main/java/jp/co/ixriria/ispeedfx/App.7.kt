package jp.co.ixriria.ispeedfx

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import dagger.hilt.android.HiltAndroidApp
import jp.co.ixriria.ispeedfx.dialogs.OrderAttentionDialog
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalizedF
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.symbol
import java.util.LinkedHashMap

@HiltAndroidApp
class App : Hilt_App(), APIInvokerListener {

    companion object {
        /**
         * Reading this before it is assigned throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        fun showMultiButtonMessage(context: Context?, title: String?, message: String, button1: String? = null, button2: String? = null, button3: String? = null, completionHandler: ((Int) -> Unit)? = null): Dialog {
            // A null context falls back to App.context, which is lateinit and throws if read
            // before assignment.
            val dialogContext = context ?: App.context
            return AlertDialog.Builder(dialogContext).run {
                setCancelable(false)
                setTitle(title ?: "")
                setMessage(message)
                // Buttons map to handler values by argument position: button1 → 1, button2 → 2,
                // button3 → 3. button3 is shown only together with button2.
                if (button2 != null && button3 != null) {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                    setNeutralButton(button2) { _, _ -> completionHandler?.invoke(2) }
                    setNegativeButton(button3) { _, _ -> completionHandler?.invoke(3) }
                } else if (button2 != null) {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                    setNegativeButton(button2) { _, _ -> completionHandler?.invoke(2) }
                } else {
                    setPositiveButton(button1 ?: getLocalized("OK")) { _, _ -> completionHandler?.invoke(1) }
                }
                create()
            }.apply {
                setCancelable(false)
                setCanceledOnTouchOutside(false)
                show()
            }
        }
        fun showErrorMessage(message: String, completionHandler: (() -> Unit)? = null) {
            showMessage(context = null, title = getLocalized("Error"), message, completionHandler)
        }
        fun showErrorMessage(context: Context?, message: String, completionHandler: (() -> Unit)? = null) {
            showMessage(context, getLocalized("Error"), message, completionHandler)
        }
        fun showSystemError(context: Context?, completionHandler: (() -> Unit)? = null) {
            showErrorMessage(context ?: this.context, getLocalized("MSG_0001"), completionHandler)
        }
        fun showSystemError(completionHandler: (() -> Unit)? = null) {
            showErrorMessage(context, getLocalized("MSG_0001"), completionHandler)
        }
        /**
         * ログイン時のエラーを表示
         */
        fun showLoginErrorMessage(title: String, message: String, positiveText: String = getLocalized("AccountResettingHere"), completionHandler: ((Boolean) -> Unit)? = null) {
            showLoginErrorMessage(null, title, message, positiveText, completionHandler)
        }
        /**
         * ログイン時のエラーを表示
         */
        fun showLoginErrorMessage(context: Context?, title: String, message: String, positiveText: String = getLocalized("AccountResettingHere"), completionHandler: ((Boolean) -> Unit)? = null) {
            val dialogContext = context ?: App.context
            AlertDialog.Builder(dialogContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText) { dialog, _ ->
                    dialog.dismiss()
                    completionHandler?.invoke(true)  // アカウントリセットリンク
                }
                .setNegativeButton(getLocalized("Close")) { dialog, _ ->
                    dialog.dismiss()
                    completionHandler?.invoke(false)
                }
                .setOnCancelListener {
                    // Back-key or outside-touch cancel reports false, the same as Close. A
                    // button's dismiss() does not fire this listener, so the handler runs once per
                    // dialog.
                    completionHandler?.invoke(false)
                }
                .show()
        }
        private var correctionIFDNewRate: Double? = null
        private var correctionLeaveOrderRate: Double? = null

        fun showOrderAttentionDialog(context: Context?, type: OrderAttentionDialog.OrderAttentionDialogType, onboardingForce: Boolean = false) {
            val dialogContext = context ?: App.context
        }

        fun showConfirmAllSettlement(context: Context, currencyPairCode: Int, isCircleMeterOrder: Boolean=false, completionHandler: ((Boolean) -> Unit)? = null) {
            // 通貨ペアの名前取得
            val symbol = symbol(currencyPairCode) ?: return completionHandler?.invoke(false) ?: Unit
            // 登録内容を生成
            val attach = String.format(getLocalizedF("MSG_1000"), symbol?.name, symbol?.name)
            AlertDialog.Builder(context)
                    .setTitle(getLocalized("MSG_1001"))
                    .setMessage(attach)
                    .setPositiveButton(getLocalized("MSG_1002")) { dialog, which ->
                        dialog.dismiss()
                        completionHandler?.invoke(true)
                    }
                    .setNegativeButton(getLocalized("Cancel")) { dialog, which ->
                        dialog.dismiss()
                        completionHandler?.invoke(false)
                    }
                    .setOnCancelListener {
                        completionHandler?.invoke(false)
                    }
                    .show()
        }

        fun showConfirmAllSettlementCustom(context: Context,currencyPairCode: Int, totalPL: Double?, dialog: StreamingAllSettlementConfirmDialog?, completionHandler: ((Boolean) -> Unit)? = null) {
            val symbol = symbol(currencyPairCode) ?: return completionHandler?.invoke(false) ?: Unit
            // A null totalPL returns without calling the handler, so the caller gets no answer at
            // all.
            if (totalPL == null) {
                return
            }
            val attach = String.format(getLocalizedF("MSG_1005"), symbol?.name)
            // Only a FragmentActivity can host the dialog fragment. For any other context the
            // method returns without showing anything or calling the handler.
            val fragmentManager = when (context) {
                is MainActivity -> context.supportFragmentManager
                is FragmentActivity -> context.supportFragmentManager
                else -> return
            }
            dialog?.setMessage(attach)
            dialog?.setCurrencyPairCode(currencyPairCode)
            dialog?.setTotalPLValueRapper(totalPL)
            dialog?.setHandler(completionHandler)
            dialog?.show(fragmentManager, null)
            }

        /**
         * サインインに失敗した際の、共通処理
         */
        fun showLoginFailedDialog(errorResult: APIResult) {
            // ログイン方式によって、リセット方法が違う
            val loginService= App.getPreferences().tryLoginService

            // Only the "RakutenFX" login service gets dialogs with a link button. Other services
            // get a plain error message.
            if(loginService=="RakutenFX"){
                when (errorResult.errorCode) {
                    // These codes offer the account-reset page. Choosing Close reopens the login
                    // view instead.
                    1100, 1113, 1118 -> {
                        // アカウントリセット画面を表示
                        App.showLoginErrorMessage(getLocalized("Error"), errorResult.errorMessage(), getLocalized("AccountResettingHere")) {
                            if(it) {
                                App.openURL("AccountReset", null, true)
                            } else {
                                Commander.runCommand("open ${NGFXViews.login}")
                            }
                        }
                    }
                    // This code offers the general member login page, with the same Close
                    // behaviour as above.
                    1125 -> {
                        // 一般ログイン画面
                        App.showLoginErrorMessage(getLocalized("Error"), errorResult.errorMessage(), getLocalized("GeneralAccountLoginPage")) {
                            if(it) {
                                App.openURL("MemberLoginURL", null, true)
                            } else {
                                Commander.runCommand("open ${NGFXViews.login}")
                            }
                        }
                    }
                    else -> {
                        App.showErrorMessage(errorResult.errorMessage()) {
                        }
                    }
                }
            } else {
                App.showErrorMessage(errorResult.errorMessage())
            }
        }

        // グローバルKVS
        fun saveBootStore(value: Any, key: String) {
            // Only String and Boolean values are written. Any other type is not stored, but the
            // store is still committed.
            if (value is String) {
                App.globalStore.set(key, value)
            } else if (value is Boolean) {
                App.globalStore.set(key, value)
            } else {
                App.TAG
            }
            App.saveRootStore()
        }
        // グローバルKVSを保存
        fun saveRootStore() {
            App.globalStore.commit()
        }
        // メニューを表示
        fun showMenu() {
            // Acts only when App.context is a MainActivity; otherwise nothing happens.
            App.context.let {
                if (it is MainActivity) {
                    it.showMenu()
                }
            }
        }
        // メニューを非表示
        fun dismissMenu() {
            // Any exception from dismissing the menu is caught so callers are never interrupted.
            runCatching {
                App.context.let {
                    if (it is MainActivity) {
                        it.dismissMenu()
                    }
                }
            }.exceptionOrNull()?.let {e ->
                App.TAG
                "dismissMenu error:$e"
            }
        }
        // パスキーアピールダイアログを非表示
        fun dismissPassKeyAppealDialog() {
            App.context.let {
                if (it is MainActivity) {
                    it.dismissPassKeyAppealDialog()
                }
            }
        }

        // 工場出荷時設定
        fun resetFactoryDefault() {
            val storeList = arrayOf("id", "ngchart", "aschart", "NGFX", "private", "view_state")
            storeList.forEach {
                // Each store is cleared on its own. A failure on one is swallowed so the remaining
                // stores are still cleared.
                try {
                    val editor = App.context.getSharedPreferences(it, Context.MODE_PRIVATE).edit()
                    editor.clear().apply()
                    editor.commit()
                } catch (e: Exception) {
                }
            }
            // アプリ再起動
            val pendingIntent = PendingIntent.getActivity(App.context, 999111, Intent(App.context, MainActivity::class.java),
                PendingIntent.FLAG_CANCEL_CURRENT or if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            (App.context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent)
            // The alarm must be scheduled before exiting. It relaunches MainActivity about 100 ms
            // after the process is killed here.
            System.exit(0)
        }
        // コマンドから直接画面を開いたときに、遷移後のViewがViewNameなどを受け取るときに使う
        private var viewName: String? = null
        fun setViewName(name: String) {
            this.viewName = name
        }
        /**
         * One-shot read. After the first call the slot holds "" rather than null, so a second call
         * returns an empty string.
         */
        fun popViewName(): String? {
            val name = this.viewName
            this.viewName = ""
            return name
        }
        // 召喚したView->召喚元 データの受け渡し
        private var viewParameter: Any? = null
        fun setViewParameter(param: Any?) {
            this.viewParameter = param
        }
        /**
         * One-shot hand-off: the parameter is reset to null once read, so a later view cannot pick
         * up a stale value.
         */
        fun getViewParameter(): Any? {
            val param = this.viewParameter
            this.viewParameter = null
            return param
        }

        // 召喚したViewがWebだったときに受け取るパラメータ
        private var webViewParameter: String? = null
        fun setWebViewParameter(param: String) {
            this.webViewParameter = param
        }
        /**
         * One-shot read that resets to "", so only the first reader sees the value.
         */
        fun getWebViewParameter(): String? {
            val param = this.webViewParameter
            this.webViewParameter = ""
            return param
        }

        // 召喚したViewがリスクベースWebだったときに受け取るパラメータ
        private var riskBasedWebViewParameter: String? = null
        fun setRiskBasedWebViewParameter(param: String) {
            this.riskBasedWebViewParameter = param
        }
        fun getRiskBasedWebViewParameter(): String? {
            val param = this.riskBasedWebViewParameter
            this.riskBasedWebViewParameter = ""
            return param
        }

        // 召喚したViewが絵文字認証リスクベースWebだったときに受け取るパラメータ
        private var emojiAuthWebViewParameter: String? = null
        fun setEmojiAuthWebViewParameter(param: String) {
            this.emojiAuthWebViewParameter = param
        }
        fun getEmojiAuthWebViewParameter(): String? {
            val param = this.emojiAuthWebViewParameter
            this.emojiAuthWebViewParameter = ""
            return param
        }

        // 決済選択テーブル用データ
        private var selectSettlementTempData: MutableMap<Int, Any>? = null
        /**
         * The map must be non-empty, since first() throws on an empty key set. Only the first
         * entry's value is checked, and the data is kept only when it is an
         * APIGetPositionSummary.Row or APIGetPositionList.Row. Otherwise the previously stored
         * data stays untouched.
         */
        fun setSelectSettlementTempData(data: Any?) {
            val map = data as MutableMap<Int, Any>
            val row = map[map.keys.first()]
            if (row !is APIGetPositionSummary.Row && row !is APIGetPositionList.Row) {
                return
            }
            // Copies into a fresh LinkedHashMap, so insertion order is kept and later changes to
            // the caller's map are not seen here.
            selectSettlementTempData = LinkedHashMap<Int, Any>()
            selectSettlementTempData!!.putAll(map)
        }
        /**
         * Returns a copy, or an empty map when nothing was stored. Unlike the other getters here,
         * this read does not clear the data.
         */
        fun getSelectSettlementTempData(): Map<Int, Any> {
            val res = mutableMapOf<Int, Any>()
            selectSettlementTempData?.run { res.putAll(this) }
            return res
        }
        fun clearSelectSettlementTempData() {
            selectSettlementTempData?.clear()
        }
        // 決済セル用のindex
        private var selectSettlementSegmentedIndex = 0
        fun setSelectSettlementSegmentedIndex(value: Int){
            selectSettlementSegmentedIndex = value
        }
        /**
         * One-shot read that resets to 0, so the next caller gets the first segment unless a new
         * index is set.
         */
        fun getSelectSettlementSegmentedIndex(): Int{
            val index = selectSettlementSegmentedIndex
            selectSettlementSegmentedIndex = 0
            return  index
        }

        fun setCorrectionLeaveOrderRate(value:Double){
            correctionLeaveOrderRate = value
        }

        /**
         * One-shot read that resets to null, so a correction rate applies to a single order screen
         * only.
         */
        fun getCorrectionLeaveOrderRate():Double?{
            val rate = correctionLeaveOrderRate
            correctionLeaveOrderRate = null
            return rate
        }

        fun setCorrectionIFDNewRate(value:Double){
            correctionIFDNewRate = value
        }


    }

}
