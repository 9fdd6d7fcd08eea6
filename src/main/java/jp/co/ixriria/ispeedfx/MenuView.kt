/*
 * Builds the side menu. Once attached to a window, it looks up its child views and wires each
 * button to a Commander command, an external URL or an App action. It then calls refreshData to
 * fit labels, badges and enabled states to the current login status. Margin figures arrive as
 * AccountInfoEvent through EventBus, which is registered on attach and unregistered on detach, and
 * they fill the header rows. refreshData also starts GetMenuBannerFileTask, which probes three
 * banner URLs off the main thread, records the results in App flags and then shows at most one
 * banner. The account header opens or collapses with a 200 ms animation driven by a switch whose
 * state is kept in preferences.
 */
package jp.co.ixriria.ispeedfx

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.AsyncTask
import android.util.AttributeSet
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

import javax.net.ssl.SSLHandshakeException

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.activity
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.setPosition
import jp.co.ixriria.ispeedfx.foundation.extension.setSize
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MarginStatusCode
import jp.co.ixriria.ispeedfx.menu.MenuButton
import jp.co.ixriria.ispeedfx.menu.MenuNotifyButton
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MenuXML
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Every view field below stays null until setView runs in onAttachedToWindow, and a field is also
 * null if the layout lacks its id, so all later uses go through ?. calls.
 */
class MenuView : LinearLayout {

    // Menu items
    var account_switch : SwitchCompat? = null
    /**
     * Its badge is set to the unread information count after login and to 0 otherwise; its click
     * opens the notice screen through RelayActivity.
     */
    var notice_button: MenuNotifyButton? = null
    var mini_app_button: Button? = null
    var preferences_button: Button? = null

    /**
     * These two header areas are clickable: when logged in they open the P/L info and account
     * views, and otherwise they open the login view.
     */
    var account_info_1_area: LinearLayout? = null
    var account_info_2_area: LinearLayout? = null

    /**
     * The MenuButton fields from here down get a fixed click action in onAttachedToWindow, while
     * refreshData decides which of them are enabled.
     */
    var button_swap: MenuButton? = null
    var button_news: MenuButton? = null
    var button_economic_calendar: MenuButton? = null
    var button_alert: MenuButton? = null

    var button_order_new: MenuButton? = null
    var button_order_settlement: MenuButton? = null
    var button_order_correct: MenuButton? = null
    var button_order_all_settlement: MenuButton? = null

    var button_show_position: MenuButton? = null
    var button_show_order: MenuButton? = null
    var button_show_execution: MenuButton? = null
    var button_pl_info: MenuButton? = null
    var button_account: MenuButton? = null

    var button_edda_fast_deposit: MenuButton? = null
    var button_deposit: MenuButton? = null
    var button_withdrawal: MenuButton? = null
    var button_info_change: MenuButton? = null
    var button_report: MenuButton? = null
    var button_pcweb: MenuButton? = null
    var button_mobileweb: MenuButton? = null

    var button_howtouse: MenuButton? = null
    var button_company: MenuButton? = null
    var button_important: MenuButton? = null
    var button_privacypolicy: MenuButton? = null

    var button_close_account: MenuButton? = null
    var button_account_opening: MenuButton? = null

    var maintenance_button: Button? = null
    var logout_button: Button? = null

    // Details text
    var account_name: TextView? = null
    var account_type: TextView? = null
    var loginid_title: TextView? = null
    var loginid_text: TextView? = null
    var area_close_account: LinearLayout? = null

    // Dynamic Menu
    var dynamic_title: TextView? = null
    var button_dynamic1: MenuButton? = null
    var button_dynamic2: MenuButton? = null
    var dynamic_section: LinearLayout? = null

    // Account Info
    private var accountSwitchIsChecked: Boolean = false
    /**
     * header, header3, header1 and header2 are the views that toggleAccountInfo resizes, moves and
     * fades.
     */
    var header: FrameLayout? = null
    var header1: LinearLayout? = null
    var header2: TableLayout? = null
    var header3: LinearLayout? = null
    var order_power: TextView? = null
    var net_assets: TextView? = null
    var order_level: TextView? = null
    var valuation_pl_total: TextView? = null
    var pl_total_the_day: TextView? = null
    var swap_pl_total_the_day: TextView? = null
    /**
     * This coloured row reports the margin status; onEvent shows and colours it, and
     * resetAccountMarginInfo hides it.
     */
    var row_order_level_color: LinearLayout? = null
    var row_order_level_color_text: TextView? = null

