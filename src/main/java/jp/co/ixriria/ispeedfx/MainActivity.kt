/*
 * Hosts the app's main screen. It blocks rooted devices, runs the server availability check and
 * the boot procedure behind a splash view, then routes the launch either to a tab or to a screen
 * chosen by the push that started it. Tabs are fragments in the container that are swapped by
 * detaching and attaching them under their numeric tag, and the side menu slides in above a cover
 * view. Most work from other screens arrives as EventBus events, which are received only between
 * onStart and onStop. Two-factor pushes are decrypted with a stored RSA key and confirmed through
 * a biometric prompt, with an SMS fallback dialog.
 */
package jp.co.ixriria.ispeedfx

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProviders

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.security.PrivateKey
import java.util.concurrent.Executors

import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.account.AccountFragment
import jp.co.ixriria.ispeedfx.alert.PushPermissionSettingManager
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.canvas.TrendLineElement
import jp.co.ixriria.ispeedfx.chart.canvas.viewSize
import jp.co.ixriria.ispeedfx.commontool.DisplayManager
import jp.co.ixriria.ispeedfx.dialogs.AlertPromotionDialog
import jp.co.ixriria.ispeedfx.dialogs.DemoPromotionDialog
import jp.co.ixriria.ispeedfx.dialogs.ImportantNoticeDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.pxToDp
import jp.co.ixriria.ispeedfx.foundation.toBidAsk
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.foundation.extension.showDialog
import jp.co.ixriria.ispeedfx.fxapi.APIGetInfoList
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultNotification
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckReviewFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckWeekendFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetMemberXML
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemConnectFlag
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVisitorXML
import jp.co.ixriria.ispeedfx.fxapi.toSaveString
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.NewsSourceCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.http.GetEmergencyInfo
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.inquiry.InquiryFragment
import jp.co.ixriria.ispeedfx.market.MarketFragment
import jp.co.ixriria.ispeedfx.market.NewsRecord
import jp.co.ixriria.ispeedfx.multichart.MultiChartCache
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import dagger.hilt.android.AndroidEntryPoint
import jp.co.ixriria.ispeedfx.mypage.MyPageFragment
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MenuOpenEvent
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGCoverView
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.RELAY_POP_TO_TOP
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.TabChangedEvent
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBar
import jp.co.ixriria.ispeedfx.order.OrderAfterDialogListAdapter
import jp.co.ixriria.ispeedfx.order.OrderFragment
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.service.NotificationCommon
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG: String = "MainActivity"

// 管理用タグ（スプラッシュ表示かどうかに利用）
private const val SPLASH_TAG: String = "splash"

// 通知タップ起動用リクエストコード
private const val ALERT_PROMO_BOOT_REQUEST_CODE: Int = 3

