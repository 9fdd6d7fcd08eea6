/*
 * Runs a foreground service that shows a movable floating window of currency-pair rates over other
 * apps and keeps those rates updated from the API. onStartCommand registers with EventBus and
 * APIInvoker, posts the notification, adds the overlay and starts requests. The symbol-list result
 * gates everything else: it records which pairs are tradable, cancels outstanding requests, then
 * issues one rate request per configured pair, and each rate result is pushed into the matching
 * row views. The settings activity reports opening and closing through EventBus; on close, rows
 * are rebuilt from saved settings and the requests start over. The window position is kept in
 * companion fields, so it carries over to the next service instance.
 */
package jp.co.ixriria.ispeedfx.service

import android.app.ActivityManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

import java.util.Random

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.MiniAppSettingComplete
import jp.co.ixriria.ispeedfx.MiniAppSettingOpen
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetFourPriceToday
import jp.co.ixriria.ispeedfx.fxapi.APIGetSymbolList
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Suppress("MemberVisibilityCanPrivate", "MR", "unused")
class SymbolListJobService : Service(), APIInvokerListener {
    companion object {
        val TAG = "SymbolListJobService"

        // SymbolListSettingへ渡すパラメーターのキー
        val PARAMETER_KEY = "SymbolList"

        // 動作中を確認する
        fun isRunning(): Boolean {
            // Scans every running service for this class name; if no ActivityManager is available,
            // the result is false.
            var result = false
            val manager = App.context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            if (manager == null) return result

            for (runningServiceInfo in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (SymbolListJobService::class.java.name == runningServiceInfo.service.className) {
                    result = true
                    break
                }
            }
            return result
        }

        /**
         * Kept in the companion so the position outlives this instance; ACTION_UP saves it, the
         * close button clears it, and displayWindow applies it only when both values are non-null.
         */
        var lastX: Float? = null
        var lastY: Float? = null
    }

    inner class MyServiceLocalBinder : Binder() {
        internal val service: SymbolListJobService
            get() = this@SymbolListJobService
    }

    //region properties
    private val mBinder = MyServiceLocalBinder()
    private var isCompactMode = false
    var params: WindowManager.LayoutParams? = null
    var keepX = 0f
    var keepY = 0f
    var keepLeft = 0f
    var keepTop = 0f
    private var touchX = 0f
    private var touchY = 0f
    /**
     * Setting this repaints the first child of the background StateListDrawable: a white fill with
     * a 3dp red stroke while dragging, and a grey stroke otherwise.
     */
    var isDraggable = false
        set(value){
            field = value
            // If the background is not a StateListDrawable, or its first child is not a
            // GradientDrawable, this is null and the colours stay unchanged.
            val drawable = (symbolListView?.background as? StateListDrawable)?.constantState?.let { state ->
                (state as? DrawableContainer.DrawableContainerState)?.children?.let { children ->
                    children[0] as? GradientDrawable
                }
            }
            drawable?.setColor(Color.parseColor("#FFFFFF"))
            if (isDraggable) {
                drawable?.setStroke(3.dpToPx(), Color.parseColor("#FF0000"))
            } else {
                drawable?.setStroke(3.dpToPx(), Color.parseColor("#808080"))
            }
        }
    var apiURL: String? = null

    var symbolListView: View? = null // 通貨ペア一覧画面を表すView
    var progress: LinearLayout? = null // 処理中を示す画面
    var windowManager: WindowManager? = null // アプリ上部に重畳表示する領域を管理するオブジェクト
    var isSettingMode = false // 設定画面が開いている
    /**
     * Stays -1 until onStartCommand registers this service with APIInvoker; every request is
     * invoked with this ID, so results come back to onReceiveResult.
     */
    var listenerID = -1 // リクエストを受ける対象として自身を登録したID

    // API周り
    var symbolListInvokeID = -1
    /**
     * The tradable pairs from the last symbol-list result; isAvailableCode and the settings-screen
     * extra both read from this.
     */
    var symbolListRows: List<APIGetSymbolList.Row> = listOf()
    /**
     * IDs of the live rate requests, used both to route results and to cancel them in stopAPIs.
     */
    var rateInvokeIDs: MutableList<Int> = mutableListOf()

