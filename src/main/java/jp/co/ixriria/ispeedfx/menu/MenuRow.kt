/*
 * Shows one row of the side menu, whose content depends on its index and the login state: a web
 * banner, one of two account summary panels, or up to four menu buttons with section titles above
 * them. onInitRow chooses the row's role, collects the button and title views into maps, and calls
 * setupButtons. Assigning buttonDataList also calls setupButtons. Taps on ordinary buttons reach
 * menuRowListener through their slot tag. "*" placeholder buttons are filled from App.activeMenu
 * and open their own URL. The account panels store their labels in shared App fields.
 */
package jp.co.ixriria.ispeedfx.menu

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.requestSSOURLForExistingFX
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.MarginStatusCode
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class MenuRow: NGListRow, View.OnClickListener {

    /**
     * Callback for taps on ordinary buttons; the argument is the 1-based slot number (1..4) stored
     * in the button's tag, not a list index.
     */
    interface MenuRowListener {
        fun onTapButton(index: Int)
    }
    var menuRowListener: MenuRowListener? = null
    /**
     * title is a localization key, or "*" to take the next entry of the active menu's first
     * category; sectionTitle is a localization key shown above the button; command and the
     * siteCatalyst fields are not read by this class.
     */
    data class ButtonData (val command: String, val title: String, val sectionTitle: String? = null, val imageID: Int? = null,
                           val enabled: Boolean = true, val siteCatalystPageName: String, val siteCatalystChannel: String)
    /**
     * Before onInitRow the buttons map is still empty, so the setter changes nothing until the
     * views are wired.
     */
    var buttonDataList: List<ButtonData>? = null
        set(value) {
            field = value
            setupButtons()
        }

    /**
     * Unit and format strings are read from Env once per row instance, at construction.
     */
    private val baseUnitString = Env.string("BaseUnitString")
    private val baseLevelUnitString = Env.string("BaseLevelUnitString")
    private val orderLevelFormatter = Env.string("OrderLevelFormatter")
    
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The banner conditions come first, so a banner row wins over the account panels. For example,
     * a logged-in member with a member banner and banner_or_campaign_row == 0 gets a banner at row
     * 0, not account info.
     */
    override fun onInitRow() {
        super.onInitRow()

        if (App.isMemberLogin() && App.isMemberMenuBannerExists && index == App.banner_or_campaign_row) {
            setMenuBannerWebView(Addresses.URLs.getValue("MemberMenuBanner"))
        }
        else if (App.isDemoLogin() && App.isDemoMenuBannerExists && index == App.banner_or_campaign_row) {
            setMenuBannerWebView(Addresses.URLs.getValue("DemoMenuBanner"))
        }
        else if (!App.isLogin() && App.isVisitorMenuBannerExists && index == App.banner_or_campaign_row) {
            setMenuBannerWebView(Addresses.URLs.getValue("VisitorMenuBanner"))
        }
        else if (index == 0) {
            setMenuAccountInfo1()
        }
        else if (index == 1) {
            setMenuAccountInfo2()
        }
        else if(App.isRecommendBannerExists && index == 2) {
            setMenuBannerWebView(Addresses.URLs.getValue("RecommendBanner"))
        }
        else mapOf(
                1 to findViewById<MenuButton>(R.id.button1),
                2 to findViewById<MenuButton>(R.id.button2),
                3 to findViewById<MenuButton>(R.id.button3),
                4 to findViewById<MenuButton>(R.id.button4)
        ).apply {
            forEach { (i, j) ->
                j.setOnClickListener(this@MenuRow)
                // The slot number stored here is what onClick reads back and passes to the
                // listener.
                j.tag = i
            }
            buttons = this
        }

        // Title views are collected for every row except the two account rows, including banner
        // rows.
        if(index != 0 && index != 1) {
            mutableMapOf<Int, TextView>().apply {
                put(1, findViewById(R.id.title1))
                // Slots 2 and 4 get a title only on the listed rows; elsewhere titles[i] is null
                // and the section-title steps in setupButtons are skipped for that slot.
                if (index == App.bo_open_account) {
                    put(2, findViewById(R.id.title2))      //口座開設
                }
                put(3, findViewById(R.id.title3))
                if (index == App.my_number_row || index == App.account_row) {
                    put(4, findViewById(R.id.title4))
                }
                titles = this
            }
        }

        // The row itself is not selectable; input comes only through its buttons and tappable
        // areas.
        canSelectRow = false
        borderColor = Color.TRANSPARENT

        // Called again here because buttonDataList may have been assigned before the button views
        // were found.
        setupButtons()
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        // Only title views that made it into the map are recoloured.
        titles.forEach { (i, view) -> view.setTextColor(Skin.sectionHeaderText) }
    }

    var titles = mapOf<Int, TextView>()
    var buttons = mapOf<Int, MenuButton>()

    /**
     * Views whose tag is not an Int are ignored; "*" buttons have their own listener, so their
     * taps never arrive here.
     */
    override fun onClick(v: View?) {
        val i = v?.tag as? Int
        i?.let {
            menuRowListener?.onTapButton(i)
        }
    }

    /**
     * Slot i shows list element i - 1, and slots past the end of the list are hidden. For example,
     * a 2-element list leaves slots 3 and 4 invisible, and a null list hides all four slots.
     */
    private fun setupButtons() {
        val buttonDataList = buttonDataList
        // Index into the active menu's first category, advanced for every "*" button
        var contentNumber = 0
        for (i in 1 .. 4) {
            buttons[i]?.apply {
                if (buttonDataList == null || buttonDataList.size <= i - 1) {
                    visibility = View.INVISIBLE
                } else {
                    val r = buttonDataList[i - 1]

                    visibility = View.VISIBLE

                    // Placeholders take menu contents in order. With "*" in slots 1 and 3 and a
                    // normal button in slot 2, slot 1 gets content 0 and slot 3 gets content 1.
                    if (r.title == "*") {
                        val menuList = App.activeMenu
                        val category = menuList?.categories?.firstOrNull()

                        val contetns = category?.contents?.getOrNull(contentNumber)

                        // A slot with no category or no content at this position is hidden, but
                        // the counter below still advances.
                        if (category == null || contetns == null) {
                            visibility = View.INVISIBLE
                        } else {
                                set(contetns.name, null, true)
                                sso = contetns.ssoFlag
                                url = contetns.url
                                if (contetns.sitecatalystPageName.isNotEmpty()) {
                                    siteCatalystPageName = contetns.sitecatalystPageName
                                }
                            // The category name is shown only above the first placeholder's slot,
                            // and only if that slot has a title view.
                            if (contentNumber == 0) {
                                titles[i]?.let {
                                    it.text = category.name
                                    it.visibility = View.VISIBLE
                                }
                            }
                            // This replaces the row's onClick listener for this button, so
                            // menuRowListener is not told about placeholder taps.
                            setOnClickListener { button ->
                                if (button is MenuButton) {
                                    try {
                                        siteCatalystPageName.let {
                                            if (it?.isNotEmpty() == true)
                                                SiteCatalyst.shared.track(it, "menubutton")
                                        }

                                        // For SSO contents, a fixed suffix with four %@
                                        // placeholders is appended before the URL is passed to
                                        // requestSSOURLForExistingFX; a null url does nothing.
                                        if (sso == true) {
                                            url?.let {
                                                val opening_url = it + "&logindigest=%@&rbauthSession=%@&deviceUUID=%@&passkeyLogin=%@"
                                                requestSSOURLForExistingFX(this@MenuRow.context, opening_url)
                                            }
                                        } else {
                                            App.openURL(Uri.parse(url!!), null, false)
                                        }
                                    } catch (ex: Exception) {
                                        App.showSystemError(this@MenuRow.context)
                                    }
                                }
                            }
                        }
                        contentNumber++
                    } else {
                        // The alert button shows the current rate-alert badge count before its
                        // title and image are set.
                        if (r.title == "MenuAlert") {
                            badge = App.rateAlertBadgeNumber
                        }
                        else if (r.title == "MenuMyNumberRegistration") {
                        }

                        set(getLocalized(r.title), r.imageID, r.enabled)

                        // Ordinary buttons show their localized section title, or hide the slot's
                        // title view when there is none.
                        if (r.sectionTitle != null) {
                            titles[i]?.let {
                                it.text = getLocalized(r.sectionTitle)
                                it.visibility = View.VISIBLE
                            }
                        } else {
                            titles[i]?.let {
                                it.visibility = View.INVISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads a banner page with a transparent background. Every link navigation is intercepted and
     * turned into a Commander command, and returning true stops the WebView from navigating on its
     * own.
     */
    private fun setMenuBannerWebView(accessUrl: String) {
        val menuBannerView = findViewById(R.id.menu_banner_webview) as WebView?
        menuBannerView?.setBackgroundColor(Color.parseColor("#00000000"))
        menuBannerView?.webViewClient = WebViewClient()
        menuBannerView?.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A URL containing "show_orderchart" opens the recommend-banner view; any other
                // link, even a null one, goes to the menu-banner view with the URL as argument.
                if (url != null && Regex("show_orderchart").containsMatchIn(url)) {
                    Commander.runCommand("open ${NGFXViews.recommendBanner} show_orderchart")
                } else {
                    Commander.runCommand("open ${NGFXViews.menuBanner} $url")
                }
                return true
            }
        }
        menuBannerView?.loadUrl(accessUrl)
    }

    /**
     * The first account panel: a tap dismisses the menu, then opens the P/L info view when logged
     * in, or the login dialog otherwise.
     */
    private fun setMenuAccountInfo1() {
        val accountInfo1 = findViewById<LinearLayout>(R.id.row_account_info_1_area)
        accountInfo1.setOnClickListener {
            App.dismissMenu()
            if (App.isLogin()) {
                Commander.runCommand("open ${NGFXViews.plInfo}")
            } else {
                App.showLoginDialog()
            }
        }

        //累積損益合計表示
        App.rowValuationPLTotalLabel = findViewById(R.id.row_valuation_pl_total)
        App.rowValuationPLTotalLabel?.let {
            // A missing margin info or value shows the illegal-value string followed by the base
            // unit, so the label never reads just the unit.
            it.text = (App.accountMarginInfo?.noClosedPL?.getComma() ?: getIllegalValueString()) + baseUnitString
        }

        //当日実現合計
        App.rowPlTotalTheDayLabel = findViewById(R.id.row_pl_total_the_day)
        App.rowPlTotalTheDayLabel?.let {
            it.text = (App.accountMarginInfo?.plBookTotalTheDay?.getComma() ?: getIllegalValueString()) + baseUnitString
        }

        //スワップ合計
        App.rowSwapPLTotalTheDayLabel = findViewById(R.id.row_swap_pl_total_the_day)
        App.rowSwapPLTotalTheDayLabel?.let {
            it.text = (App.accountMarginInfo?.swapTotalTheDay?.getComma() ?: getIllegalValueString()) + baseUnitString
        }
    }

    /**
     * The second account panel, with the same tap handling, opens the account view when logged in,
     * and stores its labels in App fields in the same way.
     */
    private fun setMenuAccountInfo2() {
        val accountInfo2 = findViewById<LinearLayout>(R.id.row_account_info_2_area)
        accountInfo2.setOnClickListener {
            App.dismissMenu()
            if (App.isLogin()) {
                Commander.runCommand("open ${NGFXViews.account}")
            } else {
                App.showLoginDialog()
            }
        }

        //口座純資産
        App.rowNetAssetsLabel = findViewById(R.id.row_net_assets)
        App.rowNetAssetsLabel?.let {
            it.text = (App.accountMarginInfo?.netAssets?.getComma() ?: getIllegalValueString()) + baseUnitString
        }

        //新規建可能額
        App.rowOrderPowerLabel = findViewById(R.id.row_order_power)
        App.rowOrderPowerLabel?.let {
            it.text = (App.accountMarginInfo?.orderPower?.getComma() ?: getIllegalValueString()) + baseUnitString
        }

        //維持率
        App.rowOrderLevelLabel = findViewById(R.id.row_order_level)
        // A null or NaN orderLevel shows the illegal-value string with the level unit. Otherwise
        // the value is formatted with orderLevelFormatter under Locale.JAPAN, so the decimal
        // separator is always '.'.
        if (App.accountMarginInfo?.orderLevel?.isNaN() ?: true) {
            App.rowOrderLevelLabel?.text = getIllegalValueString() + baseLevelUnitString
        } else {
            App.rowOrderLevelLabel?.text = String.format(Locale.JAPAN, orderLevelFormatter , App.accountMarginInfo?.orderLevel)
        }

        //証拠金維持率カラー枠表示制御
        App.rowOrderLevelColor = findViewById(R.id.row_order_level_color)
        App.rowOrderLevelColorText = findViewById(R.id.row_order_level_color_text)
        // The box is made visible first, so a GONE from an earlier init is undone when a known
        // status arrives.
        App.rowOrderLevelColor?.visibility = View.VISIBLE
        // Each known status sets its own background colour and localized status text; a null or
        // unlisted status hides the box.
        when (App.accountMarginInfo?.marginStatus) {
            MarginStatusCode.NORMAL -> { //適正
                App.rowOrderLevelColor?.setBackgroundColor(Color.parseColor("#46C01F"))
                App.rowOrderLevelColorText?.text = getLocalized("MarginStatusAppropriate")
            }
            MarginStatusCode.PRE_ALERT -> { //警告
                App.rowOrderLevelColor?.setBackgroundColor(Color.parseColor("#F7BE37"))
                App.rowOrderLevelColorText?.text = getLocalized("MarginStatusPreAlert")
            }
            MarginStatusCode.ALERT -> { //危険
                App.rowOrderLevelColor?.setBackgroundColor(Color.parseColor("#FC1827"))
                App.rowOrderLevelColorText?.text = getLocalized("MarginStatusAlert")
            }
            MarginStatusCode.INSUFFICIENT -> { //不足
                App.rowOrderLevelColor?.setBackgroundColor(Color.parseColor("#9485BE"))
                App.rowOrderLevelColorText?.text = getLocalized("MarginStatusAdvance")
            }
            else -> {
                App.rowOrderLevelColor?.visibility = View.GONE
            }
        }
    }
}