    // MARK: HK MenuBanner
    var memberBannerURL: String = ""
    /**
     * Together with memberBannerURL, these fields are filled from App.URLs on the background
     * thread of GetMenuBannerFileTask and are later read by setupMenuBanner on the main thread. A
     * missing key leaves an empty string.
     */
    var demoBannerURL: String = ""
    var visitorBannerURL: String = ""

    /**
     * These are the three standard View constructors; none of them touches the child views,
     * because those are looked up only after attachment.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Binds each field to its child view by id. It must run before any listener or text is set,
     * because every field is null until then.
     */
    private fun setView() {
        account_switch                  = findViewById(R.id.account_switch)
        notice_button                   = findViewById(R.id.notice_button)
        mini_app_button                 = findViewById(R.id.mini_app_button)
        preferences_button              = findViewById(R.id.preferences_button)
        account_info_1_area             = findViewById(R.id.account_info_1_area)
        account_info_2_area             = findViewById(R.id.account_info_2_area)
        button_swap                     = findViewById(R.id.button_swap)
        button_news                     = findViewById(R.id.button_news)
        button_economic_calendar        = findViewById(R.id.button_economic_calendar)
        button_alert                    = findViewById(R.id.button_alert)
        button_order_new                = findViewById(R.id.button_order_new)
        button_order_settlement         = findViewById(R.id.button_order_settlement)
        button_order_correct            = findViewById(R.id.button_order_correct)
        button_order_all_settlement     = findViewById(R.id.button_order_all_settlement)
        button_show_position            = findViewById(R.id.button_show_position)
        button_show_order               = findViewById(R.id.button_show_order)
        button_show_execution           = findViewById(R.id.button_show_execution)
        button_pl_info                  = findViewById(R.id.button_pl_info)
        button_account                  = findViewById(R.id.button_account)

        button_edda_fast_deposit        = findViewById(R.id.button_edda_fast_deposit)
        button_deposit                  = findViewById(R.id.button_deposit)
        button_withdrawal               = findViewById(R.id.button_withdrawal)
        button_info_change              = findViewById(R.id.button_info_change)
        button_report                   = findViewById(R.id.button_report)
        button_pcweb                    = findViewById(R.id.button_pcweb)
        button_mobileweb                = findViewById(R.id.button_mobileweb)

        button_howtouse                 = findViewById(R.id.button_howtouse)
        button_company                  = findViewById(R.id.button_company)
        button_important                = findViewById(R.id.button_important)
        button_privacypolicy            = findViewById(R.id.button_privacypolicy)
        button_close_account            = findViewById(R.id.button_close_account)
        button_account_opening          = findViewById(R.id.button_account_opening)

        maintenance_button              = findViewById(R.id.maintenance_button)
        logout_button                   = findViewById(R.id.logout_button)

        account_name                    = findViewById(R.id.account_name)
        account_type                    = findViewById(R.id.account_type)
        loginid_title                   = findViewById(R.id.loginid_title)
        loginid_text                    = findViewById(R.id.loginid_text)
        area_close_account              = findViewById(R.id.area_close_account)

        dynamic_title                   = findViewById(R.id.dynamic_title)
        button_dynamic1                 = findViewById(R.id.button_dynamic1)
        button_dynamic2                 = findViewById(R.id.button_dynamic2)
        dynamic_section                 = findViewById(R.id.dynamic_section)

        header                          = findViewById(R.id.header)
        header1                         = findViewById(R.id.header1)
        header2                         = findViewById(R.id.header2)
        header3                         = findViewById(R.id.header3)
        order_power                     = findViewById(R.id.order_power)
        net_assets                      = findViewById(R.id.net_assets)
        order_level                     = findViewById(R.id.order_level)
        valuation_pl_total              = findViewById(R.id.valuation_pl_total)
        pl_total_the_day                = findViewById(R.id.pl_total_the_day)
        swap_pl_total_the_day           = findViewById(R.id.swap_pl_total_the_day)
        row_order_level_color           = findViewById(R.id.row_order_level_color)
        row_order_level_color_text      = findViewById(R.id.row_order_level_color_text)
    }