    // 通貨ペア一覧画面で持たれている値
    data class symbolInformation(
        var name: String,
        var bid: String,
        var ask: String,
    )

    /**
     * Rebuilt by setSymbolView, with one entry per displayed slot; rate results are matched to
     * entries by currencyPairCode.
     */
    var symbolViews: MutableList<SymbolListServiceRow> = mutableListOf()

    var viewRows: List<View> = listOf()

    // ユーザー設定
    var setting: List<SymbolListSetting.Config> = SymbolListSetting.defaultConfig()

    /**
     * Carries the delayed long-press check posted on ACTION_DOWN; ACTION_UP cancels it.
     */
    var draggableHandler = Handler()

    // 一覧画面で選択可能な通貨コードの数
    val currencyPairCodeCount = 3

    //endregion

    // region life cycle
    override fun onBind(intent: Intent?): IBinder {
        return mBinder
    }

    override fun stopService(name: Intent?): Boolean {
        return super.stopService(name)
    }

    /**
     * Returns early when offline or when this instance is already on the EventBus, so a repeated
     * start neither adds a second window nor sends duplicate requests.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (API.isOffline) {
            return START_NOT_STICKY
        }
        // イベントバスが既に登録済み（=既にAPIを持っている）の場合
        if (EventBus.getDefault().isRegistered(this)) {
            // 処理しない
            return START_NOT_STICKY
        }
        EventBus.getDefault().register(this)
        listenerID = APIInvoker.shared.addListener(this)
        // apiURL must be set before displayWindow, which calls startAPIs; with a null URL,
        // startAPIs would fetch the URL list first.
        apiURL = Addresses.VISITOR_APIURL
        // startForeground runs here, before the overlay is added.
        displayNotification() // 通知センターに反映するための処理
        displayWindow()
        SiteCatalyst.shared.track("miniapp:open", "miniapp")
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // API停止
        stopAPIs()
        // イベントバスから解除
        EventBus.getDefault().unregister(this)
        // Removes the overlay; the API requests were already stopped above, so no callback can
        // touch the detached view.
        windowManager?.removeView(symbolListView) // 通貨ペア一覧画面を削除
    }

    // 通知センターに反映するための処理
    private fun displayNotification() {
        val intent = Intent(this, SymbolListSetting::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Passes the currency pair codes of the last loaded symbol list; before the first result
        // arrives, this is an empty array.
        intent.putExtra(PARAMETER_KEY, getSymbollistParameter())
        // From Android 12 on, a PendingIntent must declare its mutability explicitly, hence
        // FLAG_MUTABLE on S and later.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationChannelId = getString(R.string.miniapp_notification_channel_id)

        val bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher)
        // A new random notification ID is chosen on each start.
        val notificationId = Random().nextInt(Int.MAX_VALUE)
        val notification = NotificationCompat.Builder(applicationContext, notificationChannelId)
                .setSmallIcon(R.drawable.notification)
                .setLargeIcon(bitmap)
                .setContentTitle(getLocalized("MiniApplicationTitle"))
                .setContentText(getLocalized("MiniApplicationMessage"))
                .setContentIntent(pendingIntent)
                .build()
        startForeground(notificationId, notification)
    }

    private fun displayWindow() {
        val layoutInflater = LayoutInflater.from(this)

        windowManager = applicationContext.getSystemService(WINDOW_SERVICE) as WindowManager

        // 通貨ペア一覧画面のプロパティ(幅・高さ・位置、外枠のタッチへの即応性など)の設定
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // Restores the position saved from the previous window, if there was one.
        if (lastX != null && lastY !=null) {
            params?.x = lastX?.toInt() ?: 0
            params?.y = lastY?.toInt() ?:0
        }

        // レイアウトの大枠
        symbolListView = layoutInflater.inflate(R.layout.symbollist_service, null)
        progress = symbolListView?.findViewById<LinearLayout>(R.id.progressBar)

        // Row views and the initial visual state are built before the view is attached.
        setup()
        windowManager?.addView(symbolListView, params) // レイアウトの大枠に一覧画面を反映

        startAPIs()
    }

    private fun setup() {
        // 表示状態の初期化
        isDraggable = false
        setCompactMode(false)
        setSymbolView()

        symbolListView?.setOnTouchListener { view, event ->
            when (event?.action) {
                // Saves the window origin and the raw down point, then schedules a check after 200
                // ms: if the finger is still within 10% of its own raw coordinates, dragging is
                // enabled. For example, a down at rawX 500, rawY 1000 allows ±50 and ±100; at rawX
                // 20 the tolerance is only ±2.
                MotionEvent.ACTION_DOWN -> {
                    keepX = params!!.x.toFloat()
                    keepY = params!!.y.toFloat()
                    keepLeft = event.rawX
                    keepTop = event.rawY
                    touchX = event.rawX
                    touchY = event.rawY
                    val rangeX = event.rawX * 0.1
                    val rangeY = event.rawY * 0.1
                    draggableHandler.postDelayed({
                        // touchX and touchY are refreshed by ACTION_MOVE, so this compares the
                        // latest finger position with the down point.
                        if (keepLeft - rangeX <= touchX && touchX <= keepLeft + rangeX
                                && keepTop - rangeY <= touchY && touchY <= keepTop + rangeY
                        ) {
                            // 押し続けたらドラッグ可能状態にする
                            isDraggable = true
                        }
                    }, 200)
                }
                // A release while in compact mode only expands the window; otherwise, a release
                // that is neither a drag nor in settings mode, and falls inside the view bounds,
                // opens the settings activity.
                MotionEvent.ACTION_UP -> {
                    if (isCompactMode) {
                        // コンパクト表示中にタップされたら展開する
                        setCompactMode(false)
                    } else if (!isSettingMode && !isDraggable && view != null && view.x <= event.x && event.x <= view.x + view.width && view.y<=event.y && event.y <= view.y + view.height) {
                        // The progress overlay stays up and blocks the zoom and close buttons
                        // until MiniAppSettingOpen hides it.
                        progress?.visibility = View.VISIBLE
                        progress?.bringToFront()   // 最前面に移動する
                        isSettingMode = true
                        val intent = Intent(baseContext, SymbolListSetting::class.java)
                        // Starting an activity from a service context needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                        intent.putExtra(PARAMETER_KEY, getSymbollistParameter())
                        startActivity(intent)
                    }
                    // The position is saved on every release, so displayWindow can reopen the
                    // window in the same place.
                    lastX = params?.x?.toFloat()
                    lastY = params?.y?.toFloat()
                    isDraggable = false
                    // Cancelling the pending check means a quick tap can never turn into a drag
                    // after the finger lifts.
                    draggableHandler.removeCallbacksAndMessages(null)
                }
                MotionEvent.ACTION_MOVE -> {
                    // ACTION_MOVEは呼び出しが多いのでLogを仕込む場合は注意
                    touchX = event.rawX
                    touchY = event.rawY
                    if (isDraggable) {
                        val size = Point()
                        windowManager?.defaultDisplay?.getSize(size)

                        // The window moves by the finger's offset from the down point: with keepX
                        // 100 and a down at rawX 300, a move to rawX 350 gives params.x = 150.
                        val differenceLeft = event.rawX.toInt() - keepLeft.toInt()
                        val differenceTop = event.rawY.toInt() - keepTop.toInt()

                        params?.x = keepX.toInt() + differenceLeft
                        params?.y = keepY.toInt() + differenceTop
                        // windowManagerに通貨ペア一覧画面のViewと、そのパラメーターを渡して、表示更新
                        // (この処理で通貨ペア一覧画面が移動する)
                        windowManager?.updateViewLayout(symbolListView, params)
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the view's own handling still runs.
            false
        }
        // Ignored while the progress overlay is visible, which is while the settings screen is
        // opening.
        symbolListView?.findViewById<Button>(R.id.zoomButton)?.setOnClickListener {
            if (progress?.visibility == View.VISIBLE) {
                return@setOnClickListener
            } else {
                setCompactMode(!isCompactMode)
                App.logD(TAG, "setCompactMode :: $isCompactMode")
            }
        }
        // Clearing lastX and lastY makes the next launch use the default position; stopSelf leads
        // to onDestroy, which stops the remaining requests and removes the window.
        symbolListView?.findViewById<Button>(R.id.closeButton)?.setOnClickListener {
            if (progress?.visibility == View.VISIBLE) {
                return@setOnClickListener
            } else {
                lastX = null
                lastY = null
                APIInvoker.shared.stopAPI(symbolListInvokeID)
                symbolListInvokeID = 0
                stopSelf()
            }
        }
    }

    private fun getSymbollistParameter(): IntArray {
        var resultArray = mutableListOf<Int>()
        symbolListRows.forEach { row ->
            resultArray.add(row.currencyPairCode)
        }
        return resultArray.toIntArray()
    }

    /**
     * Compact mode hides the rows and shows a single title; the zoom button label shows which mode
     * a tap will switch to.
     */
    private fun setCompactMode(value: Boolean) {
        val layout = symbolListView?.findViewById<LinearLayout>(R.id.symbol_linear_layout)
        val zoomButton = symbolListView?.findViewById<Button>(R.id.zoomButton)
        val compactTitle = symbolListView?.findViewById<TextView>(R.id.compactTitle)

        if (value) {
            layout?.visibility = View.GONE
            compactTitle?.visibility = View.VISIBLE
            zoomButton?.text = "□"
        } else {
            layout?.visibility = View.VISIBLE
            compactTitle?.visibility = View.GONE
            zoomButton?.text = "ー"
        }
        isCompactMode = value
    }

