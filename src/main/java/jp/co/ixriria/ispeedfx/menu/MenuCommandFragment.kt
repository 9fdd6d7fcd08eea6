/*
 * Builds and shows the app's menu as a list whose rows come from the "Menus" environment entry.
 * String entries become section headers, and lists of maps become rows of buttons. initialize()
 * turns that entry into the menus array and drops the recommend-banner and menu-banner rows when
 * the App flags say no banner exists. It runs at construction, and again with a forced reload on
 * login, on logout and on a ReloadMenuEvent. The layout, height and setup callbacks all index into
 * menus, plus one extra trailing row after it, and each button map is filtered by its control code
 * and the login state before it becomes MenuRow button data.
 */
package jp.co.ixriria.ispeedfx.menu

import android.os.Bundle
import android.os.Handler
import android.view.View
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MenuCommandFragment: NGListFragment() {

    /**
     * Values of a button map's "control" entry. rowDataToMenuButtonData maps each one to a
     * visible/enabled pair, and any other value leaves the button visible and enabled.
     */
    private val CONTROL_INVISIBLE = 2
    private val CONTROL_VISIBLE_ONLY_MEMBER_LOGIN = 5
    private val CONTROL_BANK_ACCOUNT_LOGIN = 6
    private val CONTROL_INVISIBLE_ONLY_DEMO_LOGIN = 7
    private val CONTROL_MEMBER_LOGIN = 9
    private val CONTROL_VISIBLE_ONLY_DEMO_LOGIN = 10
    private val CONTROL_VISIBLE_ONLY_GOOGLE = 11
    private val CONTROL_VISIBLE_ONLY_MEMBER_LOGIN_AND_MT4_OPEN = 90
    private val CONTROL_LOGIN = 1
    private var CONTROL_NONE=0

    /**
     * Posted on the event bus to make this fragment rebuild its menus and reload the list; onEvent
     * handles it.
     */
    class ReloadMenuEvent: BaseEvent(NGEventType.RELOAD_MENU)

    /**
     * Builds menus during construction, so the lateinit array is set before any row callback reads
     * it.
     */
    init {
        initialize()
    }

    /**
     * Mixed entries in display order: String section titles and Array<Map<String, String>> button
     * rows.
     */
    lateinit var menus: Array<Any>

    var rootView: View? = null

    override val layoutID: Int get() = R.layout.fragment_generic_list_wo_toolbar
    override val noStripeColors: Boolean get() = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
    }

    /**
     * The checks run in order, so the trailing index menus.size gets its own layout, and a section
     * title wins over the fixed rows 0 to 2 and the App row indices.
     */
    override fun rowLayoutID(index: Int): Int {
        return when {
            menus.size == index -> R.layout.row_menu_thomson_reuters
            isSection(index) -> R.layout.row_section_header
            index == 0 -> R.layout.row_account_info1
            index == 1 -> R.layout.row_account_info2
            index == 2 -> getRecommendBannerLayout()
            (index == App.my_number_row)||(index == App.account_row)-> R.layout.row_menu2
            index == App.banner_or_campaign_row -> getMenuBannerLayout()
            index == App.bo_open_account -> R.layout.row_menu2
            else -> R.layout.row_menu
        }

    }

    /**
     * Header rows get their localized title, or null when the entry is not a string. Menu rows get
     * their already filtered buttons plus a tap listener closed over that same list.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        if (row is NGSectionHeaderRow) {
            val s = menus[index] as? String
            row.mainTitle = s?.let { getLocalized(it) }
        } else if (row is MenuRow) {
            val rowData = getRowData(index) ?: return
            val list = rowDataToMenuButtonData(rowData)
            row.buttonDataList = list
            row.menuRowListener = object: MenuRow.MenuRowListener {
                override fun onTapButton(index: Int) {
                    // The tapped index is looked up one below in list, so index 1 means the first
                    // button. An index outside the list gives null, and the tap then does nothing.
                    val receivedPageNameTag:String? = list.getOrNull(index-1)?.siteCatalystPageName
                    val receivedChannel:String? = list.getOrNull(index-1)?.siteCatalystChannel
                    // Tracking fires only when both the page name and the channel are non-empty,
                    // and it happens before the command runs.
                    if (receivedPageNameTag != null && receivedPageNameTag.isNotEmpty()
                    && receivedChannel != null && receivedChannel.isNotEmpty()) {
                        SiteCatalyst.shared.track(receivedPageNameTag, receivedChannel)
                    }
                    list.getOrNull(index-1)?.command?.let { cmd -> Commander.runCommand(cmd, context) }
                }
            }
        }
    }

    override fun onLogin() {
        super.onLogin()
        // Waits 300 ms before rebuilding, then forces a reload, because the login state decides
        // which rows and buttons exist.
        Handler().postDelayed({
            initialize()
            reloadData(true)
        }, 300)
    }

    override fun onLogout() {
        super.onLogout()
        Handler().postDelayed({
            initialize()
            reloadData(true)
        }, 300)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        rootView?.setBackgroundColor(Skin.basicBG)
    }

    /**
     * One more than menus, for the trailing row that has no entry in menus.
     */
    override fun numberOfRows(): Int {
        return menus.size + 1
    }

    /**
     * Heights are in dp converted to pixels. For example, row 2 is 92 dp with the recommend banner
     * and 87 dp without it, and the trailing row falls through to 40 dp.
     */
    override fun heightForRow(index: Int): Int {
        return when {
            index == 0 -> dpToPx(95)
            index == 1 -> dpToPx(95)
            index == 2 -> if (App.isRecommendBannerExists) dpToPx(92) else dpToPx(87)
            // The banner height follows the banner flag for the current login status: 162 dp when
            // a banner exists, otherwise the normal 87 dp.
            index == App.banner_or_campaign_row -> when (App.loginStatus) {
                LoginStatus.LIVE -> if (App.isMemberMenuBannerExists) dpToPx(162) else dpToPx(87)
                LoginStatus.DEMO -> if (App.isDemoMenuBannerExists) dpToPx(162) else dpToPx(87)
                else -> if (App.isVisitorMenuBannerExists) dpToPx(162) else dpToPx(87)
            }
            index < menus.size -> dpToPx(87)
            else -> dpToPx(40)
        }
    }

    private fun getMenuBannerLayout(): Int {
        // Picks the banner flag for a member, demo or visitor login, checked in that order.
        val noBanner = if (App.isMemberLogin()) !App.isMemberMenuBannerExists else if (App.isDemoLogin()) !App.isDemoMenuBannerExists else !App.isVisitorMenuBannerExists
        return if (noBanner) {
            R.layout.row_menu
        } else {
            R.layout.row_menu_banner_web
        }
    }

    private fun getRecommendBannerLayout(): Int {
        return if (App.isRecommendBannerExists) R.layout.row_menu_banner_web else R.layout.row_menu
    }

    /**
     * Turns one row's maps into button data and keeps only visible buttons, so positions in the
     * result can differ from positions in rowData.
     */
    private fun rowDataToMenuButtonData(rowData: Array<Map<String, String>>): List<MenuRow.ButtonData> {
        val list = arrayListOf<MenuRow.ButtonData>()
        for (map in rowData) {
            val imageName = map["image"]
            // Resolves the image name to a drawable resource id. getIdentifier returns 0 when no
            // such drawable exists, and that 0 is turned into null below.
            val imageID = imageName?.let {
                requireContext().resources.getIdentifier(
                    it,
                    "drawable",
                    requireContext().packageName
                )
            }
            val imageID2: Int? = if (imageID == 0) null else imageID
            var visible = true
            var enabled = true
            // A missing or non-numeric control leaves the button visible and enabled. For example,
            // control "9" keeps the button visible but enables it only for a member login. Control
            // "6" hides it unless the login account's bank account flag is true, and a missing
            // account counts as false.
            map["control"]?.toIntOrNull()?.let { control ->
                when (control) {
                    CONTROL_NONE ->{
                        visible = true
                        enabled = true
                    }
                    CONTROL_INVISIBLE -> {
                        visible = false
                        enabled = true
                    }

                    CONTROL_VISIBLE_ONLY_MEMBER_LOGIN -> {
                        visible = App.isMemberLogin()
                        enabled = true
                    }

                    CONTROL_VISIBLE_ONLY_DEMO_LOGIN -> {
                        visible = App.isDemoLogin()
                        enabled = true
                    }
                    CONTROL_INVISIBLE_ONLY_DEMO_LOGIN -> {
                        visible = !App.isDemoLogin()
                        enabled = true
                    }

                    CONTROL_BANK_ACCOUNT_LOGIN -> {
                        visible = App.loginAccount?.bankAccountFlag ?: false
                        enabled = true
                    }

                    CONTROL_MEMBER_LOGIN -> {
                        visible = true
                        enabled = App.isMemberLogin()
                    }
                    CONTROL_LOGIN -> {
                        visible = true
                        enabled = App.isLogin()
                    }
                    CONTROL_VISIBLE_ONLY_GOOGLE -> {
                        visible = !App.isAmazonDevice
                        enabled = true
                    }
                    // Visible for a member login, and enabled when any of the three sub-account
                    // open flags is true. Each null counts as false, because ?: binds tighter than
                    // ||.
                    CONTROL_VISIBLE_ONLY_MEMBER_LOGIN_AND_MT4_OPEN -> {
                        visible = App.isMemberLogin()
                        enabled = App.subAccountInfo?.mt4AccountOpenFlag ?: false
                                || App.subAccountInfo?.secCfdAccountOpenFlag ?: false
                                || App.subAccountInfo?.comCfdAccountOpenFlag?:false
                    }

                }
            }
            if (map["title"] == "MenuResetDemoAccount") {
                App.dbg(">>> ${map["title"]} visible=$visible enabled=$enabled")
            }
            // A missing command, title or tracking value becomes an empty string, while the
            // section title stays nullable.
            if (visible) {
                val data = MenuRow.ButtonData(
                    map["command"] ?: "",
                    map["title"] ?: "",
                    map["section_title"],
                    imageID2,
                    enabled,
                    map["siteCatalystPageName"]?:"",
                    map["siteCatalystChannel"]?:"")
                list.add(data)
            }
        }
        return list
    }

    /**
     * Only the array type is checked at runtime, because the map's type arguments are erased.
     */
    private fun getRowData(index: Int): Array<Map<String, String>>? = menus.getOrNull(index) as? Array<Map<String, String>>

    /**
     * Out-of-range indices, such as the trailing row, give false.
     */
    private fun isSection(index: Int): Boolean = menus.getOrNull(index) is String

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the rebuild does not run inside the
     * posting call, even when the post comes from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onEvent(ev: ReloadMenuEvent) {
        initialize()
        reloadData(true)
    }

    private fun initialize() {
        // Entries that are neither strings nor lists are dropped. Each list is copied into an
        // array so that getRowData's array check matches it.
        val builtMenus = arrayListOf<Any>()
        (Env.any("Menus") as? List<Any>)?.forEach { elem ->
            if (elem is String) {
                builtMenus.add(elem)
            } else (elem as? List<Map<String,String>>)?.let { maps ->
                val array = Array<Map<String, String>>(maps.size) { i ->
                    maps[i]
                }
                builtMenus.add(array)
            }
        }
        if(!App.isRecommendBannerExists){
            builtMenus.removeAt(2)
        }
        // This runs after the possible removal at index 2, so App.banner_or_campaign_row indexes
        // the already shortened list.
        if (App.isMemberLogin()) {
            if(!App.isMemberMenuBannerExists){
                builtMenus.removeAt(App.banner_or_campaign_row)
            }
        } else if (App.isDemoLogin()) {
            if(!App.isDemoMenuBannerExists){
                builtMenus.removeAt(App.banner_or_campaign_row)
            }
        } else {
            if(!App.isVisitorMenuBannerExists){
                builtMenus.removeAt(App.banner_or_campaign_row)
            }
        }
        menus = builtMenus.toTypedArray()
    }

}