    /**
     * The order of steps matters: views are bound first, then listeners are attached, then
     * refreshData fills the content, and last the view subscribes to AccountInfoEvent so that
     * margin updates find populated fields.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        setView()

        // Account info
        accountSwitchIsChecked = App.preferences.menuAccountInfoOpened
        // The saved state is applied before the listener is attached, so restoring it neither runs
        // the animation nor saves the preference again.
        account_switch?.isChecked = accountSwitchIsChecked
        account_switch?.setOnCheckedChangeListener { _buttonView, isChecked ->
            // Check changed
            if (account_switch?.isChecked == accountSwitchIsChecked) {
                return@setOnCheckedChangeListener
            }

            accountSwitchIsChecked = account_switch?.isChecked ?: false
            toggleAccountInfo(accountSwitchIsChecked)

            //Save preference
            App.preferences.menuAccountInfoOpened = accountSwitchIsChecked
            App.preferences.save()
        }

        // Notice
        notice_button?.setOnClickListener {
            val intent = RelayActivity.createIntent(context, RelayTarget.NOTICE)
            this.activity()?.startActivity(intent)
        }

        // Mini App
        mini_app_button?.setOnClickListener {
            // The menu is dismissed before the mini app boots.
            App.dismissMenu()
            App.instance.bootMiniApp()
        }

        //Preferences
        preferences_button?.setOnClickListener {
            // The activity is started for result with request code 0; the menu is dismissed only
            // after the start is requested.
            val intent = Intent(context, PreferencesActivity::class.java)
            this.activity()?.startActivityForResult(intent, 0)
            App.dismissMenu()
        }

        // P/L INFO
        account_info_1_area?.setOnClickListener {
            App.dismissMenu()

            // The login check happens at tap time, so a tap that comes after a logout leads to the
            // login view instead of P/L info.
            if (App.isLogin()) {
                Commander.runCommand("open ${NGFXViews.plInfo}")
            } else {
                Commander.runCommand("open ${NGFXViews.login}")
            }
        }

        // Account Info
        account_info_2_area?.setOnClickListener {
            App.dismissMenu()

            if (App.isLogin()) {
                Commander.runCommand("open ${NGFXViews.account}")
            } else {
                Commander.runCommand("open ${NGFXViews.login}")
            }
        }

        // Swap Points
        button_swap?.setOnClickListener {
            Commander.runCommand("open marketSwapMargin", context)
        }

        // News
        button_news?.setOnClickListener {
            Commander.runCommand("open marketNews", context)
        }

        // Economic calendar
        button_economic_calendar?.setOnClickListener {
            SiteCatalyst.shared.track("menu:economic_calendar", "menu")
            // The URL comes from App.URLs by key and is cast to String. If the key is missing,
            // this cast throws.
            App.openURL(Uri.parse(App.URLs["ECONOMIC_CALENDAR"] as String))
        }

        // Alert
        button_alert?.setOnClickListener {
            Commander.runCommand("open alertList", context)
        }

        // Order new
        button_order_new?.setOnClickListener {
            Commander.runCommand("open newOrder", context)
        }

        // Order settlement
        button_order_settlement?.setOnClickListener {
            Commander.runCommand("open settlementOrder", context)
        }

        // Order correct
        button_order_correct?.setOnClickListener {
            Commander.runCommand("open correctCancelOrder", context)
        }

        // Order all settlement
        button_order_all_settlement?.setOnClickListener {
            // This button does not go through Commander; App.checkSettlementList handles the full
            // settlement flow.
            App.checkSettlementList()
        }

        // Position inquiry
        button_show_position?.setOnClickListener {
            Commander.runCommand("open positionInquiry", context)
        }

        // Order inquiry
        button_show_order?.setOnClickListener {
            Commander.runCommand("open orderInquiry", context)
        }

        // Execution inquiry
        button_show_execution?.setOnClickListener {
            Commander.runCommand("open contractInquiry", context)
        }

        // P/L info
        button_pl_info?.setOnClickListener {
            Commander.runCommand("open plInfo", context)
        }

        // Account
        button_account?.setOnClickListener {
            Commander.runCommand("open account", context)
        }

        // HK edda fast deposit
        button_edda_fast_deposit?.setOnClickListener {
            Commander.runCommand("open edda_fast_deposit_hk", context)
        }

        // Deposit
        button_deposit?.setOnClickListener {
            Commander.runCommand("open deposit_hk", context)
        }

        // Withdrawal
        button_withdrawal?.setOnClickListener {
            Commander.runCommand("open withdrawal_hk", context)
        }

        // Information edit
        button_info_change?.setOnClickListener {
            Commander.runCommand("open info_change_hk", context)
        }

        button_report?.setOnClickListener {
            Commander.runCommand("open report_hk", context)
        }

        button_pcweb?.setOnClickListener {
            SiteCatalyst.shared.track("menubutton:web:pc-web", "menubutton")
            // The analytics event is tracked before the external page opens, and the same pattern
            // is used for the smartphone site below.
            App.openURL(Uri.parse(App.URLs["PCSITE"] as String))
        }

        button_mobileweb?.setOnClickListener {
            SiteCatalyst.shared.track("menubutton:web:smartphone", "menubutton")
            App.openURL(Uri.parse(App.URLs["SMARTPHONEURL"] as String))
        }

        button_howtouse?.setOnClickListener {
            App.openURL(Uri.parse(App.URLs["HOWTOUSE"] as String))
        }
        button_company?.setOnClickListener {
            App.openURL(Uri.parse(App.URLs["COMPANYOUTLINE"] as String))
        }

        button_important?.setOnClickListener {
            App.openURL(Uri.parse(App.URLs["RISK"] as String))
        }

        button_privacypolicy?.setOnClickListener {
            Commander.runCommand("open PrivacyPolicy", context)
        }

        button_close_account?.setOnClickListener {
            App.openURL(Uri.parse(App.URLs["ACCOUNT_CLOSURE"] as String))
        }

        button_account_opening?.setOnClickListener {
            App.openURL(Uri.parse(App.URLs["NEWACCOUNT_ANDROID"] as String))

        }

        // The analytics event is tracked first, then system information is shown, and then the
        // menu closes.
        maintenance_button?.setOnClickListener {
            SiteCatalyst.shared.track("menubutton:systeminfo", "menubutton")

            App.showSystemInformation(context)
            App.dismissMenu()
        }

        logout_button?.setOnClickListener {
            // When logged in, a tap asks for confirmation with MSG_1302 and logs out only on OK;
            // App.instance.logout then shows MSG_1305 through its completion callback. When not
            // logged in, the same button closes the menu and opens the login dialog, which matches
            // the label that refreshData sets.
            if (App.isLogin()) {
                App.showOkCancelMessage(context, getLocalized("Confirm"), getLocalized("MSG_1302"), {isOk ->
                    if (isOk) {
                        App.instance.logout {
                            App.showMessage(context, "", getLocalized("MSG_1305"))
                        }
                    }
                })
            } else {
                App.dismissMenu()
                App.showLoginDialog()
            }
        }
        // Content is filled before the EventBus subscription, so an event that arrives next finds
        // the labels already set.
        refreshData()

        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering here keeps EventBus from calling onEvent on a detached view; the next
        // attach registers it again.
        EventBus.getDefault().unregister(this)
    }



    /**
     * Runs on attach and again through didLogin, didLogout and prepareShow. It rebuilds the
     * dynamic menu, starts a banner probe and re-applies the header layout from the saved switch
     * state. Then it sets names, badges, visibility and enabled flags for the current LoginStatus.
     */
    fun refreshData() {
        setupDynamicMenu()
        checkMenuBannerExists()

        // The target layout comes from accountSwitchIsChecked, not from this argument, so the
        // header always matches the switch.
        toggleAccountInfo(false)

        if (App.isLogin()) {
            notice_button?.badge = App.unreadCountRow?.informationUnreadCount ?: 0
            button_alert?.badge = App.rateAlertBadgeNumber
            // When logged in but no account is loaded yet, the method returns here. The name, type
            // and enabled-state updates below are then skipped, and the buttons keep their
            // previous states.
            val loginAccount = App.loginAccount ?: return

            // A demo login shows the login ID as the name and hides the login ID row and the
            // account closure entries. Every other logged-in status shows the customer name and
            // exposes them.
            when (App.loginStatus) {
                LoginStatus.DEMO -> {
                    account_name?.text = App.loginID
                    account_type?.text = context.getString(R.string.account_type_demo)
                    loginid_title?.visibility = View.GONE
                    loginid_text?.visibility = View.GONE
                    area_close_account?.visibility = View.GONE
                    button_close_account?.visibility = View.GONE
                }
                else -> {
                    account_name?.text = loginAccount.customerName
                    account_type?.text = context.getString(R.string.account_type_live)
                    loginid_text?.text = App.loginID
                    loginid_title?.visibility = View.VISIBLE
                    loginid_text?.visibility = View.VISIBLE
                    area_close_account?.visibility = View.VISIBLE
                    button_close_account?.visibility = View.VISIBLE
                }
            }

            logout_button?.text = context.getString(R.string.logout)

        } else {
            notice_button?.badge = 0
            button_alert?.badge = 0
            resetAccountMarginInfo()

            account_name?.text = illegalValueString
            account_type?.text = illegalValueString
            loginid_text?.text = illegalValueString
            loginid_title?.visibility = View.VISIBLE
            loginid_text?.visibility = View.VISIBLE
            logout_button?.text = context.getString(R.string.login)
            area_close_account?.visibility = View.GONE
            button_close_account?.visibility = View.GONE
            resetAccountMarginInfo()
        }

        // There are three levels of access. The plain order and inquiry buttons need any login.
        // Alert and the deposit and withdrawal group need LIVE. PC web is disabled only for DEMO,
        // so it stays enabled when logged out.
        notice_button?.isEnabled = App.isLogin()
        button_alert?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_order_new?.isEnabled = App.isLogin()
        button_order_settlement?.isEnabled = App.isLogin()
        button_order_correct?.isEnabled = App.isLogin()
        button_order_all_settlement?.isEnabled = App.isLogin()
        button_show_position?.isEnabled = App.isLogin()
        button_show_order?.isEnabled = App.isLogin()
        button_show_execution?.isEnabled = App.isLogin()
        button_pl_info?.isEnabled = App.isLogin()
        button_account?.isEnabled = App.isLogin()
        button_edda_fast_deposit?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_deposit?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_withdrawal?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_info_change?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_report?.isEnabled = App.loginStatus == LoginStatus.LIVE
        button_pcweb?.isEnabled = App.loginStatus != LoginStatus.DEMO
        // The maintenance button is enabled only while App reports that system information exists.
        maintenance_button?.isEnabled = App.isExistsSystemInformation
    }