    /**
     * Symbol-list requests are always the entry point, since rate requests are only issued from
     * its result.
     */
    private fun startAPIs() {
        if (apiURL != null) {
            requestSymbolList() // 全取引可能な通貨ペアの情報を取得
        }
        else {
            // URLが未取得の場合はURL一覧を取得してからリクエストする
            Logic.requestURLList {
                // The URL list callback sets the same visitor address and then requests the symbol
                // list.
                apiURL = Addresses.VISITOR_APIURL
                requestSymbolList()
            }
        }
    }

    private fun requestSymbolList() {
        val apiURL = this.apiURL ?: return
        symbolListInvokeID = APIGetSymbolList().also{ it.apiURL = apiURL }.invoke(listenerID)
    }

    // レートを取得するリクエスト
    private fun requestFourPriceToday() {
        // 表示する通貨ペアのレートのリクエストを重複させないためのマップ
        val containsCurrencyPairCode: MutableMap<Int, Boolean?> = mutableMapOf()
        val apiURL = this.apiURL ?: return

        // Configured codes that are missing from the latest symbol list get no request.
        val currencyPairs = setting.filter { it.type == StoreKeys.CURRENCY_PAIR_CODE && isAvailableCode(it.value)}
        // Takes the first UPDATE_INTERVAL entry, so the settings must contain at least one; with
        // none, indexing [0] throws.
        val interval = setting.filter{ it.type == StoreKeys.UPDATE_INTERVAL}[0].value
        currencyPairs.forEach{ config ->
            if (containsCurrencyPairCode[config.value] == null){
                //  レートをリクエスト
                val currencyPairCode = config.value
                val invokeID = APIGetFourPriceToday(currencyPairCode).also {currencyPair ->
                    currencyPair.interval = interval.toDouble()
                    currencyPair.apiURL = apiURL
                    currencyPair.ignorePause = true
                }.invoke(listenerID)
                containsCurrencyPairCode[currencyPairCode] = true
                rateInvokeIDs.add(invokeID)
            }
        }
    }

