/*
 * Hosts one screen chosen by a string target. createIntent packs the target, an optional argument
 * bundle and an optional tag into an intent, and onCreate reads them back and adds the matching
 * fragment once. The fragment ends the screen through the NGFragment.finish or backToTop
 * extensions. finish sends the starter the fragment's result bundle together with the target and
 * tag, so one caller can tell several relays apart. A backToTop result code is forwarded by each
 * RelayActivity that receives it, so a chain of relays started for result unwinds together. The
 * activity stays registered on the default EventBus from onCreate to onDestroy, so logout and
 * launch events close it.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ConfirmDocumentEvent
import jp.co.ixriria.ispeedfx.DisableInternetAccessEvent
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.LogoutEvent
import jp.co.ixriria.ispeedfx.account.AccountFragment
import jp.co.ixriria.ispeedfx.account.AccountFragmentV2
import jp.co.ixriria.ispeedfx.alert.AlertEditFragment
import jp.co.ixriria.ispeedfx.alert.AlertFragment
import jp.co.ixriria.ispeedfx.alert.EconomicCalendarAlertFragment
import jp.co.ixriria.ispeedfx.alert.ExecutionNotifySettingFragment
import jp.co.ixriria.ispeedfx.alert.MemberNotifyInfoPushSettingFragment
import jp.co.ixriria.ispeedfx.alert.NewsNotifySettingFragment
import jp.co.ixriria.ispeedfx.alert.NotifySettingFragment
import jp.co.ixriria.ispeedfx.alert.ProfitAndLossAlertFragment
import jp.co.ixriria.ispeedfx.alert.ProfitAndLossAlertUnitSettingFragment
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.inquiry.AllSettlementFragment
import jp.co.ixriria.ispeedfx.inquiry.ContractDetailFragment
import jp.co.ixriria.ispeedfx.inquiry.InquiryFilterFragment
import jp.co.ixriria.ispeedfx.inquiry.OrderDetailFragment
import jp.co.ixriria.ispeedfx.inquiry.PositionDetailFragment
import jp.co.ixriria.ispeedfx.inquiry.SelectAllSettlementFragment
import jp.co.ixriria.ispeedfx.inquiry.model.SelectSettlementFragment
import jp.co.ixriria.ispeedfx.market.EconomicCalendarConfigFragment
import jp.co.ixriria.ispeedfx.market.NewsBodyFragment
import jp.co.ixriria.ispeedfx.market.NewsSourceFragment
import jp.co.ixriria.ispeedfx.market.PriceDistributionFragment
import jp.co.ixriria.ispeedfx.market.PriceListConfigFragment
import jp.co.ixriria.ispeedfx.menu.CloseAccountFragment
import jp.co.ixriria.ispeedfx.menu.PolicyFragment
import jp.co.ixriria.ispeedfx.menu.ThomsonReutersFragment
import jp.co.ixriria.ispeedfx.menu.WithdrawTransferFragment
import jp.co.ixriria.ispeedfx.multichart.ChartListConfigFragment
import jp.co.ixriria.ispeedfx.mypage.MyPageNewItemFragment
import jp.co.ixriria.ispeedfx.mypage.panel.MyPageIndexSelectorFragment
import jp.co.ixriria.ispeedfx.notice.NoticeBodyFragment
import jp.co.ixriria.ispeedfx.notice.NoticeFragment
import jp.co.ixriria.ispeedfx.order.OrderConfirmFragment
import jp.co.ixriria.ispeedfx.order.OtherOrderFragment
import jp.co.ixriria.ispeedfx.preferences.AppLockSelectorFragment
import jp.co.ixriria.ispeedfx.preferences.ColorSettingFragment
import jp.co.ixriria.ispeedfx.preferences.CurrencyPairDisplayFragment
import jp.co.ixriria.ispeedfx.preferences.CustomizeTabFragment
import jp.co.ixriria.ispeedfx.preferences.DefaultOrderParameterFragment
import jp.co.ixriria.ispeedfx.preferences.IntervalFragment
import jp.co.ixriria.ispeedfx.preferences.LicenseFragment
import jp.co.ixriria.ispeedfx.preferences.LoginSettingFragment
import jp.co.ixriria.ispeedfx.preferences.QuickInputNumberFragment
import jp.co.ixriria.ispeedfx.preferences.SoundFragment
import jp.co.ixriria.ispeedfx.preferences.TFAFragment
import jp.co.ixriria.ispeedfx.preferences.VersionInfoFragment
import jp.co.ixriria.ispeedfx.webview.WebViewFragment

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RelayActivity : AppCompatActivity() {

    /**
     * Both are set on every creation, recreation included, from the NAME and TAG extras.
     */
    var target: String? = null
    /**
     * Read only by NGFragment.finish, which echoes both values into the result intent and replaces
     * null with an empty string, so the caller always finds the NAME and TAG extras.
     */
    var tag: String? = null

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before super, so every resource and localized string this
        // activity looks up goes through the context that Logic.wrapContext returns.
        super.attachBaseContext(Logic.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(jp.co.welvevik.ispeed_fx.R.layout.activity_relay)

        // Taken from NAME, while createFragment picks the screen from TARGET. createIntent writes
        // the same target string to both, so they agree for intents it builds.
        target = intent?.getStringExtra(ArgumentKeys.NAME)
        tag = intent?.getStringExtra(ArgumentKeys.TAG)

        // The fragment is only added on first creation. On recreation the fragment manager
        // restores the fragment it already holds, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = createFragment()

            if (fragment != null) {
                // TRANSIT_NONE adds the screen without a fragment animation. When no target
                // matched, nothing is added and only the activity_relay layout is shown.
                supportFragmentManager.beginTransaction().apply {
                    setTransition(FragmentTransaction.TRANSIT_NONE)
                    add(androidx.biometric.R.id.content, fragment)
                    commit()
                }
            }
        }

        // The check avoids a second register call, which EventBus rejects with an exception for a
        // subscriber that is already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // システムバーの領域分だけ余白を設定する
        val rootView = findViewById<View>(androidx.biometric.R.id.content)
        // Pads the root by the system bar insets and returns the insets unchanged, so child views
        // still receive them. For example, a 24px status bar and a 48px navigation bar give top
        // padding 24 and bottom padding 48.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here rather than in onStop keeps the activity receiving logout and launch
        // events while it sits stopped under another screen, so every relay still in the back
        // stack closes itself.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Maps the TARGET extra to a new fragment instance by checking the RelayTarget constants from
     * top to bottom and taking the first match.
     */
    private fun createFragment() : Fragment? {
        val target = intent.getStringExtra(ArgumentKeys.TARGET)
        // Each branch uses Kotlin's null-safe ==, so an absent TARGET extra or an unknown string
        // falls through to else and yields null instead of throwing.
        val fragment = when {
            /* リスト選択 */
            target == RelayTarget.LIST_SELECTOR -> {
                ListSelectorFragment()
            }
            /* 二段階認証 */
            target == RelayTarget.TFA_SETTING -> {
                TFAFragment()
            }
            /* 価格リスト設定 */
            target == RelayTarget.PRICE_LIST_CONFIG -> {
                PriceListConfigFragment()
            }
            /* お知らせリスト */
            target == RelayTarget.NOTICE -> {
                NoticeFragment()
            }
            /* お知らせ本文 */
            target == RelayTarget.NOTICE_BODY -> {
                NoticeBodyFragment()
            }
            /* NEWSソース選択 */
            target == RelayTarget.NEWS_SOURCE -> {
                NewsSourceFragment()
            }
            /* マルチチャートリスト */
            target == RelayTarget.CHART_LIST_CONFIG -> {
                ChartListConfigFragment()
            }
            /* 注文初期値設定 */
            target == RelayTarget.DEFAULT_ORDER_PARAMETER -> {
                DefaultOrderParameterFragment()
            }
            /* 通貨ペア表示設定 */
            target == RelayTarget.CURRENCY_PAIR_DISPLAY -> {
                CurrencyPairDisplayFragment()
            }
            /* 金額ボタン設定 */
            target == RelayTarget.QUICK_INPUT_NUMBER -> {
                QuickInputNumberFragment()
            }
            /* アプリロック設定 */
            target == RelayTarget.APP_LOCK_SELECTOR -> {
                AppLockSelectorFragment()
            }
            /* 効果音 */
            target == RelayTarget.SOUND -> {
                SoundFragment()
            }
            /* ライセンス */
            target == RelayTarget.LICENSE -> {
                LicenseFragment()
            }
            /* メインタブ設定 */
            target == RelayTarget.CUSTOMIZE_TAB -> {
                CustomizeTabFragment()
            }
            /* 更新間隔 */
            target == RelayTarget.INTERVAL -> {
                IntervalFragment()
            }
            /* 照会条件フィルター */
            target == RelayTarget.INQUIRY_FILTER -> {
                InquiryFilterFragment()
            }
            /* 新着情報 詳細 */
            target == RelayTarget.MYPAGE_NEW_ITEM -> {
                MyPageNewItemFragment()
            }
            /* アラート リスト */
            target == RelayTarget.ALERT -> {
                AlertFragment()
            }
            /* アラート 編集 */
            target == RelayTarget.ALERT_EDIT -> {
                AlertEditFragment()
            }
            /* プッシュ通知 詳細設定 */
            target == RelayTarget.NOTIFY_SETTING -> {
                NotifySettingFragment()
            }
            /* プッシュ通知 約定通知設定 */
            target == RelayTarget.EXECUTION_NOTIFY_SETTING -> {
                ExecutionNotifySettingFragment()
            }
            /* NEWSニュース本文 */
            target == RelayTarget.NEWS_BODY -> {
                NewsBodyFragment()
            }
            /* チャート銘柄設定 */
            target == RelayTarget.CHART_ITEM_CONFIG -> {
                ChartItemConfigFragment()
            }
            /* 注文確認 */
            target == RelayTarget.ORDER_CONFIRM -> {
                OrderConfirmFragment()
            }
            /* 色設定 */
            target == RelayTarget.COLOR_SETTING -> {
                ColorSettingFragment()
            }
            /* ロイター */
            target == RelayTarget.THOMSON_REUTERS -> {
                ThomsonReutersFragment()
            }
            /* 全建返済画面 */
            target == RelayTarget.ALL_SETTLEMENT -> {
                AllSettlementFragment()
            }
            /* 全建返済 銘柄選択画面 */
            target == RelayTarget.SELECT_ALL_SETTLEMENT -> {
                SelectAllSettlementFragment()
            }
            /* 全建返済 項目選択画面 */
            target == RelayTarget.SELECT_SETTLEMENT -> {
                SelectSettlementFragment()
            }
            /* マイページ 指標選択 */
            target == RelayTarget.INDEX_SELETOR -> {
                MyPageIndexSelectorFragment()
            }
            target == RelayTarget.ORDER -> {
                OtherOrderFragment()
            }
            target == RelayTarget.ACCOUNT -> {
                AccountFragment()
            }
            target == RelayTarget.ACCOUNT_V2 -> {
                AccountFragmentV2()
            }
            /* 振替画面 */
            target == RelayTarget.WITHDRAW_TRANSFER -> {
                WithdrawTransferFragment()
            }
            /* 注文一覧詳細 */
            target == RelayTarget.ORDER_DETAIL -> {
                OrderDetailFragment()
            }
            /* 建玉一覧詳細 */
            target == RelayTarget.POSITION_DETAIL -> {
                PositionDetailFragment()
            }
            /* 約定一覧詳細 */
            target == RelayTarget.CONTRACT_DETAIL -> {
                ContractDetailFragment()
            }
            /* ログイン設定 */
            target == RelayTarget.LOGIN_SETTING -> {
                LoginSettingFragment()
            }
            /* バージョン情報 */
            target == RelayTarget.VERSION_INFO -> {
                VersionInfoFragment()
            }
            /* WebView */
            target == RelayTarget.WEB_VIEW -> {
                WebViewFragment()
            }
            /* 経済指標カレンダー 配信指標設定 */
            target == RelayTarget.ECONOMIC_CALENDAR_CONFIG -> {
                EconomicCalendarConfigFragment()
            }
            /* 経済指標カレンダー 指標発表通知設定 */
            target == RelayTarget.ECONOMIC_CALENDAR_NOTIFY_SETTING -> {
                EconomicCalendarAlertFragment()
            }
            /* 損益アラート通知設定 */
            target == RelayTarget.PROFIT_AND_LOSS_NOTIFY_SETTING -> {
                ProfitAndLossAlertFragment()
            }
            /* 損益アラート 未実現損益の取得タイミング */
            target == RelayTarget.PL_ALERT_UNIT_SETTING -> {
                ProfitAndLossAlertUnitSettingFragment()
            }
            /* 総合案内 通知設定 */
            target == RelayTarget.MEMBER_NOTIFY_INFO_PUSH_SETTING -> {
                MemberNotifyInfoPushSettingFragment()
            }
            /* ニュース 通知設定 */
            target == RelayTarget.NEWS_NOTIFY_PUSH_SETTING -> {
                NewsNotifySettingFragment()
            }
            /* 価格配信状況 */
            target == RelayTarget.PRICE_DISTRIBUTION -> {
                PriceDistributionFragment()
            }
            /* 各種方針 */
            target == RelayTarget.POLICY -> {
                PolicyFragment()
            }
            /* 口座クローズ/削除 */
            target == RelayTarget.closeAccount -> {
                CloseAccountFragment()
            }
            else -> null
        }
        // Called on every creation, whether or not a target matched.
        App.dismissMenu()

        // A missing ARGS extra leaves the fragment with no arguments rather than an empty bundle.
        // Arguments are set before onCreate adds the fragment, so they are saved and restored with
        // it on recreation.
        val fragmentArgs = intent.getBundleExtra(ArgumentKeys.ARGS)
        if (fragmentArgs != null && fragment != null) {
            fragment.arguments = fragmentArgs
        }

        return fragment
    }

    companion object {
        /**
         * Builds the intent onCreate expects: NAME and TARGET both hold target, while ARGS and TAG
         * are put only when non-null, so the matching getters return null otherwise.
         */
        fun createIntent(context: android.content.Context, target: String, args: android.os.Bundle? = null, tag: String? = null): android.content.Intent {
            return android.content.Intent(context, RelayActivity::class.java).apply {
                this.putExtra(ArgumentKeys.NAME, target)
                if (args != null) {
                    this.putExtra(ArgumentKeys.ARGS, args)
                }
                if (tag != null) {
                    this.putExtra(ArgumentKeys.TAG, tag)
                }
                this.putExtra(ArgumentKeys.TARGET, target)
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * ThreadMode.MAIN delivers these events on the main thread, so finish and the dialog calls
     * below run on the UI thread; a logout closes this relay outright.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: LogoutEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DisableInternetAccessEvent) {
        // Shows the message with an empty title. The full-screen progress is dismissed in the
        // callback passed to showMessage rather than immediately.
        App.showMessage(this, "", getLocalized("MSG_1100")) { App.dismissFullProgress() }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: LaunchEvent) {
        finish()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ConfirmDocumentEvent) {
        App.instance.checkImportantNotice(this)
        App.dismissFullProgress()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When a child started for result finishes with RELAY_POP_TO_TOP, this relay passes the
        // same code to its own starter and finishes. For example, with Top → Relay A → Relay B,
        // B's backToTop finishes B; A receives 11, sets 11 and finishes; and Top gets 11. Other
        // codes go to super unchanged.
        if (resultCode == RELAY_POP_TO_TOP) {
            setResult(RELAY_POP_TO_TOP)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

}

/**
 * Any other result code reaches the starter unchanged. A fragment calling finish(11) would be
 * treated exactly like backToTop by the relay that receives it.
 */
val RELAY_POP_TO_TOP = 11
private const val TAG = "RelayActivity"

/**
 * Ends the hosting relay with code, which defaults to 0, Activity.RESULT_CANCELED. When the
 * fragment's context is not a RelayActivity, nothing happens at all.
 */
fun NGFragment.finish(code: Int = 0, result: Bundle? = null) {
    (context as? RelayActivity)?.let { activity ->
        // The result intent is only built when there is a result to deliver
        if (result != null) {
            Intent().apply {
                putExtra(ArgumentKeys.RESULT, result)
                putExtra(ArgumentKeys.NAME, activity.target ?: "")
                putExtra(ArgumentKeys.TAG, activity.tag ?: "")
            }
        } else {
            null
        }.also {
            // setResult runs before finish so the code and intent reach the starter. With no
            // result bundle the intent is null and only the code is delivered.
            activity.setResult(code, it)
            activity.finish()
        }
    }
}

/**
 * Stores command in App.backToTopCommand, then finishes with RELAY_POP_TO_TOP so relays started
 * for result close in turn through onActivityResult. Outside a RelayActivity the command is not
 * stored either.
 */
fun NGFragment.backToTop(command: String? = null) {
    (context as? RelayActivity)?.let { activity ->
        App.backToTopCommand = command
        activity.setResult(RELAY_POP_TO_TOP)
        activity.finish()
    }
}

// the forms that take the fragment as the first argument
@JvmName("finishOf")
fun finish(fragment: NGFragment, code: Int = 0, result: Bundle? = null) = fragment.finish(code, result)
/**
 * Without the JvmName, these functions would compile to the same static JVM signatures as the
 * extensions, finish(NGFragment, int, Bundle) and backToTop(NGFragment, String), and the file
 * would not compile.
 */
@JvmName("backToTopOf")
fun backToTop(fragment: NGFragment, command: String? = null) = fragment.backToTop(command)