    private fun setupDynamicMenu() {
        // Only the first category of the active menu is used. With no menu or no category, the
        // method returns and the dynamic views keep whatever they showed before.
        val category = App.activeMenu?.categories?.firstOrNull() ?: return

        dynamic_title?.text = category.name
        // Only the first two contents are shown. For example, a category with one content makes
        // button 1 visible and button 2 GONE, and the section stays visible; with zero contents
        // both are GONE and the section is hidden.
        setupDynamicButton(button_dynamic1, category.contents.getOrNull(0))
        setupDynamicButton(button_dynamic2, category.contents.getOrNull(1))

        // Hide the whole section when neither button has content
        if (button_dynamic1?.visibility == View.GONE &&
                button_dynamic2?.visibility == View.GONE) {
            dynamic_section?.visibility = View.GONE
        } else {
            dynamic_section?.visibility = View.VISIBLE
        }
    }

    /**
     * Configures one dynamic MenuButton from a menu entry: a null entry hides the button, and
     * otherwise the title, SSO flag, URL and analytics name are copied onto the button before a
     * click handler is attached.
     */
    private fun setupDynamicButton(button: MenuButton?, menuContent: MenuXML.MenuContent?) {
        button ?: return
        if (menuContent == null) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        button.setTitle(menuContent.name)
        button.sso = menuContent.ssoFlag
        button.url = menuContent.url
        // An empty page name leaves any name set earlier on the button in place.
        if(menuContent.sitecatalystPageName.isNotEmpty()) {
            button.siteCatalystPageName = menuContent.sitecatalystPageName
        }

        button.setOnClickListener {
            try {
                // The handler reads its data back from the clicked MenuButton, not from
                // menuContent, so it acts on whatever url and sso values the button holds at tap
                // time.
                val mb = it as? MenuButton ?: return@setOnClickListener

                mb.siteCatalystPageName?.let {spn ->
                    if(spn.isNotEmpty()) {
                        SiteCatalyst.shared.track(spn, "menubutton")
                    }
                }
                // A button without a URL tracks the analytics event and then does nothing further.
                val url = mb.url ?: return@setOnClickListener

                if (mb.sso) {
                    // For SSO entries the literal suffix is appended to the URL, and after the
                    // user confirms MSG_1603 the result is handed to requestSSOURLForNewFX.
                    // Non-SSO entries open the URL directly.
                    val ssoUrl = "$url&logindigest=%@"
                    App.showOkCancelMessage(context, getLocalized("Confirm"), getLocalized("MSG_1603"), {isOk ->
                        if(isOk) {
                            requestSSOURLForNewFX(context, ssoUrl)
                        }
                    })

                } else {
                    App.openURL(Uri.parse(url), null)
                }
            } catch (e: Exception) {
                // Any exception thrown while handling the click, such as a failed URL parse, is
                // turned into the generic system error dialog.
                App.showSystemError(context)
            }
        }
    }