/**
 * Hilt entry point whose base class is Hilt_MainActivity, with AppCompatActivity named as the
 * parent in the annotation. The activity is the tab bar's listener and also the listener of every
 * cover view that showMenu creates.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity(), NGTabBar.Listener, NGCoverView.Listener {

    /**
     * Root frame for the splash view, banners, the menu cover and login dialogs. It is assigned in
     * onCreate after the rooted-device check, so it stays unassigned when that check ends onCreate
     * early.
     */
    lateinit var rootView: FrameLayout
    lateinit var tabBar: NGTabBar
    /**
     * Side menu. onWindowFocusChanged checks isInitialized on it because a rooted device returns
     * from onCreate before this field is assigned.
     */
    lateinit var menu: MenuView
    /**
     * The menu slide that is running, or null. showMenu and dismissMenu end it before they start
     * their own slide, so two slides never write the margins at the same time.
     */
    var menuAnimator: Animator? = null
    /**
     * Non-null from showMenu until the dismiss slide ends. toggleMenu uses it to decide whether to
     * show or dismiss the menu.
     */
    var coverView: NGCoverView? = null
    /**
     * Guard for bioFailedDialog, so a second failure callback cannot stack another dialog on top.
     * It is cleared when a list item is chosen.
     */
    private var isBioFailedDialogShow = false
    /**
     * Created with the activity on the main thread. The biometric callbacks run on an executor
     * thread and use this handler to reach the UI.
     */
    private val biometricHandler = Handler()

    /**
     * Launch reasons that onCreate copies from the intent and onBootCompleted consumes. The
     * member-information value is a notice number, with 0 meaning none. The news value is the
     * push's colon-joined fields, or null.
     */
    var isStartByTFAPush = false
    var isStartByExecutionPushHK = false
    var isStartByEconomicCalendarPushHK = false
    var isStartByProfitAndLossPushHK = false
    var isStartByMemberInformationPushHK = 0
    var isStartByNewsPushHK: String? = null


    //
    // ライフサイクル
    //

    override fun attachBaseContext(newBase: Context?) {
        App.debug("attachBaseContext")
        // Every context this activity uses passes through Logic.wrapContext before the base class
        // receives it.
        super.attachBaseContext(Logic.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        App.debug("onCreate ${savedInstanceState != null} ${intent.getStringExtra("token")}")

        super.onCreate(savedInstanceState)
        App.context = this
        App.contentResolver = contentResolver

        // ルート化された端末は使わせない
        if (isDeviceRooted()) {
            // Returns before setContentView, so rootView, tabBar and menu are never assigned on
            // this path.
            deviceRootedDialog()
            return
        }

        setContentView(R.layout.activity_main)

        PushPermissionSettingManager().getRequestPermissionLauncher()

        // Each launch flag is read and then removed from the intent. A recreated activity gets the
        // same intent back, and removing the flags keeps it from acting on the same push twice.
        isStartByExecutionPushHK = intent.getBooleanExtra("START_BY_EXECUTION_NOTIFICATION", false)
        intent.removeExtra("START_BY_EXECUTION_NOTIFICATION")

        isStartByProfitAndLossPushHK = intent.getBooleanExtra("START_BY_PROFIT_AND_LOSS_NOTIFICATION", false)
        intent.removeExtra("START_BY_PROFIT_AND_LOSS_NOTIFICATION")

        isStartByEconomicCalendarPushHK = intent.getBooleanExtra("START_BY_ECONOMIC_CALENDAR_NOTIFICATION", false)
        intent.removeExtra("START_BY_ECONOMIC_CALENDAR_NOTIFICATION")
        // The news push's values joined by colons (NotificationCommon.handleMessageNewsNotification)
        isStartByNewsPushHK = intent.getStringExtra("START_BY_NEWS_NOTIFICATION")
        intent.removeExtra("START_BY_NEWS_NOTIFICATION")
        isStartByMemberInformationPushHK = intent.getIntExtra("START_BY_MEMBER_INFORMATION_NOTIFICATION", 0)
        intent.removeExtra("START_BY_MEMBER_INFORMATION_NOTIFICATION")

        isStartByTFAPush = intent.getBooleanExtra("START_BY_TFA_PUSH", false)
        intent.removeExtra("START_BY_TFA_PUSH")

        val display = windowManager.defaultDisplay
        display.getSize(SiteCatalyst.shared.displaySize)

        // These lookups must come after setContentView. They back the lateinit fields that the
        // menu, tab and banner code all use.
        rootView = findViewById<FrameLayout>(R.id.main_activity)
        tabBar = findViewById(R.id.tab_bar)
        menu = findViewById(R.id.menu)

        tabBar.listener = this

        // 横向きの場合はタブを表示しない
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabBar.visibility = View.GONE
        } else {
            tabBar.visibility = View.VISIBLE
        }

        // The menu starts invisible. showMenu makes it visible, and dismissMenu hides it again
        // only when its slide ends.
        menu.visibility = View.INVISIBLE
        // On every insets pass the root is padded by the system bar insets, so content sits
        // between the status bar and the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.main_activity)) { v, insets ->

            val cutout = WindowInsetsCompat.Type.displayCutout()

            // A stored cutout top of 0 counts as not yet saved. On a device whose cutout top
            // really is 0, the value is read again on each pass.
            if (App.displayCutoutTop == 0) {
                // 初回のみcutoutを保存
                App.displayCutoutTop = insets.getInsets(cutout).top
            }

            // ステータスバーは隠さないようにする
            val systemBars = WindowInsetsCompat.Type.systemBars()
            val widowInset:  Insets = insets.getInsets(systemBars)
            v.run {
                setPadding(widowInset.left, widowInset.top, widowInset.right, widowInset.bottom)
            }

            insets
        }

        App.displaySize = DisplayManager().getDisplaySizeForActivity(windowManager).toMutableList()

        // Release builds only: when App.instance.checkActivity() fails, a warning is shown and
        // closing it finishes the activity. Booting never starts on this path.
        if (BuildConfig.BUILD_TYPE.contains("release")) {
            if (!App.instance.checkActivity()) {
                mapOf(MainEventParameter.MESSAGE to "MSG_1701".localized, MainEventParameter.POSITIVE_HANDLER to { _: DialogInterface, _: Int -> this.finish() })
                App.showMessage(this, "WarningTitle2".localized, "MSG_1701".localized) { this.finish() }
                return
            }
        }

        // 起動済みの場合、すぐにブートを完了させる
        if (App.isBootComplete) {
            // App.isBootComplete lives on App, not on the activity. A recreated activity therefore
            // skips the splash and the server check and goes straight to launch routing.
            this.onBootCompleted()
        }
        // 起動されていないとき、利用可否のサーバーチェックを行う
        else {
            this.emergencyInfoCheck()
        }
    }

    /// Activityが表示される前に呼ばれる
    override fun onStart() {
        App.debug("onStart")
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        App.debug("onResume")
        super.onResume()
    }

    override fun onPause() {
        App.debug("onPause")
        super.onPause()
    }

    /// Activityが非表示になった後に呼ばれる
    override fun onStop() {
        App.debug("onStop")
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        App.debug("onDestroy")
        super.onDestroy()

        // 特にここで行う処理はない
    }


    //
    // 緊急メンテチェック
    //

    fun emergencyInfoCheck() {
        if (!App.isBootComplete) {
            // The splash is shown only before the first boot completes.
            this.showSplashScreen()
        }

        BootProcedure.getEmergencyInfo = GetEmergencyInfo()
        // The callback stores the availability record on App. Flag 0 continues booting silently.
        // Any other flag first shows the server's title and message; when that closes, flag 2 ends
        // the app through bootFailed and every other value, for example 1, continues booting.
        HttpGetClient.call(BootProcedure.getEmergencyInfo as HttpGet) {

            // アプリの利用可否サーバーの情報を取得
            App.instance.setEmergencyInfo((it as GetEmergencyInfo).getRow())

            // 緊急フラグが0の場合はそのまま起動処理を続ける
            if (App.emergencyInfoRow?.emergencyFlag?.equals(0) == true) {
                BootProcedure.process(this)
            }
            else {
                App.showMessage(App.emergencyInfoRow?.emergencyTitle!!, App.emergencyInfoRow?.emergencyMessage!!) {
                    when(App.emergencyInfoRow?.emergencyFlag) {
                        0 -> {
                            BootProcedure.process(this)
                        }
                        1 -> {
                            BootProcedure.process(this)
                        }
                        2 -> {
                            this.bootFailed()
                        }
                        else -> {
                            BootProcedure.process(this)
                        }
                    }
                }
            }

        }
    }


    //
    // 継続的な起動処理
    //

    fun onBootCompleted() {
        // メニューのバナー有無を確認する
        menu.checkMenuBannerExists()

        // 起動完了したのでスプラッシュ画面を消す
        this.closeSplashScreen()

        // The launch reasons are checked in this priority: alert chart extras, execution push,
        // profit-and-loss push, economic-calendar push, news push, member-information push, then a
        // normal start. Only the first match runs.
        if (this.intent.hasExtra(ArgumentKeys.CURRENCY_PAIR_CODE) && this.intent.hasExtra(ArgumentKeys.BID_ASK)) {

            // アラートからのチャート画面起動の場合
            SiteCatalyst.shared.track("alert:chart", "alert")

            // A missing pair extra falls back to "1" and a missing side falls back to BID. An int
            // that BidAsk.init cannot map also becomes BID. Both extras are removed so this branch
            // runs only once.
            val currencyPairCode = this.intent.getStringExtra(ArgumentKeys.CURRENCY_PAIR_CODE) ?: "1"
            val bidAsk = BidAsk.init(this.intent.getIntExtra(ArgumentKeys.BID_ASK, BidAsk.BID.rawValue)) ?: BidAsk.BID

            this.intent.removeExtra(ArgumentKeys.CURRENCY_PAIR_CODE)
            this.intent.removeExtra(ArgumentKeys.BID_ASK)

            // The chart screen reads the pair and the side from the activity-scoped
            // SingleChartModel. They are set here before the chart tab is forced open.
            val viewModel = ViewModelProviders.of(this).get(SingleChartModel::class.java)
            viewModel.currencyPairCode = Integer.parseInt(currencyPairCode)
            viewModel.bidAsk = bidAsk

            ViewState.chart = NGFXViews.singleChart
            App.viewName = NGFXViews.singleChart
            this.selectTab(NG.TAB_TAG_CHART, true)
        } else if (isStartByExecutionPushHK) {
            SiteCatalyst.shared.track("alert:execution", "alert")
            // A live login opens the target screen after a 1000 ms delay and clears the flag. Any
            // other status logs out, then opens marketDetail and the login dialog with auto-login,
            // and leaves the flag set. Clearing App.currentTab first means selectTab cannot treat
            // the next switch as a repeat of the current tab.
            if (App.loginStatus == LoginStatus.LIVE) {
                Handler().postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.contractInquiry);
                    }, 1000
                )
                isStartByExecutionPushHK = false
            } else {
                App.instance.logout()
                val handler = Handler()
                handler.postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.marketDetail);
                        showLogin(true)
                    }, 1000
                )
            }
        } else if (isStartByProfitAndLossPushHK) {
            // Same pattern as the execution push, but the target is positionSummary.
            SiteCatalyst.shared.track("alert:floating_pl", "alert")
            if (App.loginStatus == LoginStatus.LIVE) {
                var handler = Handler()
                handler.postDelayed(fun() {
                    App.currentTab = null
                    Commander.runCommand("open " + NGFXViews.positionSummary);
                }, 1000)
                isStartByProfitAndLossPushHK = false
            } else {
                App.instance.logout()
                val handler = Handler()
                handler.postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.marketDetail);
                        showLogin(true)
                    }, 1000
                )
            }
        } else if (isStartByEconomicCalendarPushHK) {
            // Same pattern as the execution push, but the target is economicAlertStatus.
            SiteCatalyst.shared.track("alert:economic", "alert")
            if (App.loginStatus == LoginStatus.LIVE) {
                Handler().postDelayed(fun() {
                    App.currentTab = null
                    Commander.runCommand("open " + NGFXViews.economicAlertStatus)
                }, 1000)
                isStartByEconomicCalendarPushHK = false
            } else {
                App.instance.logout()
                Handler().postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.marketDetail);
                        showLogin(true)
                    }, 1000
                )
            }
        } else if (isStartByNewsPushHK != null) {
            SiteCatalyst.shared.track("alert:news", "alert")
            if (App.loginStatus == LoginStatus.LIVE) {
                // The tab is selected before the relay activity starts, so a tab lies underneath
                // when the news body closes.
                this.selectTab(App.currentTab ?: NG.TAB_TAG_MARKET, true)
                // message:source:sourceName:execDate:bodyCode:bodyDate:premiumFlag:code; the headline
                // may hold colons itself, so the seven values are taken from the end. A date that is
                // not digits counts as 0.
                val values = isStartByNewsPushHK!!.split(":")
                // Example: "Rate: up:s:n:d1:b:d2:p:c" splits into nine values. The last seven
                // become the fields, and the first two are rejoined as "Rate: up". The premium
                // flag at tail index 5 is not read. With fewer than seven values the headline is
                // empty, missing fields become "", and a missing date fails inside runCatching and
                // becomes 0.
                val tail = values.takeLast(7)
                val news = NewsRecord().apply {
                    headline = values.dropLast(7).joinToString(":")
                    source = NewsSourceCode.fromCodeString(tail.getOrElse(0) { "" }) ?: NewsSourceCode.UNKNOWN
                    sourceName = tail.getOrElse(1) { "" }
                    execDate = runCatching { NGDate.dateFromString(tail[2]) }.getOrDefault(0L)
                    bodyCode = tail.getOrElse(3) { "" }
                    bodyDate = runCatching { NGDate.dateFromString(tail[4]) }.getOrDefault(0L)
                    newsCode = tail.getOrElse(6) { "" }
                }
                // The single record is passed to RelayActivity as a one-element array with index
                // 0. The flag is cleared only on this logged-in path.
                val bundle = Bundle()
                bundle.putParcelableArray(ArgumentKeys.LIST, arrayOf(news))
                bundle.putInt(ArgumentKeys.INDEX, 0)
                startActivityForResult(RelayActivity.createIntent(App.context, RelayTarget.NEWS_BODY, bundle), 0)
                isStartByNewsPushHK = null
            } else {
                App.instance.logout()
                Handler().postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.marketDetail);
                        showLogin(true)
                    }, 1000
                )
            }
        } else if (isStartByMemberInformationPushHK != 0) {

            // お知らせ詳細
            SiteCatalyst.shared.track("alert:info", "alert")

            // ログイン済みの場合
            if (App.loginStatus == LoginStatus.LIVE) {
                this.selectTab(App.currentTab ?: NG.TAB_TAG_MARKET, true)

                // お知らせ一覧を取得して、通知されたお知らせの詳細を表示する
                val informationNo = isStartByMemberInformationPushHK

                // The fetch runs 200 ms after the tab switch. Only the first 25 rows are searched,
                // and a row number that is not an integer counts as 0. Example: for notice 12 with
                // rows "10" and "12", the second row is chosen; with neither row present, the
                // placeholder row numbered "0" is sent.
                val handler = Handler()
                handler.postDelayed(fun(): Unit {
                    val api = APIGetInfoList(TradeChannelCode.SMART_PHONE)
                    api.invoke { _, result, se ->
                        if (se != null) {
                            App.showErrorMessage(App.context, se)
                        } else {
                            var infolist = result?.rows

                            // お知らせ一覧を走査
                            var info: APIGetInfoList.Row = APIGetInfoList.Row().apply {
                                this.informationNo = "0"
                            }
                            for (i in 0 until minOf(infolist?.size ?: 0, 25)) {
                                var row = infolist?.get(i)
                                if (row is APIGetInfoList.Row) {
                                    if ((row.informationNo.toIntOrNull() ?: 0) == informationNo) {
                                        info = row
                                        break
                                    }
                                }
                            }

                            // 指定のお知らせがなかった場合は番号0のお知らせを渡す
                            var bundle = Bundle()
                            var arrayList = arrayListOf<String>()
                            // The chosen row is passed in its toSaveString form, inside a one-item
                            // string list.
                            arrayList.add(info.toSaveString())
                            bundle.putStringArrayList(ArgumentKeys.LIST, arrayList)
                            bundle.putInt(ArgumentKeys.INDEX, 0)
                            startActivityForResult(RelayActivity.createIntent(App.context, RelayTarget.NOTICE_BODY, bundle), 0)
                        }
                    }
                }, 200)
                // Cleared as soon as the delayed fetch is scheduled, before that fetch runs.
                isStartByMemberInformationPushHK = 0
            } else {
                // ログイン済みではない場合
                App.instance.logout()
                val handler = Handler()
                handler.postDelayed(fun() {
                        App.currentTab = null
                        Commander.runCommand("open " + NGFXViews.marketDetail);
                        showLogin(true)
                    }, 1000
                )
            }
        } else {
            // 普通の起動
            this.selectTab(App.currentTab ?: NG.TAB_TAG_MARKET, true)
        }

        // The two-factor check runs after whichever branch above was taken; it is not part of that
        // chain.
        if (isStartByTFAPush) {
            startTFAAuth()
        }

        // Set last. Until this line, handlers that test App.isBootComplete, such as the network
        // error handler, still treat the app as booting.
        App.isBootComplete = true
    }

    /* ログインダイアログを表示する
     @param enableAutoLogin trueの場合は自動ログインを有効にする
     */
    fun showLogin(enableAutoLogin: Boolean = false) {
        // Defaults to false. The push routes pass true so the login dialog may sign in
        // automatically.
        App.showLoginDialog(this, enableAutoLogin)
    }

    /**
     * Shows a biometric prompt whose callbacks run on a new single-thread executor, which is shut
     * down on success or on error. Success reports the OK result for this customer and session. An
     * error of any code posts bioFailedDialog to the main thread. A rejected match does nothing
     * here. An exception while building the prompt goes straight to bioFailedDialog.
     */
    fun tfaBioPush(customerNo: String, sessionID: String) {
        try {
            val executor = Executors.newSingleThreadExecutor()
            val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    executor.shutdown()
                    // Every error code takes the same route.
                    when (errorCode) {
                        // onAuthenticationErrorが起きたらダイアログを出す
                        7 -> {
                            biometricHandler.post { bioFailedDialog(customerNo, sessionID) }
                        }
                        13 -> {
                            biometricHandler.post { bioFailedDialog(customerNo, sessionID) }
                        }
                        else -> {
                            biometricHandler.post { bioFailedDialog(customerNo, sessionID) }
                        }
                    }
                }

                // 認証成功の時
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    executor.shutdown()
                    // sessionID is the URL-safe encrypted form that startTFAAuth produced. The
                    // progress shown there is dismissed when this result call returns.
                    val api = APITFAResultNotification(customerNo, App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.OK), sessionID, TradeChannelCode.SMART_PHONE, TradeChannelDetailCode.ANDROID)
                    api.invoke { _, r, e ->
                        App.dismissFullProgress()
                        if (e != null) {
                            App.showErrorMessage(App.context, "${r?.errorCode}\n$e")
                        }
                    }
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                }
            })

            val promptInfo = BiometricPrompt.PromptInfo.Builder().setTitle("TFABiometricDialogTitle".localized).setNegativeButtonText("TFACancel".localized).build()
            biometricPrompt.authenticate(promptInfo)
        } catch (e: Exception) {
            App.debug("Exception -> $e")
            bioFailedDialog(customerNo, sessionID)
        }
    }

    /**
     * Offers retry, SMS and cancel as list positions 0, 1 and 2. Position 0 reruns tfaBioPush;
     * positions 1 and 2 report SMS or NG for the session. The dialog ignores back and outside
     * taps, so only a list choice closes it, and that choice also clears the guard. If building or
     * showing the dialog throws, the full-screen progress is dismissed instead.
     */
    fun bioFailedDialog(customerNo: String, sessionID: String) {

        if (isBioFailedDialogShow) return

        val context: Context = this
        val alertDialogBuilder = AlertDialog.Builder(context)
        var list = mutableListOf<CharSequence>("TFARetry".localized, "TFASMSSend".localized, "TFACancel".localized)
        val adapter = OrderAfterDialogListAdapter(context, list)
        val listView = ListView(context)

        listView.adapter = adapter
        alertDialogBuilder.setTitle("BiometricFailed".localized)
        alertDialogBuilder.setView(listView)

        try {
            val alertDialog: AlertDialog = alertDialogBuilder.create()
            listView.setOnItemClickListener { parent, view, position, id ->
                when (position) {
                    // 再試行
                    0 -> {
                        tfaBioPush(customerNo, sessionID)
                    }
                    // SMS送信
                    1 -> {
                        val api = APITFAResultNotification(customerNo, App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.SMS), sessionID, TradeChannelCode.SMART_PHONE, TradeChannelDetailCode.ANDROID)
                        api.invoke { _, r, e ->
                            App.dismissFullProgress()
                            if (e != null) {
                                App.showErrorMessage(App.context, "${r?.errorCode}\n$e")
                            }
                        }
                    }
                    //キャンセル
                    2 -> {
                        val api = APITFAResultNotification(customerNo, App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.NG), sessionID, TradeChannelCode.SMART_PHONE, TradeChannelDetailCode.ANDROID)
                        api.invoke { _, r, e ->
                            App.dismissFullProgress()
                            if (e != null) {
                                App.showErrorMessage(App.context, "${r?.errorCode}\n$e")
                            }
                        }
                    }
                }
                alertDialog.dismiss()
                isBioFailedDialogShow = false
            }
            alertDialog.setCancelable(false)
            alertDialog.setCanceledOnTouchOutside(false)
            alertDialog.show()
            isBioFailedDialogShow = true
        } catch (e: Exception) {
            App.debug("Exception -> $e")
            App.dismissFullProgress()
        }
    }

    /**
     * These accessors expose the main-thread handler and the failure-dialog guard to other code.
     */
    fun getBiometricHandler(): Handler {
        return biometricHandler
    }

    fun isBioFailedDialogShow(): Boolean {
        return isBioFailedDialogShow
    }

    fun setBioFailedDialogShow(isShow: Boolean) {
        isBioFailedDialogShow = isShow
    }

    fun showAlertPromoForBoot() {
        // Request code 3 matches ALERT_PROMO_BOOT_REQUEST_CODE. The DialogResultEvent handler
        // resumes booting only for that code.
        AlertPromotionDialog.show(this.supportFragmentManager!!, 3)
    }

    fun boot() {
        // Restarts the boot sequence from its first step, first resuming the API invoker if it is
        // paused. The pre-boot retry in bootRetry uses this method.
        if (APIInvoker.shared.isPaused) APIInvoker.shared.resumeAPI()
        BootProcedure.reset()
        BootProcedure.process(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowBannerEvent) {
        (event.param as? Map<MainEventParameter, String>)?.let {
            showBanner(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowTFABannerEvent) {
        (event.param as? Map<MainEventParameter, String>)?.let {
            showTFABanner(it)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ShowLoginEvent) {
        // Fetches the availability record again before each login dialog. Its flag, title and
        // message are passed to LoginFragment, with 0 and empty text used when the record or a
        // field is missing.
        BootProcedure.getEmergencyInfo = GetEmergencyInfo()
        HttpGetClient.call(BootProcedure.getEmergencyInfo as HttpGet) {

            // アプリの利用可否サーバーの情報を取得
            App.instance.setEmergencyInfo((it as GetEmergencyInfo).getRow())
            val emergencyFlag = App.emergencyInfoRow?.emergencyFlag ?: 0
            val emergencyTitle = App.emergencyInfoRow?.emergencyTitle ?: ""
            val emergencyMessage = App.emergencyInfoRow?.emergencyMessage ?: ""

            val dialogFragment = LoginFragment()
            val bundle = Bundle()
            bundle.putInt(ArgumentKeys.EMERGENCY_FLAG, emergencyFlag)
            bundle.putString(ArgumentKeys.EMERGENCY_TITLE, emergencyTitle)
            bundle.putString(ArgumentKeys.EMERGENCY_MESSAGE, emergencyMessage)
            dialogFragment?.arguments = bundle
            this.rootView?.showDialog(dialogFragment)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // メインスレッド
        App.dismissFullProgress()
        didLogin()

        App.countLogin()

        if (App.shouldShowImportantNotice()) {
            ImportantNoticeDialog.show(this.supportFragmentManager)
        } else {
            // With no important notice due, the handler below is called directly with that
            // dialog's tag rather than posted, so only this class sees the call.
            this.onEvent(DialogResultEvent("ImportantNoticeDialog", Bundle()))
        }

        App.instance.startInAppReviewFlow()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        didLogout()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DismissLoginEvent) {
        // Makes this activity the tab bar's listener again after the login dialog closes.
        this.tabBar?.listener = this
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: OpenURLEvent) {
        // An event without a string URL is ignored. Otherwise the URL opens in whichever app
        // handles ACTION_VIEW.
        val url = (event.param?.get(MainEventParameter.URL) as? String) ?: return
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: TerminateEvent) {
        // bootFailed posts this event. A failed boot therefore finishes the activity only while it
        // is registered, between onStart and onStop.
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DisableInternetAccessEvent) {
        // Skipped during maintenance. The event's name decides which retry behaviour bootRetry
        // offers.
        if (App.systemConnectFlagRow?.maintenanceFlag != true) bootRetry(event.name)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: SessionExpiredEvent) {
        sessionRevival()
    }

    /**
     * True while no session-expired message is open. sessionRevival clears it while its message
     * shows, so repeated expiry events produce only one message.
     */
    var sessionExpireMessageFlag: Boolean = true
    /**
     * Stops the refresh indicators and zeroes the three alert badge counts before announcing the
     * change. When the earlier login had failed, a LoginFailedEvent carries the same message text.
     * Closing the message posts LogoutEvent and opens the login screen.
     */
    fun sessionRevival() {
        EventBus.getDefault().post(EndRefreshingEvent())

        App.rateAlertBadgeNumber = 0
        App.economicAlertBadgeNumber = 0
        App.plAlertBadgeNumber = 0
        EventBus.getDefault().post(UpdateAlertEvent())

        App.dismissFullProgress()
        // ログインに失敗していた場合
        if (App.instance.isLoginFailed) {
            EventBus.getDefault().post(LoginFailedEvent("MSG_1105".localized))
        }
        if (sessionExpireMessageFlag) {
            sessionExpireMessageFlag = false
            // App state is reset when the message appears, not when it closes.
            App.instance.reset()
            App.showErrorMessage(this, "MSG_1105".localized) {
                sessionExpireMessageFlag = true
                EventBus.getDefault().post(LogoutEvent())
                Commander.runCommand("open " + NGFXViews.login)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: NGTabBar.UpdateTabEvent) {
        // A tab layout change can move the menu tab to the other half of the bar, so the menu is
        // re-anchored.
        relocateMenu()
    }

    /**
     * Shared by the network error handler and bootRetry. It is false while one of their messages
     * is open, so only one message shows at a time, and every closing path sets it back to true.
     */
    var networkMessageFlag: Boolean = true
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: NetworkErrorEvent) {
        // 起動完了前のみリトライを確認する
        if (!App.isBootComplete) {

            if (!networkMessageFlag) {
                return
            }
            networkMessageFlag = false
            // Index 1 continues the current boot; any other index ends the app. Once boot has
            // completed, this event does nothing.
            App.showMultiButtonMessage(this, "", "MSG_1100".localized, "Retry".localized, "Cancel".localized) { index ->
                this.networkMessageFlag = true

                if (index == 1) {
                    BootProcedure.process(this)
                } else {
                    this.bootFailed()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: CommunicationFailedEvent) {
        // Maintenance takes priority over everything else. Before boot completes nothing is shown;
        // after it, a short toast appears.
        if (App.systemConnectFlagRow?.maintenanceFlag == true) {
            // メンテナンス中の場合はなにもせずにリターン
            return
        } else if (App.isBootComplete) {
            // 起動完了済みの場合
            Toast.makeText(this, "MSG_1108".localized, Toast.LENGTH_SHORT).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: NextBootProcessEvent) {
        BootProcedure.process(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ShowErrorMessageEvent) {
        App.showErrorMessage(this, ev.message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ConfirmDocumentEvent) {
        App.instance.checkImportantNotice(this)
        App.dismissFullProgress()
    }

    fun dismissPassKeyAppealDialog() {}

    /**
     * Empty, so the back key is handled only by onKeyDown.
     */
    override fun onBackPressed() {}

    fun preprocessReviewPopup() {}

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // On a rooted device menu is never assigned, yet focus changes still arrive, so this
        // returns early.
        if (!::menu.isInitialized) return
        relocateMenu()
    }

    fun bootFailed() {
        // Stops every API call, then asks the activity to finish through TerminateEvent.
        APIInvoker.shared.stopAllAPIs()
        EventBus.getDefault().post(TerminateEvent())
    }

    /**
     * Called with the failing API's name. The cleanup above the guard always runs. Before boot
     * completes, Retry stops all APIs and restarts the whole sequence through boot, and Cancel
     * ends the app. After boot, only the listed boot APIs offer Retry, which uses reInvoke, or
     * Cancel, which ends the app; other APIs get a plain message. While a message is open, later
     * calls return at the guard.
     */
    fun bootRetry(sender: Any? = null) {
        EventBus.getDefault().post(EndRefreshingEvent())

        // ログインに失敗していた場合
        if (App.instance.isLoginFailed) {
            EventBus.getDefault().post(LoginFailedEvent("MSG_1100".localized))
        }

        App.dismissFullProgress()

        if (!networkMessageFlag) {
            return
        }
        networkMessageFlag = false

        // 起動完了後は起動系APIの失敗時のみリトライを許す
        if (App.isBootComplete) {
            // A sender that is not a String becomes null, matches none of the names, and so gets
            // the plain message.
            val name = sender as? String
            if (name == NGAPIGetSystemConnectFlag().name() || name == NGAPIGetSystemInfo().name() || name == NGAPIGetVersionInfo().name() || name == NGAPIGetDownloadURL().name() || name == NGAPIGetMemberXML().name() || name == NGAPIGetVisitorXML().name() || name == NGAPICheckSiteCatalyst().name() || name == NGAPICheckSiteCatalyst().name() || name == NGAPICheckWeekendFlag().name() ||
                name == NGAPICheckReviewFlag().name()) {
                App.showMultiButtonMessage(this, "", "MSG_1100".localized, "Retry".localized, "Cancel".localized) { index ->
                    if (index == 1) {
                        networkMessageFlag = true
                        APIInvoker.shared.reInvoke()
                    } else {
                        this.networkMessageFlag = true
                        this.bootFailed()
                    }
                }
            } else {
                App.showMessage(this, "", "MSG_1100".localized) {
                    this.networkMessageFlag = true
                }
            }
        } else {
            // 起動前の失敗の場合はリトライを許す
            App.showMultiButtonMessage(this, "", "MSG_1100".localized, "Retry".localized, "Cancel".localized) { index ->
                APIInvoker.shared.stopAllAPIs()

                this.networkMessageFlag = true

                if (index == 1) {
                    this.boot()
                } else {
                    this.bootFailed()
                }
            }
        }
    }


    fun showSplashScreen() {
        // The "splash" tag keeps a second call from adding another view. closeSplashScreen finds
        // the view by the same tag.
        if (this.rootView.findViewWithTag<View>("splash") != null) {
            return
        }
        val versionView = VersionView(this)
        versionView.tag = "splash"
        // The empty listener makes the splash clickable, so taps stop at it and do not reach the
        // views beneath.
        versionView.setOnClickListener {
        }

        this.rootView.addView(versionView)
        val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        versionView.layoutParams = params
    }

    fun closeSplashScreen() {
        val versionView = this.rootView.findViewWithTag<VersionView>("splash")
        versionView?.removeFromParent()
    }

    /**
     * The demo promotion is tried once per activity instance. isStartDemoPromotionTry is a plain
     * field, so a new activity tries again.
     */
    private fun didLogin() {
        menu.didLogin()
        App.instance.didUpdatePreferences()
        App.dismissFullProgress()

        if (isStartDemoPromotionTry == false) {
            startDemoPromotion()
            isStartDemoPromotionTry = true
        }
    }

    /**
     * Clears the cached margin data, locks ordering and empties the multi-chart cache. It then
     * shows the market tab without forcing and resets the trend line menu with the logout mark.
     */
    private fun didLogout() {
        menu.didLogout()
        App.instance.didUpdatePreferences()
        App.accountMarginInfo = null
        App.accountMarginInfoTime = 0
        App.isOrderLocked = true

        MultiChartCache.shared.clear()

        this.selectTab(NG.TAB_TAG_MARKET, false)

        trendLineMenuButtonStateResetSave(true)
    }


    /**
     * Writes a closed menu state, plus a JSON record with both buttons off, no line type and the
     * given logout flag, into two preference files. Readers must use the same file and key names.
     */
    fun trendLineMenuButtonStateResetSave(isLogout: Boolean) {
        var openStateEditor =
            App.context.getSharedPreferences("chart_trend_line_menu_open_state", AppCompatActivity.MODE_PRIVATE).edit()
        if (openStateEditor != null) {
            openStateEditor.putBoolean("trendLineMenuOpenState", false)
            openStateEditor.apply()
            openStateEditor.commit()
        }

        var trendLineMenuButtonStateBak =
            NGChartView. TrendLineMenuButtonStateData()

        trendLineMenuButtonStateBak.autoSelectStateData = NGChartView.TrendLineMenuButtonState.BUTTON_OFF
        trendLineMenuButtonStateBak.lineKeepStateData = NGChartView.TrendLineMenuButtonState.BUTTON_OFF
        trendLineMenuButtonStateBak.selectTrendLineTypeData = TrendLineElement.TrendLineType.NONE
        trendLineMenuButtonStateBak.logOutFlagData = isLogout

        val json = Gson().toJson(trendLineMenuButtonStateBak)
        var editor = App.context.getSharedPreferences("chart_trend_line_menu_button_state", AppCompatActivity.MODE_PRIVATE)?.edit()
        if (editor != null) {
            editor.putString("trendLineMenuButtonState", json)
            editor.apply()
            editor.commit()
        }
    }

    var isStartDemoPromotionTry = false

    /**
     * Places the menu flush left, or flush right at the decor width minus the menu's layout width,
     * and clears any scale. Example: a decor width of 1080 and a menu width of 720 give a left
     * margin of 360 for a right-side menu.
     */
    private fun relocateMenu() {
        val params = menu.layoutParams as FrameLayout.LayoutParams
        params.leftMargin = 0
        if (this.isLeftMenu()) {
            params.leftMargin = 0
        } else {
            params.leftMargin = window.decorView.width - params.width
        }

        App.debug(params.width.toString())

        menu.layoutParams = params
        menu.scaleX = 1f
    }

    /**
     * Runs only for demo logins without the earlier HK live login flag. An interval of 0 turns the
     * promotion off, and the local login count must reach the server's loginCount.
     */
    private fun startDemoPromotion() {
        if (App.isDemoLogin()) {
            if (App.preferences.isHKLiveLoginFlagForHKDemoPromotion) {
                return
            }

            var loginCount = App.checkDemoPromotionFlagRow?.loginCount ?: 0
            var interval = App.checkDemoPromotionFlagRow?.interval ?: 0
            // 表示間隔が0の場合は表示しない
            if (interval == 0) {
                return
            }

            var loginCountPhone = App.globalStore.int(StoreKeys.DEMO_PROMOTION_HK_LOGIN_COUNT, 0)
            var lastPopupDate = App.globalStore.long(StoreKeys.DEMO_PROMOTION_SHOW_TIME, 0L)

            // ログイン回数が達していない場合は処理を行わない
            if (loginCountPhone < loginCount) {
                return
            }

            // 最終表示日がない(0)の場合
            if (lastPopupDate == 0L) {
                // 現在時刻を表示日として保存する
                var today = NGDate.now()
                App.globalStore.set(StoreKeys.DEMO_PROMOTION_SHOW_TIME, today)
            } else {
                // 日付計算処理
                var nextDate = NGDate.dayPlusDate("$lastPopupDate", interval)
                var today = NGDate.now()

                if (today < nextDate) {
                    // 次回表示日に達していなければ表示しない
                    return
                }  else {
                    App.globalStore.set(StoreKeys.DEMO_PROMOTION_SHOW_TIME, today)
                }
            }

            // ポップアップが表示されるの場合だけ、ログインカウントをリセットして永続保存
            App.resetCountLoginForDemoPromotion()
            App.saveRootStore()

            DemoPromotionDialog().show(supportFragmentManager, "DemoPromotionDialog")
        }
    }

    override fun onSelectTab(tabBar: NGTabBar, tag: Int) {
        // A tab tap clears per-screen state before switching. It never forces, so tapping the
        // current tab only re-marks it.
        App.viewName = ""
        App.isChartTapMenuDialogOpen = false
        App.clearTransactionLineInfoDialog()
        App.clearBeforeTab()
        this.selectTab(tag, false)
    }

    override fun onTapCoverView(coverView: NGCoverView) {
        this.dismissMenu()
    }

    private fun isLeftMenu(): Boolean {
        // The menu opens from the left when the menu tab sits in the first half of the list.
        // Example: with five tabs, size / 2 is 2, so indexes 0 to 2 give left and 3 or 4 give
        // right. A list without the menu tab gives -1, which also means left.
        return (App.preferences.tabs.indexOf(NG.TAB_TAG_MENU)) <= App.preferences.tabs.size / 2
    }

    public fun showMenu() {
        if (this.menu == null) return

        val leftMenu = this.isLeftMenu()

        val size = this.window.decorView.viewSize
        this.coverView = NGCoverView(this).apply {
            // The cover spans the decor width and the root's height, falling back to the decor
            // height.
            layoutParams = FrameLayout.LayoutParams(size.width.toInt(), this@MainActivity.rootView?.height ?: size.height.toInt())
            listener = this@MainActivity
        }

        // The cover is added before the menu is brought to the front. It therefore sits between
        // the screen and the menu, and a tap on it reaches onTapCoverView, which dismisses the
        // menu.
        rootView.addView(coverView)

        this.menu.prepareShow()
        this.menu.visibility = View.VISIBLE
        this.menu.bringToFront()

        // すでにアニメーションしている場合は、終了させる
        this.menuAnimator?.end()
        // The value runs from 0 to the menu width over 150 ms. A left menu moves its margin from
        // -width to 0; a right menu moves from the decor width to the decor width minus the menu
        // width. The cover fades in as value over width. Example: with a width of 600 and a value
        // of 300, a left menu's margin is -300 and the alpha is 0.5.
        val animator = ValueAnimator.ofInt(0, this.menu.width!!)
        val decorViewWidth = this@MainActivity.window.decorView.width
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val value = animator.animatedValue as Int
                (this@MainActivity.menu.layoutParams as? FrameLayout.LayoutParams)?.apply {
                    if (leftMenu) {
                        leftMargin = value - this@MainActivity.menu.width!!
                    } else {
                        leftMargin = decorViewWidth - value
                    }
                    this@MainActivity.menu.layoutParams = this
                }
                this@MainActivity.coverView?.alpha = value.toFloat() / (this@MainActivity.menu.width!!.toFloat())
            }
        })
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@MainActivity.menuAnimator = null
            }
        })
        animator.duration = 150
        animator.start()
        this.menuAnimator = animator

        EventBus.getDefault().post(MenuOpenEvent())

        // サイトカタリストを送信する
        SiteCatalyst.shared.track("menu", "menu")
    }

    /**
     * Reverses showMenu's slide over 200 ms, or 0 ms when animated is false. The end listener
     * removes the cover, nulls coverView and hides the menu, so toggleMenu treats the menu as
     * closed only after the slide has ended.
     */
    public fun dismissMenu(animated: Boolean = true) {
        if (this.menu == null) return

        this.menuAnimator?.end()
        val leftMenu = this.isLeftMenu()

        // A left menu goes from margin 0 to -width. A right menu goes from the decor width minus
        // the menu width back to the decor width. The cover alpha falls from 1 to 0.
        var animator = ValueAnimator.ofInt(0, this.menu.width!!)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                val value = animator.animatedValue as Int
                (this@MainActivity.menu.layoutParams as? FrameLayout.LayoutParams)?.apply {
                    if (leftMenu) {
                        leftMargin = -value
                    } else {
                        leftMargin = this@MainActivity.window.decorView.width - (this@MainActivity.menu.width - value)
                    }
                    this@MainActivity.menu.layoutParams = this
                }
                this@MainActivity.coverView?.alpha = 1 - (value.toFloat() / this@MainActivity.menu.width.toFloat())
            }
        })
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@MainActivity.coverView?.let { cover ->
                    (cover.parent as? ViewGroup)?.removeView(cover)
                }
                this@MainActivity.coverView = null
                this@MainActivity.menu.visibility = View.INVISIBLE
                this@MainActivity.menuAnimator = null
            }
        })
        animator.duration = if (animated) 200 else 0
        animator.start()

        this.menuAnimator = animator


    }

    public fun toggleMenu() {
        if (this.coverView != null) {
            this.dismissMenu()
        } else {
            this.showMenu()
        }
    }

    /**
     * Maps a view name to its tab and selects it without forcing. Names not listed here are
     * ignored.
     */
    fun selectTab(name: String) {
        if (name == NGFXViews.myPage) {
            this.selectTab(NG.TAB_TAG_MYPAGE, false)
        } else if (name == NGFXViews.market) {
            this.selectTab(NG.TAB_TAG_MARKET, false)
        } else if (name == NGFXViews.chart) {
            this.selectTab(NG.TAB_TAG_CHART, false)
        } else if (name == NGFXViews.order) {
            this.selectTab(NG.TAB_TAG_ORDER, false)
        } else if (name == NGFXViews.inquiry) {
            this.selectTab(NG.TAB_TAG_INQUIRY, false)
        } else if (name == NGFXViews.account) {
            this.selectTab(NG.TAB_TAG_ACCOUNT, false)
        } else if (name == NGFXViews.trChart) {
            this.selectTab(NG.TAB_TAG_TR_CHART, false)
        }
    }

    /**
     * Unless force is set, choosing the current tab only updates the bar. Otherwise the tab's
     * fragment is looked up by its tag as a string, or created when missing. Every attached
     * fragment whose numeric tag is in tabs is detached, and the target is then added or
     * reattached. The menu tag only toggles the menu: no fragment is made, so the bar,
     * App.currentTab and TabChangedEvent stay unchanged.
     */
    fun selectTab(tag: Int, force: Boolean = false) {
        val tabs = arrayOf(
                NG.TAB_TAG_ACCOUNT, NG.TAB_TAG_CHART, NG.TAB_TAG_MARKET, NG.TAB_TAG_ORDER, NG.TAB_TAG_MYPAGE,
                NG.TAB_TAG_INQUIRY, NG.TAB_TAG_MENU, NG.TAB_TAG_TR_CHART,
        )

        val tagTitle = tag.toString()
        if (App.currentTab != null && tag == App.currentTab && !force) {
            this.tabBar?.setSelectedTab(tag)
            return
        }
        var currentFragment = supportFragmentManager?.findFragmentByTag(tagTitle) as? NGFragment

        val shouldAdd = currentFragment == null
        if (currentFragment == null) {
            when (tag) {
                NG.TAB_TAG_MYPAGE      -> currentFragment = MyPageFragment()
                NG.TAB_TAG_MARKET      -> currentFragment = MarketFragment()
                NG.TAB_TAG_CHART       -> currentFragment = MultiChartRootFragment()
                NG.TAB_TAG_ORDER       -> currentFragment = OrderFragment()
                NG.TAB_TAG_INQUIRY     -> currentFragment = InquiryFragment()
                NG.TAB_TAG_ACCOUNT     -> currentFragment = AccountFragment()
                NG.TAB_TAG_TR_CHART    -> currentFragment = TrChartFragment()
                NG.TAB_TAG_MENU        -> { this.toggleMenu() }
            }
        }

        if (currentFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragments = supportFragmentManager.fragments
            fragments.forEach { f ->
                if (!f.isDetached) {
                    // A tag that is not a number is looked up as 0.
                    if (tabs.indexOf(f.tag?.toIntOrNull() ?: 0) >= 0) {
                        transaction.detach(f)
                    }
                }
            }

            if (shouldAdd) {
                transaction.add(R.id.container, currentFragment, tagTitle)
            } else {
                transaction.attach(currentFragment)
            }
            // commitAllowingStateLoss lets the switch run even after the activity's state has been
            // saved. A switch made at that point can be lost if the activity is later restored.
            transaction.commitAllowingStateLoss()

            // These tabs lock portrait only when the orientation is unspecified or landscape. The
            // chart, order and TAB_TAG_TR_CHART tabs keep whatever orientation was requested.
            if (tag == NG.TAB_TAG_MYPAGE || tag == NG.TAB_TAG_MARKET || tag == NG.TAB_TAG_INQUIRY || tag == NG.TAB_TAG_ACCOUNT || tag == NG.TAB_TAG_MENU) {
                if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            }

            this.tabBar.setSelectedTab(tag)
            App.currentTab = tag

            EventBus.getDefault().post(TabChangedEvent(tag))
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var handled: Boolean
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                App.clearBeforeTab()

                // プログレス表示中は戻るキーを処理済みとして返す
                handled = true
                if (App.progressDialog == null) {
                    // Back first restores a multi-chart list or pager position saved in the Temp
                    // fields, clearing both pairs. After that it closes an open menu, then lets
                    // the pager handle back, then asks to quit on the market tab, and otherwise
                    // returns to the market tab.
                    if (App.currentTab == NG.TAB_TAG_CHART && App.multiChartListPositionTemp != null) {
                        App.multiChartListPosition = App.multiChartListPositionTemp
                        App.multiChartListPositionTemp = null
                        App.multiChartPagePositionTemp = null
                        App.multiChartPagePosition = null
                        Commander.runCommand("open " + NGFXViews.multiChartList, this)
                    } else if (App.currentTab == NG.TAB_TAG_CHART && App.multiChartPagePositionTemp != null) {
                        App.multiChartPagePosition = App.multiChartPagePositionTemp
                        App.multiChartPagePositionTemp = null
                        App.multiChartListPositionTemp = null
                        App.multiChartListPosition = null
                        Commander.runCommand("open " + NGFXViews.multiChartPager, this)
                    } else if (this.menu != null && this.menu.visibility == View.VISIBLE) { // メニューが表示されていれば閉じる
                        this.dismissMenu()
                    } else if (App.currentTab == NG.TAB_TAG_CHART && ViewState.chart == NGFXViews.multiChartPager) {
                        val eventBus = EventBus.getDefault()
                        eventBus.post(BackKeyEvent())
                    } else if (this.tabBar != null && this.tabBar.getSelectedTab() == NG.TAB_TAG_MARKET) {
                        App.showOkCancelMessage(this, "WarningTitle2".localized, "MSG_2200".localized) {
                            if (it) this.finish()
                        }
                    } else {
                        App.selectTab(NGFXViews.market)
                    }
                    // When no progress dialog is showing, the key is reported as not handled.
                    // onBackPressed is empty here.
                    handled = false
                }
            }
            else -> {
                handled = super.onKeyDown(keyCode, event)
            }
        }
        return handled
    }

    /**
     * Drops a full-width banner in from above over 200 ms, holds it for 5000 ms, raises it over
     * 200 ms and then removes it. A tap opens the single chart only when both the pair code and
     * the side code are present, with the side code converted to BidAsk's raw value.
     */
    private fun showBanner(param: Map<MainEventParameter, String>?) {
        var alertText: String
        var alertSymbolCode = ""
        var alertBidAsk = ""
        if (param != null) {
            alertText = param.get(MainEventParameter.MESSAGE) ?: ""
            param.get(MainEventParameter.CURRENCY_PAIR_CODE)?.let {
                alertSymbolCode = it
            }
            param.get(MainEventParameter.BID_ASK)?.let {
                alertBidAsk = it
            }
        } else {
            alertText = ""
        }
        // アラートバナーの高さ
        val height = 400.pxToDp()
        // スクリーンサイズを取得
        val size = this.window.decorView.viewSize

        val alertViewBanner = layoutInflater?.inflate(R.layout.alert_banner, null)
        alertViewBanner?.layoutParams = FrameLayout.LayoutParams(size.width.toInt(), height)
        // バナーを押したときのアクション
        alertViewBanner?.setOnClickListener {
            SiteCatalyst.shared.track("alert:chart", "alert")

            if (alertSymbolCode.isNotEmpty() && alertBidAsk.isNotEmpty()) {
                val bidAskBullet = alertBidAsk
                val bidAskCode = BidAskCode.fromCodeString(bidAskBullet)
                val bidAsk = bidAskCode?.toBidAsk()?.rawValue ?: ""
                Commander.runCommand("open " + NGFXViews.singleChart + " " + alertSymbolCode + " " + bidAsk)
            }
        }

        this.rootView.addView(alertViewBanner)
        alertViewBanner?.findViewById<TextView>(R.id.alertText)?.text = alertText

        // アニメーションを実装
        // 上から降りてくる処理
        val animator = ValueAnimator.ofInt(-height, 0)
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                alertAnimation(alertViewBanner!!, animator)
            }
        })

        // 上に戻る処理
        val animator2 = ValueAnimator.ofInt(0, -height)
        animator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                alertAnimation(alertViewBanner!!, animator)
            }
        })
        // 戻る処理完了後にroot viewからバナーを消す
        animator2.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Removed only after the raise finishes, so the banner never disappears in
                // mid-slide.
                this@MainActivity.rootView.removeView(alertViewBanner)
            }
        })
        animator2.duration = 200

        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // 一定時間表示したのち上に戻るアニメ
                alertViewBanner?.postDelayed(object : Runnable {
                    override fun run() {
                        animator2.start()
                    }
                }, 5000)
            }
        })
        animator.duration = 200
        animator.start()
    }

    /**
     * Here animator raises the banner and animator2 drops it in. A tap starts the raise at once
     * and begins the two-factor flow with the push's auth value; otherwise the banner raises after
     * 5000 ms. A missing message shows the literal text "message", and a missing auth becomes "".
     */
    private fun showTFABanner(param: Map<MainEventParameter, String>?) {
        val auth: String
        var TFAMessage: String = ""
        val alertViewBanner = layoutInflater!!.inflate(R.layout.alert_banner, null)!!
        // アラートバナーの高さ
        val height = 400.pxToDp()
        // スクリーンサイズを取得
        val size = this.window.decorView.viewSize

        if (param != null) {
            TFAMessage = param.get(MainEventParameter.TFA_MESSAGE) ?: "message"
            auth = param.get(MainEventParameter.TFA_AUTH) ?: ""
        } else {
            auth = ""
        }

        val animator = ValueAnimator.ofInt(0, -height)
        val animator2 = ValueAnimator.ofInt(-height, 0)

        alertViewBanner?.layoutParams = FrameLayout.LayoutParams(size.width.toInt(), height)
        // バナーを押すと認証を開始する
        alertViewBanner?.setOnClickListener {
            animator.start()

            startTFAAuth(auth)
        }

        this.rootView.addView(alertViewBanner)
        alertViewBanner?.findViewById<TextView>(R.id.alertText)?.text = TFAMessage

        // アニメーションを実装
        // 上から降りてくる処理
        animator2.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                alertAnimation(alertViewBanner, animator)
            }
        })

        // 上に戻る処理
        animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animator: ValueAnimator) {
                alertAnimation(alertViewBanner, animator)
            }
        })
        // 戻る処理完了後にroot viewからバナーを消す
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                this@MainActivity.rootView.removeView(alertViewBanner)
            }
        })
        animator.duration = 200

        animator2.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // 一定時間表示したのち上に戻るアニメ
                alertViewBanner?.postDelayed(object : Runnable {
                    override fun run() {
                        animator.start()
                    }
                }, 5000)
            }
        })
        animator2.duration = 200
        animator2.start()
    }

    /**
     * Opens marketSimple, then takes the encrypted auth from the argument or, when the argument is
     * null, from the intent's TFA_AUTH extra, which is then removed. The value is decrypted with
     * the stored RSA private key and parsed as PushSendData. An empty decrypted result, customer
     * number or session ID ends the method here.
     */
    private fun startTFAAuth(auth: String? = null) {

        Commander.runCommand("open " + NGFXViews.marketSimple);
        var hash_auth: String
        if (auth == null) {
            hash_auth = intent.getStringExtra("TFA_AUTH") ?: ""
            intent.removeExtra("TFA_AUTH")
        } else {
            hash_auth = auth
        }

        var rsa = RSAKeyPair()
        rsa.load()

        var privateKeyModulus: PrivateKey = rsa.privateKey!!
        // 送られてきたPush通知を復号してデータをPushSendDataの形式に変換する
        var decoded_auth = rsa.decodeByPrivateKey(hash_auth, privateKeyModulus)

        // push通知から復号に失敗した場合は何もしない
        if (decoded_auth == "") {
            return
        }

        // PushSendDataにデコードする
        var PushData =
            Gson().fromJson(decoded_auth, NotificationCommon.PushSendData::class.java)

        // customernoまたはsessionidが空の場合は何もしない
        if (PushData.customerno == "" || PushData.sessionid == "") return
        var customerno = PushData.customerno
        var sessionid = PushData.sessionid

        //sessionidを暗号化する
        var privateKeyModules: PrivateKey = rsa.privateKey!!
        // The session ID is re-encrypted with the same key and made URL-safe. Every result call in
        // this flow sends that form.
        var encrypted = rsa.encodeByPrivateKey(sessionid, privateKeyModules)


        //sessionidをURLセーフな文字列に変換
        var urlsafeSessionid = rsa.urlSafeString(encrypted)

        val biometricManager = BiometricPromptManager()

        //端末認証が登録されているか確認
        // 登録されていなければ強制SMS送信ダイアログを表示する
        if (!biometricManager.encryptPrompt()) {

            App.dismissFullProgress()

            val dialogTitle = TextView(this).apply {
                text = "OTPChangeDialogTitle".localized
                textSize = 18f
                setTextColor(Color.BLACK)
                typeface = Typeface.DEFAULT_BOLD
                setPadding(40, 20, 40, 20)
                maxLines = 2
            }
            // 強制SMS送信ダイアログを出す
            AlertDialog.Builder(this)
                .setCustomTitle(dialogTitle)
                .setMessage("OTPChangeDialogMessage".localized)
                .setPositiveButton("OK".localized) { dialog, which ->
                    val api = APITFAResultNotification(customerno, App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.ForcedSMS), urlsafeSessionid, TradeChannelCode.SMART_PHONE, TradeChannelDetailCode.ANDROID)
                    api.invoke { _, r, e ->
                        App.dismissFullProgress()
                        if (e != null) {
                            App.showErrorMessage(App.context, "${r?.errorCode}\n$e")
                        } else{
                            BiometricPromptManager().deleteKey()
                        }
                    }
                }
                .setNegativeButton("ContactUs".localized) { _, _ ->
                    val language = App.preferences.language
                    // zh-CN and zh-TW each get their own page; every other language gets the
                    // English page.
                    val url = when (language) {
                        "zh-CN" -> {
                            "https://www.fx-broker.example/zh-hans/about-us/contact-us"
                        }
                        "zh-TW" -> {
                            "https://www.fx-broker.example/about-us/contact-us"
                        }
                        else -> {
                            "https://www.fx-broker.example/en/about-us/contact-us"
                        }
                    }
                    App.openURL(Uri.parse(url))
                }
                .setCancelable(false)
                .show()
            return
        }

        // The progress stays up until tfaBioPush's result call or the failure dialog dismisses it.
        App.showFullProgress()

        tfaBioPush(customerno, urlsafeSessionid)
    }

    /**
     * Reassigning the params is what makes the new topMargin take effect in the next layout pass.
     */
    private fun alertAnimation(banner: View, valueAnimator: ValueAnimator) {
        val currentValue = valueAnimator.animatedValue as Int
        val params = banner.layoutParams as? FrameLayout.LayoutParams
        params?.apply {
            topMargin = currentValue
        }
        banner.layoutParams = params
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        App.debug("onActivityResult $requestCode $resultCode ${data != null}")
        super.onActivityResult(requestCode, resultCode, data)

        // A relay screen that returns RELAY_POP_TO_TOP makes the stored back-to-top command run
        // twice. The command is then cleared so it serves only this one result.
        if (resultCode == RELAY_POP_TO_TOP) {
            App.backToTopCommand?.let {
                Commander.runCommand(it)
                Commander.runCommand(it)
            }
            App.backToTopCommand = null
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: DialogResultEvent) {
        App.debug("onEvent(DialogResultEvent) ${ev.tag}")
        // AlertPromotionDialog saves that the promotion was tapped and resumes booting, but only
        // for request code 3. VersionConfirmDialog marks the version as confirmed and resumes
        // booting. PasswordChangePrompt opens the password settings on the positive button. Other
        // tags are only logged.
        when (ev.tag) {
            "AlertPromotionDialog" -> {
                if (ev.requestCode == 3) {
                    App.globalStore.set(StoreKeys.PROMOTION_POPUP_TAPPED, true)
                    App.saveRootStore()
                    BootProcedure.process(this)
                }
            }

            "VersionConfirmDialog" -> {
                BootProcedure.versionConfirmed = true
                BootProcedure.process(this)
            }

            // パスワード変更のダイアログで変更が選ばれた場合は変更画面に遷移する
            "PasswordChangePrompt" -> {
                if (ev.resultCode == DialogInterface.BUTTON_POSITIVE) {
                    SSO.execute("PasswordSetting")
                }
            }
        }
    }

    /**
     * Index 1 closes the task. Index 2 opens the contact page for the chosen language, waits 500
     * ms and then closes the task. Any other index does nothing.
     */
    private fun deviceRootedDialog() {
        // ルート化端末の警告を表示し、閉じる場合はアプリを終了させる
        App.showMultiButtonMessage("RootDeviceDialogTitle".localized, "RootDeviceDialogMessage".localized, "OK".localized, "ContactUs".localized) {
            when (it) {
                1 -> {
                    this.finishAndRemoveTask();
                }
                2 -> {
                    val language = App.preferences.language
                    val url = when (language) {
                        "zh-CN" -> {
                            "https://www.fx-broker.example/zh-hans/about-us/contact-us"
                        }
                        "zh-TW" -> {
                            "https://www.fx-broker.example/about-us/contact-us"
                        }
                        else -> {
                            "https://www.fx-broker.example/en/about-us/contact-us"
                        }
                    }
                    App.openURL(Uri.parse(url), null, false)
                    Thread.sleep(500)
                    this.finishAndRemoveTask()
                }
            }
        }
    }

    // ルート化の兆候がひとつでもあればtrue
    private fun isDeviceRooted(): Boolean {
        // The checks run in this order and stop at the first hit, so su is executed only when none
        // of the files exist.
        return isSystemFileExists() || canExecuteSu() || isSystemWritable() || hasSuperuserApp()
    }

    private fun isSystemFileExists(): Boolean {
        val paths = arrayOf("/system/bin/su", "/system/xbin/su", "/system/app/Superuser.apk")
        for (path in paths) {
            if (File(path).exists()) return true
        }
        return false
    }

    /**
     * Runs su -c id and counts the device as rooted only when the output shows uid 0 as root. A
     * missing su binary throws IOException, which counts as not rooted. A started process is
     * destroyed in finally.
     */
    private fun canExecuteSu(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            val output = BufferedReader(InputStreamReader(process.inputStream)).readText()
            process.waitFor()
            output.contains("uid=0(root)")
        } catch (e: IOException) {
            false
        } catch (e: InterruptedException) {
            false
        } finally {
            process?.destroy()
        }
    }

    /**
     * Reads the mount table line by line and returns true at the first line that contains both
     * "/system" and "rw". useLines closes the reader.
     */
    private fun isSystemWritable(): Boolean {
        var process: Process? = null
        return try {
            process = Runtime.getRuntime().exec("mount")
            val reader = process.inputStream.bufferedReader()
            val writable = reader.useLines { it.any { line -> line.contains("/system") && line.contains("rw") } }
            process.waitFor()
            writable
        } catch (e: IOException) {
            false
        } catch (e: InterruptedException) {
            false
        } finally {
            process?.destroy()
        }
    }

    /**
     * A package counts as installed when getApplicationInfo returns instead of throwing
     * NameNotFoundException.
     */
    private fun hasSuperuserApp(): Boolean {
        val rootPackages = arrayOf("com.noshufou.android.su", "com.thirdparty.superuser", "com.topjohnwu.magisk")
        for (packageName in rootPackages) {
            try {
                App.context.packageManager.getApplicationInfo(packageName, 0)
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                // Ignore
            }
        }
        return false
    }
}
