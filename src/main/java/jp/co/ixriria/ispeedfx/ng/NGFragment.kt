/*
 * Base class for screens that inflate a layout and drive a shared toolbar and footer, using
 * overridable hooks that subclasses fill in. onViewCreated finds the toolbar and footer and hides
 * the toolbar. onStart registers with the EventBus, applies the skin, builds the toolbar from the
 * hooks (title type, title text, selector items, left and right button definitions, back and alert
 * flags), and only then shows it. invokeAPI registers this fragment lazily as an APIInvoker
 * listener and remembers polling invoke IDs, which onStop stops; onDestroy removes the listener.
 * Login and logout events and toolbar taps are forwarded to the hooks.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.LoginEvent
import jp.co.ixriria.ispeedfx.LogoutEvent
import jp.co.ixriria.ispeedfx.foundation.Size
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalTime
import jp.co.ixriria.ispeedfx.foundation.extension.toStringYMDHMS
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

abstract class NGFragment : Fragment(), APIInvokerListener, NGToolbar.Listener {

    /**
     * setupToolbar branches on this value: TEXT shows titleText() and clears the segments,
     * SELECTOR clears the title and shows selectorItems(), and NO_CONTROL falls into the else
     * branch, which hides the title.
     */
    enum class TitleType {
        TEXT,
        SELECTOR,
        NO_CONTROL
    }

    /**
     * ツールバーのボタン定義。タイプと付随情報などを扱う
     */
    data class BarButtonDefinition(val type: NGToolbar.BarButtonType,
                                   val content: Any = 0,
                                   val isEnabled: Boolean = true)

    /**
     * onCreateView inflates this resource without attaching it to the container, so the fragment
     * manager adds the view itself.
     */
    abstract val layoutID: Int

    var toolbar: NGToolbar? = null

    var footer: NGFooterView? = null

    /**
     * 現在の時間をセットします。
     * @param updatedTime セットする時間（ミリ秒）。illegalTimeがセットされる場合は空にする。0を指定された場合は現在のフッターの日時テキストをそのままセットする。それ以外はtoStringYMDHMS()でフォーマットしたテキストをセットする。
     */
    protected open var updatedTime: Long = 0L
        set(updatedTime) {
            // The raw value is stored before the text is chosen, so passing 0 keeps the label
            // unchanged but the field still reads 0; subclasses can redirect the text by
            // overriding setLastUpdatedTimeText.
            field = updatedTime

            val sTime: String
            if (updatedTime == illegalTime) {
                sTime = ""
            } else if (updatedTime == 0L) {
                sTime = footer?.dateLabel?.text?.toString() ?: ""
            } else {
                sTime = updatedTime.toStringYMDHMS()
            }
            setLastUpdatedTimeText(sTime)
        }

    /**
     * The property is protected, so this is the public way to set it; the JvmName keeps it from
     * clashing with the property's generated setter on the JVM.
     */
    @JvmName("setUpdatedTimeValue") fun setUpdatedTime(time: Long) { updatedTime = time }

    /** SELECTOR時のみ使用。セグメントのIndex  */
    var titleSelectorIndex: Int?
        get() {
            // Null whenever the view has not been created yet, so reads before onViewCreated
            // return null and writes before it are dropped.
            return toolbar?.segmentedControl?.selectedIndex
        }
        public set(v) {
            toolbar?.segmentedControl?.selectedIndex = v
        }

    var name = ""

    /**
     * Holds only invoke IDs of polling APIs, added in invokeAPI, removed one by one in stopAPI,
     * and stopped all together in onStop.
     */
    protected var invokeIDs = mutableSetOf<Int>()
    /**
     * 0 means this fragment is not registered with APIInvoker; invokeAPI registers it on the first
     * call and onDestroy unregisters it.
     */
    protected var listenerID = 0
        set(listenerID) {
            field = listenerID
        }

    /**
     * setupToolbar compares this with slot indexes 0 to 2, so -1 or any value outside that range
     * means no slot is turned into the alert button.
     */
    var alertPositionIndex = -1 // 左ボタン内のアラート位置。未決定は-1
    @JvmName("setAlertPositionIndexValue") fun setAlertPositionIndex(index: Int) { alertPositionIndex = index }
    @JvmName("listenerIDValue") fun getListenerID() = listenerID

    /**
     * Chooses which status screen a tap on the alert left button opens: the economic one when
     * true, the ordinary alert one when false.
     */
    var economicAlertFlag = false

    open fun titleType(): TitleType = TitleType.TEXT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(layoutID, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        footer = view.findViewById(R.id.ngfooter)

        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.also {
            // 最初に選択位置を設定して非表示にする。
            it.segmentedControl.selectedIndex = titleSelectorIndex
            // The toolbar stays invisible until onStart has filled in its title and buttons.
            it.visibility = View.INVISIBLE
        }
    }

    override fun onStart() {
        super.onStart()

        val msg = "NGFragment onStart (${javaClass.name})"

        // EventBus throws if the same subscriber registers twice, and onStart runs on every return
        // to the foreground, so the check is needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        updateSkin()
        setupToolbar()

        // ツールバーの設定後に表示
        toolbar?.also {
            it.visibility = View.VISIBLE
        }
    }

    override fun onStop() {
        super.onStop()

        val msg = "NGFragment onStop (${javaClass.name})"

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }

        // One-shot API calls are not tracked and are not stopped here; polling ones must be
        // started again by the subclass after the next onStart.
        if (invokeIDs.isNotEmpty()) {
            APIInvoker.shared.stopAPI(invokeIDs.toList())
            invokeIDs.clear()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // The invoker listener survives stop and start cycles and is removed only here, when the
        // fragment is destroyed.
        if (listenerID != 0) {
            APIInvoker.shared.removeListener(listenerID)
        }

        EventBus.getDefault().also {
            if (it.isRegistered(this)) {
                it.unregister(this)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Unpacks the name, result bundle and tag extras and passes them on; a missing intent or
        // name becomes an empty target string.
        onRelayResult(data?.getStringExtra(ArgumentKeys.NAME) ?: "", data?.getBundleExtra(ArgumentKeys.RESULT), data?.getStringExtra(ArgumentKeys.TAG))
    }

    open fun onRelayResult(target: String, result: Bundle?, tag: String?) {}

    open fun refreshToolBar() {
        setupToolbar()
    }

    protected open fun setLastUpdatedTimeText(text: String) {
        footer?.dateLabel?.text = text
    }

    /* 各画面で定義*/
    /** ToolBarのタイトルラベル設定が TitleType.TEXTの時に定義  */
    open fun titleText(): String? {
        return null
    }
    /** TitleType.SELECTOR の場合に各画面でアイテムを定義し渡す  */
    open fun selectorItems(): List<Any>? {
        return null
    }

    /** 戻るボタンを使うかどうかを定義できます  */
    open fun enableBackNavigation(): Boolean {
        return false
    }

    /** 左側のボタンをアラートにする場合は true をセット  */
    open fun enableAlertLeftButton(): Boolean {
        return false
    }

    open fun onUpdateSkin() {}
    /** TitleType.SELECTOR の各項目がタップで選択された時に呼び出されます。index は選択された項目のインデックス  */
    open fun onSelectTitleSelector(index: Int) {}
    /** 各画面で左ヘッダのボタン配置を定義  */
    open fun leftBarButtons(): List<BarButtonDefinition>? {
        return null
    }
    /** 各画面で右ヘッダのボタン配置を定義  */
    open fun rightBarButtons(): List<BarButtonDefinition>? {
        return null
    }
    /** ログイン時のハンドラ  */
    open fun onLogin() {}
    /** ログアウト時のハンドラ  */
    open fun onLogout() {}
    /** 画面表示時のハンドラ  */
    open fun onShow() {}
    open fun onDialogResult(tag: String, result: Bundle?) {}

    fun updateSkin() {
        toolbar?.updateSkin()
        onUpdateSkin()
    }

    private fun useAPI() {
        // Removes any earlier registration before adding a new one, so the invoker never holds two
        // listener IDs for this fragment.
        APIInvoker.shared.removeListener(listenerID)
        listenerID = APIInvoker.shared.addListener(this)
    }

    fun invokeAPI(api: API): Int {
        if (listenerID == 0) {
            useAPI()
        }

        // Every call goes out under this fragment's listener ID, and the caller receives the ID so
        // it can pass it to stopAPI.
        val invokeID = APIInvoker.shared.invoke(listenerID, api)
        if (api.isPollingAPI) {
            invokeIDs.add(invokeID)
        }
        return invokeID
    }

    fun stopAPI(invokeID: Int) {
        APIInvoker.shared.stopAPI(invokeID)
        invokeIDs.remove(invokeID)
    }

    fun displaySize(): Size {
        val size = Point()
        // With no activity the point stays at its default, so the result is Size(0, 0).
        activity?.windowManager?.defaultDisplay?.getSize(size)
        return Size(size.x, size.y)
    }

    fun showMessage(message: String, completionHandler: (() -> Unit)? = null) {
        App.showMessage(context, "TITLE", message, completionHandler)
    }

    fun showOkCancelMessage(message: String, completionHandler: ((which: Boolean) -> Unit)? = null) {
        App.showOkCancelMessage(context, "Confirm".getLocalized(), message, completionHandler)
    }

    /**
     * Falls back to the application context when the given one is null.
     */
    fun showErrorMessage(context: Context?, message: String, completionHandler: (() -> Unit)? = null) {
        App.showMessage(context ?: App.context, "Error".getLocalized(), message, completionHandler)
    }

    fun showErrorMessage(message: String, completionHandler: (() -> Unit)? = null) {
        App.showErrorMessage(context, message, completionHandler)
    }

    fun showSystemError(context: Context?, completionHandler: (() -> Unit)? = null) {
        App.showSystemError(context ?: App.context, completionHandler)
    }

    fun showSystemError(completionHandler: (() -> Unit)? = null) {
        App.showSystemError(context, completionHandler)
    }

    fun showDialogFragment(fragment: DialogFragment, tag: String = "dialog") {
        fragment.show(childFragmentManager, tag)
    }

    fun showProgress() {
        App.showFullProgress(context)
    }

    fun dismissProgress() {
        App.dismissFullProgress()
    }

    fun selectTitleSegment(index: Int) {
        toolbar?.also {
            it.segmentedControl.selectedIndex = index
            // A programmatic selection also runs onChangeSegment, so onSelectTitleSelector fires
            // just as it does for a tap.
            onChangeSegment(it, index)
        }
    }

    fun openSettlementOrder(currencyPairCode: Int) {
        // A user who is not logged in is sent to the login screen, and no summary request is made.
        if (!App.isLogin()) {
            Commander.runCommand("open ${NGFXViews.login}")
            return
        }

        val api = APIGetPositionSummary(currencyPairCode)

        showProgress()
        api.invoke { _, r, s ->
            if (s != null) {
                dismissProgress()
                App.showErrorMessage(context, s)
                return@invoke
            }

            // The row count picks the next screen: 1 opens position inquiry, 2 opens position
            // summary, 0 shows MSG_1558. A null result or any other count only dismisses the
            // progress indicator.
            when (r?.rows?.size) {
            1    -> {
                dismissProgress()
                Commander.runCommand("open ${NGFXViews.positionInquiry} $currencyPairCode")
            }
            2    -> {
                dismissProgress()
                Commander.runCommand("open ${NGFXViews.positionSummary} $currencyPairCode")
            }
            0    -> {
                App.showMessage(context, "", "MSG_1558".getLocalized())
                dismissProgress()
            }
            else -> {
                dismissProgress()
            }
            }
        }
    }

    /** 画面が横幅向きかどうか */
    val isLandscape: Boolean
        get() {
            // resources requires an attached context, so a detached fragment reports portrait here
            // and in isPortrait.
            if (context == null) {
                return false
            }

            return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        }

    /** 画面が縦幅向きかどうか */
    val isPortrait: Boolean
        get() {
            if (context == null) {
                return true
            }

            return resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

    /**
     * Every API error reported to this listener is shown to the user as an error message.
     */
    override fun onError(api: API, error: String) {
        showErrorMessage(error)
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so onLogin runs after the posting code
     * returns, not inside it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onEvent(ev: LoginEvent) {
        onLogin()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    open fun onEvent(ev: LogoutEvent) {
        onLogout()
    }

    override fun onReceiveResult(api: API, result: APIResult) {}

    // --- NGToolbar

    override fun onChangeSegment(toolbar: NGToolbar, index: Int?) {
        // A null index, meaning nothing is selected, does not reach onSelectTitleSelector.
        index?.also { onSelectTitleSelector(it) }
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        // Taps that arrive after the fragment has detached are ignored. Back navigation takes
        // priority over the alert button, matching the order used in setupToolbar.
        val ctx = context ?: return

        if (enableBackNavigation()) {
            finish()
        } else if (enableAlertLeftButton()) {
            if (economicAlertFlag) {
                Commander.runCommand("open ${NGFXViews.economicAlertStatus}", ctx)
            } else {
                Commander.runCommand("open ${NGFXViews.alertStatus}", ctx)
            }
        }
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {}

    /**
     * Runs from onStart and refreshToolBar. It fills all three left slots and both right slots,
     * and slots without a definition are set to NONE so that buttons from an earlier setup are
     * cleared. Definitions beyond those counts are ignored.
     */
    private fun setupToolbar() {
        val t = toolbar ?: return
        val leftDef = leftBarButtons() ?: listOf()
        val rightDef = rightBarButtons() ?: listOf()

        when (titleType()) {
            TitleType.TEXT -> {
                t.setTitle(titleText())
                t.setSegmentedItems(null)
            }
            TitleType.SELECTOR -> {
                t.setTitle(null)
                t.setSegmentedItems(selectorItems())
            }
            else -> { t.hideTitle() }
        }

        if (enableBackNavigation()) {
            // 戻るボタンのみ左側に表示
            t.setLeftBarButton(0, NGToolbar.BarButtonType.BACK)
            t.setLeftBarButton(1, NGToolbar.BarButtonType.NONE)
            t.setLeftBarButton(2, NGToolbar.BarButtonType.NONE)
        } else if (enableAlertLeftButton()) {
            // アラートボタンの挿入
            for (idx in 0 until 3) {
                val row = leftDef.getOrNull(idx)
                // Example: with alertPositionIndex 1, the definitions [A] and a member login, the
                // slots become A, then NONE carrying the alert badge, then NONE. Without a member
                // login, slot 1 is emptied and gets no badge.
                if (idx == alertPositionIndex) {
                    if (App.isMemberLogin()) {
                        if (row != null ) {
                            t.setLeftBarButton(idx, row.type, row.content, row.isEnabled)
                        } else {
                            t.setLeftBarButton(idx, NGToolbar.BarButtonType.NONE)
                        }
                        // アラートの書き込み
                        t.leftButtons[alertPositionIndex]?.also {
                            it.badge = App.commonAlertBadgeNumber
                        }
                    } else {
                        t.setLeftBarButton(idx, NGToolbar.BarButtonType.NONE)
                    }
                } else {
                    if (row != null ) {
                        t.setLeftBarButton(idx, row.type, row.content, row.isEnabled)
                    } else {
                        t.setLeftBarButton(idx, NGToolbar.BarButtonType.NONE)
                    }
                }
            }
        } else {
            for (idx in 0 until 3) {
                val row = leftDef.getOrNull(idx)
                if (row != null) {
                    t.setLeftBarButton(idx, row.type, row.content, row.isEnabled)
                } else {
                    t.setLeftBarButton(idx, NGToolbar.BarButtonType.NONE)
                }
            }
        }

        for (idx in 0 until 2) {
            val row = rightDef.getOrNull(idx)
            if (row != null) {
                t.setRightBarButton(idx, row.type, row.content, row.isEnabled)
            } else {
                t.setRightBarButton(idx, NGToolbar.BarButtonType.NONE)
            }
        }
        // The listener is attached last, after every slot has been configured.
        t.listener = this
    }
}