    /**
     * Runs on the main thread after GetMenuBannerFileTask finishes. It first makes the banner
     * views visible and then either loads one banner or hides all three views again.
     */
    private fun setupMenuBanner() {
        val title: TextView = findViewById(R.id.menu_banner_title_hk)
        val titleArea: LinearLayout = findViewById(R.id.menu_banner_layout_hk)
        val webView : WebView? = findViewById(R.id.menu_banner_webview_hk)
        // A fully transparent background lets the menu background show through the banner page.
        webView?.setBackgroundColor(Color.parseColor("#00000000"))

        title.visibility = View.VISIBLE
        titleArea.visibility = View.VISIBLE
        webView?.visibility = View.VISIBLE

        // The checks go in order: member, then demo, then visitor. Only the first case whose login
        // state matches and whose probe flag is true loads a banner.
        if (App.isMemberLogin() && App.isMemberMenuBannerExists) {
            setMenuBannerWebView(webView!!, memberBannerURL)
        } else if (App.isDemoLogin() && App.isDemoMenuBannerExists) {
            setMenuBannerWebView(webView!!, demoBannerURL)
        } else if (!App.isLogin() && App.isVisitorMenuBannerExists) {
            setMenuBannerWebView(webView!!, visitorBannerURL)
        } else {
            title.visibility = View.GONE
            titleArea.visibility = View.GONE
            webView!!.visibility = View.GONE
        }
    }