    // ユーザーが設定した表示通貨ペアがすでにサービス停止されていないかをチェック
    private fun isAvailableCode(currencyPairCode: Int): Boolean {
        var returnValue = false
        symbolListRows.forEach { symbolList ->
            if (symbolList.currencyPairCode == currencyPairCode) {
                returnValue = true
            }
        }
        return returnValue
    }

    /**
     * Cancels the symbol-list request and every rate request, then resets the IDs so no later
     * result matches either branch of onReceiveResult.
     */
    private fun stopAPIs() {
        APIInvoker.shared.stopAPI(symbolListInvokeID)
        APIInvoker.shared.stopAPI(rateInvokeIDs)
        symbolListInvokeID = -1
        rateInvokeIDs.clear()
    }

    private fun clearValue() {
        symbolViews.forEach {
            it.clear()
        }
    }

    // region API callback
    override fun onReceiveResult(api: API, result: APIResult) {
        // On a symbol-list result, stopAPIs must run before requestFourPriceToday; it clears
        // rateInvokeIDs, and running it afterwards would cancel the new requests. The `as?` cast
        // only checks that rows is a List, not the element type.
        if (symbolListInvokeID == api.invokeID) {
            (result.rows as? List<APIGetSymbolList.Row>)?.let { row ->
                symbolListRows = row
                stopAPIs()
                requestFourPriceToday()
            }
            // Symbols.updateSymbols runs even if the cast fails, in which case it receives the
            // previously stored rows.
            Symbols.updateSymbols(symbolListRows)
        }
        else if (rateInvokeIDs.contains(api.invokeID)) {
            (result.rows as? List<APIGetFourPriceToday.Row?>)?.let {
                // Only the first row of a rate result is used.
                val row = it[0]
                if (row != null) {
                    // Every slot showing this pair receives the same bid and ask close values.
                    symbolViews.forEach { symbol ->
                        if (symbol.currencyPairCode == row.currencyPairCode) {
                            symbol.updateValue(row.bidClose, row.askClose, false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Any failure, from either request type, logs the error and clears the values in all rows.
     */
    override fun onError(api: API, error: String) {
        App.logD(TAG, "$api:$error")
        clearValue()
    }

    //endregion

    //region イベントバス
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MiniAppSettingOpen) {
        // 設定画面が開いた場合
        isSettingMode = true
        // The overlay is hidden rather than removed, so it can be shown again without being
        // re-added.
        symbolListView?.visibility = View.INVISIBLE
        progress?.visibility = View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MiniAppSettingComplete) {
        App.logD(TAG, "MiniAppSettingComplete")
        // 設定画面が閉じられた場合
        isSettingMode = false
        if(symbolListView != null){
            symbolListView!!.visibility = View.VISIBLE
        }
        // Rebuilds the rows from the saved settings and starts a new symbol-list request; the old
        // rate requests are cancelled once that result arrives.
        refresh()
        SiteCatalyst.shared.track("miniapp:reopen", "miniapp")
    }

    private fun refresh() {
        setSymbolView()
        startAPIs()
    }

    // 表示する通貨の変更があった場合の処理
    private fun setSymbolView() {
        // Reloads the settings and rebuilds one row per configured code other than the hidden
        // code; the rate values come later from requestFourPriceToday.
        setting = SymbolListSetting.load()
        symbolViews.clear()
        val currencyPairs = setting.filter { it.type == StoreKeys.CURRENCY_PAIR_CODE && it.value != SymbolListSetting.hiddenCurrencyPairCode}
        var symbolListView = this.symbolListView?.findViewById<LinearLayout>(R.id.symbol_linear_layout)
        symbolListView?.removeAllViews()
        symbolViews.clear()
        currencyPairs.forEach { config ->
            val view = LayoutInflater.from(this).inflate(R.layout.row_symbollist_service, null) as SymbolListServiceRow
            // Each row starts with the illegal-value placeholder for bid and ask until its first
            // rate arrives; the last argument is true for every row except the last.
            view.setup(config.value, getIllegalValueString(), getIllegalValueString(), config != currencyPairs.last())
            symbolListView?.addView(view)
            symbolViews.add(view)
        }
    }
    //endregion
}