    /**
     * Points the WebView at one banner URL with a client that routes every link tap out of the
     * WebView.
     */
    private fun setMenuBannerWebView(webView: WebView, accessUrl: String) {
        webView.webViewClient = WebViewClient()
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from navigating itself. The tapped URL is instead
            // passed as an argument to the menuBanner view through Commander.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Commander.runCommand("open ${NGFXViews.menuBanner} $url")
                return true
            }

            // Every branch cancels the request, so a page with any SSL error does not load in the
            // banner.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                if (error?.primaryError == SslError.SSL_UNTRUSTED) {
                    when (accessUrl) {
                        memberBannerURL -> handler?.cancel()
                        demoBannerURL -> handler?.cancel()
                        visitorBannerURL -> handler?.cancel()
                        else -> handler?.cancel()
                    }
                } else {
                    handler?.cancel()
                }
            }
        }
        // Loading starts only after the client is installed, so the first load already uses these
        // overrides.
        webView.loadUrl(accessUrl)
    }

    /**
     * Animates the account header toward the open or closed layout given by
     * accountSwitchIsChecked. Start values come from the current view geometry, with dp fallbacks
     * of 110 height and 300 width when a view is missing.
     */
    private fun toggleAccountInfo(animated: Boolean) {
        val isOpened = accountSwitchIsChecked

        val fromY = header3?.y?.toInt() ?: 0
        val fromHeight1 = header?.height ?: dpToPx(110)
        val fromWidth3 = header3?.width ?: dpToPx(300)

        val toY: Int
        val toHeight1: Int
        val toWidth3: Int
        val toAlpha: Float
        val fromAlpha: Float
        // When open, the targets are the 110 dp and 70 dp figures and a width of 300 dp, and the
        // detail rows fade in from alpha 0 to 1. When closed, the targets are 40 dp and 0 with a
        // width of 240 dp, and the rows fade out.
        if (isOpened) {
            toY = dpToPx(110)
            toHeight1 = dpToPx(70)
            toWidth3 = dpToPx(300)
            fromAlpha = 0.0f
            toAlpha = 1.0f

        } else {
            toY = dpToPx(40)
            toHeight1 = 0
            toWidth3 = dpToPx(240)

            fromAlpha = 1.0f
            toAlpha = 0.0f
        }

        // The animator runs a fraction a from 0 to 1. On each frame, NGMath.currentAnimatedCoord
        // receives a start value, an end value and a, and its result is applied to size, position
        // and alpha.
        val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
        animator.addUpdateListener {
            val a = it.animatedValue as Float


            header?.setSize(height = NGMath.currentAnimatedCoord(fromHeight1, toY, a))
            header3?.setPosition(y = NGMath.currentAnimatedCoord(fromY, toHeight1, a))
            header3?.setSize(width = NGMath.currentAnimatedCoord(fromWidth3, toWidth3, a))

            val alpha = NGMath.currentAnimatedCoord(fromAlpha, toAlpha, a)

            header1?.alpha = alpha
            header2?.alpha = alpha
        }
        // The animation lasts 200 ms. A call made while an earlier animation is still running
        // starts a second animator from the current geometry.
        animator.duration = 200
        animator.start()
    }


    /**
     * Login, logout and showing the menu all re-run refreshData, so they share one update path.
     */
    fun didLogin() {
        refreshData()
    }

    fun didLogout() {
        refreshData()
    }

    fun prepareShow() {
        refreshData()
    }

    /**
     * EventBus delivers this event on the main thread, so the view can be updated directly; the
     * event itself carries nothing used here, and the data is read from App.accountMarginInfo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: AccountInfoEvent) {
        val marginInfo = App.accountMarginInfo
        // When no margin info is available, all figures show the placeholder and the status row is
        // hidden.
        if (marginInfo == null) {
            resetAccountMarginInfo()
            return
        }
        order_power?.text =
                getComma(marginInfo.orderPower) + " " + Def.BOOK_CCY_NAME
        net_assets?.text =
                getComma(marginInfo.netAssets) + " " + Def.BOOK_CCY_NAME
        // A NaN order level, for example one from a zero denominator, shows the placeholder
        // instead of the string "NaN".
        if (marginInfo.orderLevel.isNaN()) {
            order_level?.text = illegalValueString + " %"
        } else {
            // Always two decimals with a Japanese locale, so 123.456 becomes "123.46 %"; the
            // doubled percent sign prints one literal percent sign.
            order_level?.text =
                    String.format(Locale.JAPAN, "%.2f %%", marginInfo.orderLevel)
        }
        valuation_pl_total?.text =
                getComma(marginInfo.noClosedPL) + " " + Def.BOOK_CCY_NAME
        pl_total_the_day?.text =
                getComma(marginInfo.plBookTotalTheDay) + " " + Def.BOOK_CCY_NAME
        swap_pl_total_the_day?.text =
                getComma(marginInfo.swapTotalTheDay) + " " + Def.BOOK_CCY_NAME

        // The row becomes visible on every event. A status not listed in the branches below keeps
        // the previous colour and text.
        row_order_level_color?.visibility = View.VISIBLE
        when (marginInfo.marginStatus) {
            MarginStatusCode.NORMAL -> {
                row_order_level_color?.setBackgroundColor(Color.parseColor("#46C01F"))
                row_order_level_color_text?.text = getLocalized("MarginStatusAppropriate")
            }
            MarginStatusCode.PRE_ALERT -> {
                row_order_level_color?.setBackgroundColor(Color.parseColor("#F7BE37"))
                row_order_level_color_text?.text = getLocalized("MarginStatusPreAlert")
            }
            MarginStatusCode.ALERT -> {
                row_order_level_color?.setBackgroundColor(Color.parseColor("#FC1827"))
                row_order_level_color_text?.text = getLocalized("MarginStatusAlert")
            }
            MarginStatusCode.INSUFFICIENT -> {
                row_order_level_color?.setBackgroundColor(Color.parseColor("#9485BE"))
                row_order_level_color_text?.text = getLocalized("MarginStatusAdvance")
            }
        }
    }

    /**
     * Sets every margin figure to the placeholder with its unit suffix and hides the status row;
     * refreshData and onEvent use it when there is no data.
     */
    private fun resetAccountMarginInfo() {
        order_level?.text = illegalValueString + " %"
        order_power?.text = illegalValueString + " " + Def.BOOK_CCY_NAME
        net_assets?.text = illegalValueString + " " + Def.BOOK_CCY_NAME
        valuation_pl_total?.text =
                illegalValueString + " " + Def.BOOK_CCY_NAME
        pl_total_the_day?.text =
                illegalValueString + " " + Def.BOOK_CCY_NAME
        swap_pl_total_the_day?.text =
                illegalValueString + " " + Def.BOOK_CCY_NAME
        row_order_level_color?.visibility = View.GONE
    }

    /**
     * Starts a new background probe on every call. If App.URLs is still empty, no task starts, and
     * the banner views keep their current state.
     */
    fun checkMenuBannerExists() {
        if (App.URLs.isEmpty()) {
            return
        }
        GetMenuBannerFileTask().execute()
    }


    /**
     * Being an inner class, it writes the banner URL fields of this MenuView. The probing happens
     * on a background thread, and onPostExecute then calls setupMenuBanner on the main thread.
     */
    inner class GetMenuBannerFileTask : AsyncTask<Void, Void, Void>() {
        override fun onPreExecute() {
        }

        /**
         * Each banner is checked in turn with a blocking request, so with the 3-second connect and
         * read timeouts one pass can take several seconds.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            // get URLs
            memberBannerURL = App.URLs["BANNERURL_MEMBER"] as String? ?: ""
            demoBannerURL = App.URLs["BANNERURL_DEMO"] as String? ?: ""
            visitorBannerURL = App.URLs["BANNERURL_VISITOR"] as String? ?: ""

            // A missing or malformed URL string, including an empty one, becomes null here and
            // leads to the matching exists flag being set to false.
            val u1 = try { URL(memberBannerURL) } catch (e: MalformedURLException) { null }
            // openConnection does not touch the network; the request is made inside
            // checkHTMLFileExists.
            val c1 = u1?.openConnection() as HttpURLConnection?

            val u2 = try { URL(demoBannerURL) } catch (e: MalformedURLException) { null }
            val c2 = u2?.openConnection() as HttpURLConnection?

            val u3 = try { URL(visitorBannerURL) } catch (e: MalformedURLException) { null }
            val c3 = u3?.openConnection() as HttpURLConnection?

            App.isMemberMenuBannerExists = c1 != null && checkHTMLFileExists(c1)
            App.isDemoMenuBannerExists = c2 != null && checkHTMLFileExists(c2)
            App.isVisitorMenuBannerExists = c3 != null && checkHTMLFileExists(c3)

            // AsyncTask<Void, Void, Void> needs a return value, and null is the only one possible
            // here.
            return null
        }

        /**
         * Banner setup must wait until this point, because it reads the flags written in
         * doInBackground.
         */
        override fun onPostExecute(result: Void?) {
            setupMenuBanner()
        }
    }

    /**
     * Sends a GET request and reads only the first line of the body. A normal response counts as
     * present. An empty body makes readLine return null, and assigning that to the non-null String
     * throws, which ends in false.
     */
    private fun checkHTMLFileExists(conn: HttpURLConnection): Boolean {
        return try {
            // Caching and user interaction are turned off, so each probe goes to the server
            // instead of returning a cached answer.
            conn.useCaches = false
            conn.defaultUseCaches = false
            conn.allowUserInteraction = false
            conn.doInput = true
            conn.requestMethod = "GET"
            // Each phase has its own 3000 ms timeout, and a timeout exception falls into the
            // general catch, which returns false.
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            conn.connect()

            // HttpURLConnection throws FileNotFoundException from inputStream for a 404 or 410
            // status, which the first catch maps to false.
            val br = BufferedReader(InputStreamReader(conn.inputStream))

            val sb = StringBuilder()
            val line: String = br.readLine()
            val length = line.length
            for (i in 0 until length) {
                sb.append(line[i])
            }
            br.close()

            val response = sb.toString()
            if (response != "") {
                response.length
            }
            true
        } catch (exception: FileNotFoundException) {
            // A missing file counts as no banner.
            false
        } catch (ex: SSLHandshakeException) {
            true
        } catch (exception: Exception) {
            false
        } finally {
            // The connection is closed on every path, including the early returns from the catch
            // blocks.
            conn.disconnect()
        }

    }
}
