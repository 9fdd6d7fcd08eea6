/*
 * Shows an account screen with two modes, picked by a segmented control: account margin figures,
 * in a detail or a simple layout filled from App.accountMarginInfo, and a profit-and-loss list
 * hosted as a child ProfitAndLossInformationFragment. onViewCreated first restores the two saved
 * mode indices from SharedPreferences. It then binds and wires every control, shows the area for
 * the current mode, writes the indices back and sends a SiteCatalyst page track. The P&L child is
 * rebuilt on every onResume and gets term and currency-pair arguments only while isPLInfoAPIStart
 * is true; later term or pair changes reach it as EventBus events. Between onStart and onStop the
 * fragment is subscribed to OpenEvent, which lets other screens switch it to the account or P&L
 * mode.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.util.Locale

import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.pulltorefresh.PullToRefreshView
import jp.co.ixriria.ispeedfx.inquiry.InquiryRowView
import jp.co.ixriria.ispeedfx.ng.ListHeaderView
import jp.co.ixriria.ispeedfx.ng.ListSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.OpenEvent
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * View references are nullable, mutable fields that stay null until onViewCreated binds them. The
 * detail and simple value views are bound again each time the account layout is re-inflated, so
 * any reference held across a layout switch points at detached views.
 */
class AccountFragmentV2 : NGFragment() {
    var accountInfoTitle: TextView? = null
    /**
     * Container that changeContentLayout empties and refills with either the detail or the simple
     * account layout.
     */
    var layoutBase: LinearLayout? = null
    var detailOrSimpleModeSelectImage: ImageView? = null
    /**
     * 0 (DETAIL_SEGMENT_INDEX) shows the detail layout and 1 (SIMPLE_SEGMENT_INDEX) shows the
     * simple one. It is persisted under SELECT_DISPLAY_INDEX in its own preferences file.
     */
    var detailOrSimple = 0
    /**
     * 0 (ACCOUNT_SEGMENT_INDEX) shows the account info area and 1 (PLINFO_SEGMENT_INDEX) shows the
     * P&L area. It is persisted under ACCOUNT_MODE_INDEX.
     */
    var accountModeIndex = 0
    var detailLeverageButton: Button? = null
    var simpleLeverageButton: Button? = null
    protected var accountPLInfoArea: LinearLayout? = null
    var accountModeSelect: SegmentedControl? = null
    var accountPLSymbolButton: Button? = null
    var plTermModeSelect: SegmentedControl? = null
    var accountPLHeader: ListHeaderView? = null
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. It is
     * used to post refreshRunnable after a pull-to-refresh.
     */
    var handler = Handler()
    var plDisclaimerImage: ImageView? = null
    /**
     * Overlay in the P&L area that is shown or hidden only for demo logins, in
     * setSelectedAccountArea.
     */
    var accountPLDemoOver: LinearLayout? = null
    var accountPLDemoOverMessage: TextView? = null
    var accountLossCutDisclaimerImage: ImageView? = null
    /**
     * Holds the int returned by commit() for the most recent child P&L transaction.
     */
    var childFragmentId = 0
    /**
     * Selected index of the term control: 0 day, 1 week, 2 month, 3 year.
     */
    var plTermModeIndex = 0
    /**
     * When true, the next setPlInfoFragment puts plTermMode and currencyPairValue into the child's
     * arguments. onRelayResult clears it, so the onResume that follows a pair selection builds the
     * child with an empty bundle, and the new pair then arrives by the delayed event. onResume
     * sets it back to true after each use.
     */
    var isPLInfoAPIStart: Boolean = false
    /**
     * True when the view was created while the pending pop view name was the account or P&L view.
     * While it is true, sendSiteCatalyst sends nothing. openView clears it.
     */
    var isPopViewOnViewCreated: Boolean = false
    /**
     * 0 stands for all pairs; any other value is a currencyPairCode taken from Symbols.symbols in
     * onRelayResult.
     */
    var currencyPairValue = 0

    // detail
    var detailItem1_Value: TextView? = null // 純資産

    /**
     * The detail value fields are bound by setDetailAccountInfoView, which also sets them to
     * placeholders. updateDetailAccountInfoValue then overwrites them with record data.
     */
    var detailItem1_1_Value: TextView? = null // 受入証拠金
    var detailItem1_2_Value: TextView? = null // 未決済建玉評価損益
    var detailItem1_3_Value: TextView? = null // 入出金予定額
    var detailItem1_4_Value: TextView? = null // 未受渡売買損益
    var detailItem1_5_Value: TextView? = null // 未受渡スワップ
    var detailItem1_6_Value: TextView? = null // 証拠金維持率
    var detailItem1_7_Value: TextView? = null // レバレッジコース
    var detailItem1_8_Value: TextView? = null // 実効レバレッジ
    var detailItem1_9_Value: TextView? = null // 有効証拠金（①－②）

    var detailItem2_Value: TextView? = null // 証拠金計

    var detailItem2_1_Value: TextView? = null // 必要証拠金
    var detailItem2_2_Value: TextView? = null // 注文中証拠金
    var detailItem2_3_Value: TextView? = null // プレアラート基準額
    var detailItem2_4_Value: TextView? = null // アラート基準額
    var detailItem2_5_Value: TextView? = null // ロスカット基準額
    var detailItem2_6_Value: TextView? = null // 追加証拠金額
    var detailItem2_7_Value: TextView? = null // 維持必要証拠金額
    var detailItem2_8_Value: TextView? = null // 前日最終純資産
    var detailItem2_9_Value: TextView? = null // 充当額
    var detailItem2_10_Value: TextView? = null // 追加証拠金未解消額
    var detailItem2_11_Value: TextView? = null // 通貨別残高詳細
    var detailItem2_12_Value: TextView? = null // 現金（円）
    var detailItem2_13_Value: TextView? = null // 現金（USドル）
    var detailItem2_14_Value: TextView? = null // 円換算額
    var detailItem2_15_Value: TextView? = null // 参考為替レート
    /**
     * Bound to the detail_item2_16_title view and drawn in the title colour, both at setup and at
     * update.
     */
    var detailItem2_16_Value: TextView? = null

    //simple
    var simpleItem1_Value: TextView? = null // 純資産

    /**
     * The simple value fields are bound by setSimpleAccountInfoView and refilled by
     * updateSimpleAccountInfoValue.
     */
    var simpleItem2_Value: TextView? = null // 未決済建玉評価損益
    var simpleItem3_Value: TextView? = null // 証拠金維持率
    var simpleItem4_Value: TextView? = null // 有効証拠金

    var simpleItem5_Value: TextView? = null // 実効レバレッジ
    var simpleItem6_Value: TextView? = null // アラート基準額
    var simpleItem7_Value: TextView? = null // ロスカット基準額

    /**
     * Copied from AccountRecords.records in onCreate.
     */
    var records: Array<AccountRecord> = arrayOf()

    /**
     * Format string read from Env. It is applied with Locale.JAPAN to orderLevel, the margin
     * maintenance ratio, in both layouts.
     */
    var orderLevelFormatter = Env.string("OrderLevelFormatter")

    /**
     * Appended only in the ratio fallback used when there is no margin record at all.
     */
    var baseLevelUnitString = Env.string("BaseLevelUnitString")

    val ACCOUNT_INFO_ITEM_TITLE_COLOR = Skin.keyText
    val ACCOUNT_INFO_ITEM_VALUE_COLOR = Skin.basic

    /**
     * Both sizes are null, so setTextView never changes textSize and every title and value keeps
     * the size set in its layout XML.
     */
    val DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE = null

    val SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE = null

    /**
     * Unit suffixes appended directly after a formatted number or a placeholder, for example a net
     * asset value followed by 円.
     */
    val UNIT_CURRENCY = "円"
    val UNIT_DOLLAR_CURRENCY = "USドル"
    val UNIT_PERCENT = "％"
    val UNIT_TIMES_AS = "倍"
    val SPACE_ZERO = ""
    /**
     * SPACE_TWO is two ASCII spaces and SPACE_FORE is four. They indent sub-item titles so that
     * they sit under their group heading.
     */
    val SPACE_TWO = "${'\u0020'}${'\u0020'}"
    val SPACE_FORE = "$SPACE_TWO$SPACE_TWO"
    /**
     * Two separate index pairs for two different controls. ACCOUNT_SEGMENT_INDEX and
     * DETAIL_SEGMENT_INDEX are both 0, and SIMPLE_SEGMENT_INDEX and PLINFO_SEGMENT_INDEX are both
     * 1. Because of this, selectDisplayLoad can use ACCOUNT_SEGMENT_INDEX as the default for
     * detailOrSimple and still land on the detail layout.
     */
    val ACCOUNT_SEGMENT_INDEX = 0
    val DETAIL_SEGMENT_INDEX = 0
    val SIMPLE_SEGMENT_INDEX = 1
    val PLINFO_SEGMENT_INDEX = 1
    /**
     * Names of two preferences files, each holding one int under the key that follows it.
     */
    val ACCOUNT_INFO_SELECT_DISPLAY = "account_info_select_display"
    val SELECT_DISPLAY_INDEX = "selectDisplayIndex"
    val ACCOUNT_MODE_SELECT_DISPLAY = "account_mode_select_display"
    val ACCOUNT_MODE_INDEX = "accountModeIndex"


    /**
     * Label for the pair button, shown followed by ▼. It is reset to the localized "All" whenever
     * currencyPairValue goes back to 0.
     */
    var currencyPairName = getLocalized("All")

    /**
     * One of "day", "week", "month" or "year". It goes to the child in its bundle and in the
     * pair-change event.
     */
    var plTermMode = "day"

    /**
     * Stops the pull-to-refresh spinner. It is posted 500 ms after each refresh, whether or not
     * anything changed.
     */
    private val refreshRunnable = Runnable {
        pullToRefreshAccountInfoView?.setRefreshing(false)
    }

    /**
     * Wraps the account info area. It is visible only while accountModeIndex is the account
     * segment.
     */
    protected var pullToRefreshAccountInfoView: PullToRefreshView? = null // 引き込み更新ビュー
    var accountInfoTransferButton: TextView? = null
    var accountInfoScroll: ScrollView? = null

    /**
     * Setting isPLInfoAPIStart here makes the first onResume hand the default term "day" and pair
     * 0 to the child.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        records = AccountRecords.records
        isPLInfoAPIStart = true
    }

    override val layoutID: Int get() {
        return R.layout.fragment_account_v2
    }

    /**
     * Registration is guarded because EventBus throws if the same subscriber is registered twice.
     */
    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * Rebuilds the P&L child on every resume using the flag's current value, then resets the flag.
     * Example: just after a pair selection the flag is false, so the child gets an empty bundle,
     * and the flag is true again for the next resume. setPopViewName then re-issues an open
     * command for a pending account or P&L view name.
     */
    override fun onResume() {
        super.onResume()
        setPlInfoFragment(isPLInfoAPIStart)
        isPLInfoAPIStart = true
        setPopViewName()
    }

    /**
     * Order matters. checkPopViewOnViewCreated sets the flag that the final sendSiteCatalyst
     * reads, and selectDisplayLoad fills detailOrSimple and accountModeIndex before the builders
     * read them. setSelectedAccountArea runs last because it toggles views that the earlier calls
     * bind.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkPopViewOnViewCreated()
        selectDisplayLoad()

        setAccountInfoTitle(view)
        setAccountInfoScroll(view)
        setTransferButton(view)

        setBaseLayout(view)
        setDetailOrSimpleMode(view)
        setAccountMode(view)
        setAccountPLSymbolButton(view)
        setPlTermMode(view)
        setPlDisclaimer(view)
        setPlInfoHeader(view)
        setPullToRefreshAccountInfo(view)
        setAccountLossCutDisclaimer(view)
        setAccountPLDemoOver(view)
        setSelectedAccountArea()

        // Writes back the indices just loaded, which also stores the 0 defaults on the first run.
        selectDisplaySave()
        sendSiteCatalyst()
    }

    /**
     * After this call OpenEvent is no longer delivered, and the delayed pair event in
     * onRelayResult is dropped.
     */
    override fun onStop() {
        super.onStop()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Handles the result of the selector launched by the pair button, identified by the tag
     * "currency_pair". The flag is cleared before the code is checked, so even a null code leaves
     * the next onResume building the child without arguments.
     */
    override fun onRelayResult(target: String, result: Bundle?, tag: String?) {
        super.onRelayResult(target, result, tag)
        if (tag == "currency_pair") {
            isPLInfoAPIStart = false
            val currencyPairCode = ListSelectorFragment.getCurrencyPairCodeFromBundle(result)
            if (currencyPairCode != null) {
                // A code above 0 indexes Symbols.symbols, and the !! throws if no symbol exists at
                // that key. A code of 0 or below resets to all pairs, for example "-1" gives value
                // 0 and the label "All".
                if (currencyPairCode.toInt() > 0) {
                    currencyPairValue = Symbols.symbols[currencyPairCode.toInt()]!!.currencyPairCode
                    currencyPairName = Symbols.symbols[currencyPairCode.toInt()]!!.name
                } else {
                    currencyPairValue = 0
                    currencyPairName = getLocalized("All")
                }
                accountPLSymbolButton?.text = "$currencyPairName▼"

                // Posted 200 ms later on a fresh Handler bound to the current thread's Looper. It
                // is sent only if this fragment is still registered on EventBus, that is, between
                // onStart and onStop. It carries the chosen pair and the current term.
                Handler().postDelayed({
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(currencyPairValue, plTermMode))
                    }
                }, 200)
            }
        }

    }

    private fun setAccountInfoTitle(view: View) {
        accountInfoTitle = view.findViewById(R.id.account_info_title)
        // getLocalized supplies the title text; the !! throws if the layout lacks
        // account_info_title.
        accountInfoTitle!!.text = getLocalized("Account")
    }

    private fun setAccountInfoScroll(view: View) {
        accountInfoScroll = view.findViewById(R.id.account_info_scroll)
    }

    private fun setTransferButton(view: View) {
        accountInfoTransferButton = view.findViewById(R.id.account_info_transfer_button)
        // In the hk region the button reads "History". Elsewhere it reads "Transfer" for a
        // logged-in member; otherwise it is blank and disabled, so its click listener never fires.
        when (BuildConfig.REGION == "hk") {
            true -> { // hk
                accountInfoTransferButton!!.text = getLocalized("History")
            }
            else -> { // hk以外
                when (App.isMemberLogin()) {
                    true -> { // ログインしている場合
                        accountInfoTransferButton!!.text = getLocalized("Transfer")
                    }
                    false -> { // ログインしていない場合
                        accountInfoTransferButton!!.text = ""
                        accountInfoTransferButton!!.isEnabled = false // ボタンを無効化
                    }
                }
            }
        }

        // The listener is attached in every case. It opens the margin history view for hk and the
        // transfer view everywhere else, by Commander command strings.
        accountInfoTransferButton!!.setOnClickListener {
            when (BuildConfig.REGION == "hk") {
                true -> { // hk
                    Commander.runCommand("open " + NGFXViews.marginHistory)
                }
                else -> { // hk以外
                    Commander.runCommand("open " + NGFXViews.transfer)
                }
            }
        }
    }

    /**
     * Inflates the layout chosen by detailOrSimple and only then binds and fills it, because
     * binding looks up ids among the newly inflated children. Any value other than 0 or 1 leaves
     * the base empty.
     */
    private fun setBaseLayout(view: View) {
        when (detailOrSimple) {
            DETAIL_SEGMENT_INDEX -> {
                // Settings account info layout
                changeContentLayout(R.layout.layout_detail_account_info, R.id.account_info_layout_base)

                // Set detail account info view
                setDetailAccountInfoView(view)
                updateDetailAccountInfoValue()
            }
            SIMPLE_SEGMENT_INDEX -> {
                // Settings account info layout
                changeContentLayout(R.layout.layout_simple_account_info, R.id.account_info_layout_base)

                // Set simple account info view
                setSimpleAccountInfoView(view)
                updateSimpleAccountInfoValue()
            }
        }
    }

    private fun setDetailOrSimpleMode(view: View) {
        detailOrSimpleModeSelectImage = view.findViewById(R.id.detail_or_simple_mode_select_Image)

        // The image always shows the mode it would switch to: the simple-mode icon while detail is
        // shown, and the detail-mode icon while simple is shown.
        if (detailOrSimple == DETAIL_SEGMENT_INDEX) {
            detailOrSimpleModeSelectImage?.setImageResource(R.drawable.btn_simple_mode_select)
        } else {
            detailOrSimpleModeSelectImage?.setImageResource(R.drawable.btn_detail_mode_select)
        }

        // Each tap flips detailOrSimple, swaps the icon and re-inflates, binds and fills the other
        // layout. It then saves the choice and sends a page track for the new layout.
        detailOrSimpleModeSelectImage?.setOnClickListener {
            if (detailOrSimple == DETAIL_SEGMENT_INDEX) {
                detailOrSimple = SIMPLE_SEGMENT_INDEX
                detailOrSimpleModeSelectImage?.setImageResource(R.drawable.btn_detail_mode_select)

                // Settings account info layout
                changeContentLayout(R.layout.layout_simple_account_info, R.id.account_info_layout_base)

                // view is the fragment root captured in onViewCreated. findViewById searches all
                // its descendants, so it reaches the children just inflated into the base.
                setSimpleAccountInfoView(view)
                updateSimpleAccountInfoValue()
                selectDisplaySave()
            } else {
                detailOrSimple = DETAIL_SEGMENT_INDEX
                detailOrSimpleModeSelectImage?.setImageResource(R.drawable.btn_simple_mode_select)

                // Settings account info layout
                changeContentLayout(R.layout.layout_detail_account_info, R.id.account_info_layout_base)

                setDetailAccountInfoView(view)
                updateDetailAccountInfoValue()
                selectDisplaySave()
            }
            sendSiteCatalyst()
        }

        // The toggle appears only in account mode; setSelectedAccountArea keeps it in step
        // afterwards.
        if (accountModeIndex == ACCOUNT_SEGMENT_INDEX) {
            detailOrSimpleModeSelectImage?.visibility = View.VISIBLE
        } else {
            detailOrSimpleModeSelectImage?.visibility = View.GONE
        }
    }

    /**
     * Builds the two-item mode control. Choosing an item updates accountModeIndex, tracks the
     * page, toggles the areas and persists the index. The !! assumes the control reports a
     * selection whenever it fires.
     */
    private fun setAccountMode(view: View) {
        accountPLInfoArea = view.findViewById(R.id.account_pl_info_area)

        accountModeSelect = view.findViewById(R.id.account_mode_select)
        accountModeSelect?.let { segmentedControl ->
            segmentedControl.items = listOf(getLocalized("AccountInfo"), getLocalized("PLInfo"))
            segmentedControl.visibility = View.VISIBLE
            segmentedControl.selectedIndex = accountModeIndex
            segmentedControl.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    accountModeIndex = segmented.selectedIndex!!
                    sendSiteCatalyst()
                    setSelectedAccountArea()
                    selectDisplaySave()

                }
            }
        }
    }

    /**
     * Opens the pair selector through RelayActivity with the current pair preselected and the tag
     * "currency_pair"; the answer comes back through onRelayResult. If the fragment has no context
     * the tap does nothing, although the flag has already been set to true.
     */
    private fun setAccountPLSymbolButton(view: View) {
        accountPLSymbolButton = view.findViewById(R.id.account_pl_symbol_button)
        accountPLSymbolButton?.text = "$currencyPairName▼"
        accountPLSymbolButton?.setOnClickListener {
            isPLInfoAPIStart = true // API通信スタート許可
            val context = context ?: return@setOnClickListener
            var bundle = ListSelectorFragment.createCurrencyPairSelectorArgs(null, currencyPairValue, true)
            val currencyPairSelectorIntent = RelayActivity.createIntent(context, RelayTarget.LIST_SELECTOR, bundle, "currency_pair")
            startActivityForResult(currencyPairSelectorIntent, 0)
        }
    }

    /**
     * Maps the tapped index to a term and posts the change at once, with -1 as the pair argument
     * instead of currencyPairValue. A null index stores 0 in plTermModeIndex but matches no
     * branch, so plTermMode and the child stay as they were.
     */
    private fun setPlTermMode(view: View) {
        plTermModeSelect = view.findViewById(R.id.pl_term_mode_select)
        plTermModeSelect?.let { segmentedControl ->
            segmentedControl.items = listOf(getLocalized("simpleDay"), getLocalized("simpleWeek"),
                    getLocalized("simpleMonth"), getLocalized("simpleYear"))
            segmentedControl.visibility = View.VISIBLE
            segmentedControl.selectedIndex = plTermModeIndex
            segmentedControl.listener = object : SegmentedControl.Listener {
                override fun onChangeSegmented(segmented: SegmentedControl) {
                    plTermModeIndex = segmented.selectedIndex ?: 0

                    when (segmented.selectedIndex) {
                        0 -> {
                            plTermMode = "day"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "day"))
                        }
                        1 -> {
                            plTermMode = "week"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "week"))
                        }
                        2 -> {
                            plTermMode = "month"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "month"))
                        }
                        3 -> {
                            plTermMode = "year"
                            EventBus.getDefault().post(ProfitAndLossInformationFragment.ProfitAndLossInfoTargetChangeEvent(-1, "year"))
                        }
                    }
                }
            }
        }
    }

    /**
     * Title and message are resolved once, when the view is set up, and the same pair is shown on
     * every tap.
     */
    private fun setPlDisclaimer(view: View) {
        plDisclaimerImage = view.findViewById(R.id.pl_disclaimer_Image)

        val title = getLocalized("PLDisclaimerTitle")
        val message = getLocalized("PLDisclaimerMessage")

        plDisclaimerImage?.setOnClickListener {
            App.showMessage(title, message)
        }
    }

    /**
     * Gives the P&L list header a listener built around a ProfitAndLossInformationRowView.
     * requireContext throws if the fragment is not attached.
     */
    private fun setPlInfoHeader(view: View) {
        val context = context ?: requireContext()
        val rowView: InquiryRowView = ProfitAndLossInformationRowView(requireContext())
        accountPLHeader = view.findViewById(R.id.account_pl_header)
        accountPLHeader?.listener = PlInfoHeaderListener(rowView)
    }

    /**
     * Creates a new ProfitAndLossInformationFragment on every call and replaces whatever occupies
     * account_pl_list. Example: with isAPIStart true, term "week" and pair 0, the bundle holds
     * PLTermMODE "week" and PLCurrencyPairValue 0; with false, the bundle is empty.
     */
    private fun setPlInfoFragment(isAPIStart : Boolean) {
        val b = Bundle()
        if (isAPIStart) {
            b.putString("PLTermMODE", plTermMode)
            b.putInt("PLCurrencyPairValue", currencyPairValue)
        }
        val plInfoFragment = ProfitAndLossInformationFragment()
        val fm = childFragmentManager
        plInfoFragment.arguments = b
        val transaction = fm.beginTransaction()
        // commit() only schedules the transaction, so the child exists only after the fragment
        // manager runs it.
        childFragmentId = transaction.replace(jp.co.welvevik.ispeed_fx.R.id.account_pl_list, plInfoFragment).commit()
    }

    /**
     * Pulling refills the current layout from App.accountMarginInfo, then schedules
     * refreshRunnable to stop the spinner 500 ms later. Nothing is requested here, so the figures
     * are whatever the app currently holds.
     */
    private fun setPullToRefreshAccountInfo(view: View) {
        pullToRefreshAccountInfoView = view.findViewById(R.id.pull_to_refresh_accountv2)
        if (accountModeIndex == ACCOUNT_SEGMENT_INDEX) {
            pullToRefreshAccountInfoView?.visibility = View.VISIBLE
        } else {
            pullToRefreshAccountInfoView?.visibility = View.GONE
        }

        pullToRefreshAccountInfoView?.isEnabled = true
        pullToRefreshAccountInfoView?.setOnRefreshListener {
            onPullToRefresh(view)
            handler.postDelayed(refreshRunnable, 500)
        }
    }

    /**
     * The lookup returns null when the inflated layout has no such id, and the ?. calls then do
     * nothing. setDetailAccountInfoView also hides this same icon.
     */
    private fun setAccountLossCutDisclaimer(view: View) {
        accountLossCutDisclaimerImage = view.findViewById(R.id.detail_item2_6_disclaimer_question)

        val title = getLocalized("AccountLossCutDisclaimerTitle")
        val message = getLocalized("AccountLossCutDisclaimerMessage")

        accountLossCutDisclaimerImage?.setOnClickListener {
            App.showMessage(title, message)
        }
    }

    private fun setAccountPLDemoOver(view: View) {
        accountPLDemoOver = view.findViewById(R.id.account_pl_demo_over)

        accountPLDemoOverMessage = view.findViewById(R.id.account_pl_demo_over_message)
        accountPLDemoOverMessage?.text = getLocalized("PLInfoDemoOverMessage")
    }

    /**
     * Exactly one of the account area and the P&L area is visible. The demo-over overlay is
     * changed only for demo logins; for other logins it keeps the visibility from the layout.
     */
    private fun setSelectedAccountArea() {
        if (accountModeIndex == ACCOUNT_SEGMENT_INDEX) {
            pullToRefreshAccountInfoView?.visibility = View.VISIBLE
            detailOrSimpleModeSelectImage?.visibility = View.VISIBLE
            accountPLInfoArea?.visibility = View.GONE

            if (App.isDemoLogin()) {
                accountPLDemoOver?.visibility = View.GONE
            }
        } else {
            pullToRefreshAccountInfoView?.visibility = View.GONE
            detailOrSimpleModeSelectImage?.visibility = View.GONE
            accountPLInfoArea?.visibility = View.VISIBLE

            if (App.isDemoLogin()) {
                accountPLDemoOver?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * If the pending pop view name is the account or P&L view, runs the matching "open" command
     * through Commander on each resume.
     */
    private fun setPopViewName() {
        val view_name = App.popViewName()
        if (view_name == NGFXViews.account) {
            Commander.runCommand("open " + NGFXViews.account)
        } else if (view_name == NGFXViews.plInfo) {
            Commander.runCommand("open " + NGFXViews.plInfo)
        }
    }

    /**
     * requireView throws once the view is gone. Removing all children before inflating prevents
     * the two layouts from stacking, and inflate with a non-null root attaches the new views to
     * it.
     */
    private fun changeContentLayout(setLayout: Int, baseLayout: Int) {
        layoutBase = requireView().findViewById(baseLayout)
        layoutBase!!.removeAllViews()
        layoutInflater.inflate(setLayout, layoutBase)
    }

    /**
     * A null view is ignored, so callers may pass lookups that failed. A null size keeps the
     * current size, while text and colour are always set.
     */
    private fun setTextView(textView: TextView?, text: String, size: Float?, color: Int) {
        if (textView == null) {
            return
        }
        textView.text = text
        if (size != null) {
            textView.textSize = size
        }
        textView.setTextColor(color)
    }

    /**
     * Rebinding first resets every value to its placeholder; the update call then overwrites the
     * placeholders with the record's figures.
     */
    private fun onPullToRefresh(view: View) {
        when (detailOrSimple) {
            DETAIL_SEGMENT_INDEX -> {
                setDetailAccountInfoView(view)
                updateDetailAccountInfoValue()
            }
            SIMPLE_SEGMENT_INDEX -> {
                setSimpleAccountInfoView(view)
                updateSimpleAccountInfoValue()
            }
        }
    }

    /**
     * Persists both indices, each in its own preferences file.
     */
    private fun selectDisplaySave() {
        val pref = requireContext().getSharedPreferences(ACCOUNT_INFO_SELECT_DISPLAY, Context.MODE_PRIVATE)
        val editor = pref?.edit()
        editor?.let { preferences ->
            preferences.putInt(SELECT_DISPLAY_INDEX, detailOrSimple)
            preferences.apply()
            preferences.commit()
        }

        val accountModePref = requireContext().getSharedPreferences(ACCOUNT_MODE_SELECT_DISPLAY, Context.MODE_PRIVATE)
        val accountModeEdit = accountModePref?.edit()
        accountModeEdit?.let { preferences ->
            preferences.putInt(ACCOUNT_MODE_INDEX, accountModeIndex)
            preferences.apply()
            preferences.commit()
        }
    }

    /**
     * Records whether a pending pop view name targets this screen, and if so passes that name to
     * App.setViewName. Any other name clears isPopViewOnViewCreated.
     */
    private fun checkPopViewOnViewCreated() {
        val view_name = App.popViewName()
        if (view_name == NGFXViews.account) {
            App.setViewName(NGFXViews.account)
            isPopViewOnViewCreated = true
        } else if (view_name == NGFXViews.plInfo) {
            App.setViewName(NGFXViews.plInfo)
            isPopViewOnViewCreated = true
        } else {
            isPopViewOnViewCreated = false
        }
    }

    /**
     * Both indices default to 0 when nothing is stored, so the first run shows account mode with
     * the detail layout.
     */
    private fun selectDisplayLoad() {
        val pref = requireContext().getSharedPreferences(ACCOUNT_INFO_SELECT_DISPLAY, Context.MODE_PRIVATE)
        detailOrSimple = pref.getInt(SELECT_DISPLAY_INDEX, ACCOUNT_SEGMENT_INDEX)

        val accountModePref = requireContext().getSharedPreferences(ACCOUNT_MODE_SELECT_DISPLAY, Context.MODE_PRIVATE)
        accountModeIndex = accountModePref.getInt(ACCOUNT_MODE_INDEX, ACCOUNT_SEGMENT_INDEX)
    }

    /**
     * Sends "account", "account:simple" or "account:floating_pl" with the section "account",
     * chosen by the two indices. It stays silent while isPopViewOnViewCreated is true.
     */
    private fun sendSiteCatalyst() {
        if (!isPopViewOnViewCreated) {
            if (accountModeIndex == ACCOUNT_SEGMENT_INDEX) {
                if (detailOrSimple == DETAIL_SEGMENT_INDEX) {
                    SiteCatalyst.shared.track("account", "account")
                } else {
                    SiteCatalyst.shared.track("account:simple", "account")
                }
            } else {
                SiteCatalyst.shared.track("account:floating_pl", "account")
            }
        }
    }

    // Start to UI initialize processes
    private fun setDetailAccountInfoView(view: View) {
        // Binds the detail layout and resets it. The currency balance area and the loss-cut
        // disclaimer icon are hidden, titles are written, and every value becomes
        // getIllegalValueString() followed by its unit until updateDetailAccountInfoValue runs.
        val detailItem1_5_layout = view.findViewById<LinearLayout>(R.id.detail_item_currency_balance_area)
        val detailItem2_6_Image = view.findViewById<ImageView>(R.id.detail_item2_6_disclaimer_question)
        detailItem1_5_layout?.visibility = View.GONE
        detailItem2_6_Image?.visibility = View.GONE

        // title
        setTextView(view.findViewById(R.id.detail_item1_title),
                "①純資産",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        // Titles indented with SPACE_FORE are sub-items of the group above; those with SPACE_TWO
        // are one level higher.
        setTextView(view.findViewById(R.id.detail_item1_1_title),
                "${SPACE_FORE}受入証拠金",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_2_title),
                "${SPACE_FORE}未決済建玉評価損益",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_3_title),
                "${SPACE_FORE}入出金予定額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_4_title),
                "${SPACE_FORE}未受渡売買損益",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_5_title),
                "${SPACE_FORE}未受渡スワップ",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_6_title),
                "${SPACE_TWO}証拠金維持率",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_7_title),
                "${SPACE_TWO}レバレッジコース",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_8_title),
                "${SPACE_TWO}実効レバレッジ",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item1_9_title),
                "${SPACE_TWO}有効証拠金（①－②）",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)

        setTextView(view.findViewById(R.id.detail_item2_title),
                "②証拠金計",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_1_title),
                "${SPACE_FORE}必要証拠金",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_2_title),
                "${SPACE_FORE}注文中証拠金",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_3_title),
                "${SPACE_TWO}プレアラート基準額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_4_title),
                "${SPACE_TWO}アラート基準額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_5_title),
                "${SPACE_TWO}ロスカット基準額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_6_title),
                "${SPACE_FORE}追加証拠金額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_7_title),
                "${SPACE_FORE}維持必要証拠金額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_8_title),
                "${SPACE_FORE}前日最終純資産",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_9_title),
                "${SPACE_FORE}充当額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_10_title),
                "${SPACE_FORE}追加証拠金未解消額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_11_title),
                "${SPACE_TWO}通貨別残高詳細",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_12_title),
                "${SPACE_FORE}現金（円）",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_13_title),
                "${SPACE_FORE}現金（USドル）",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_14_title),
                "${SPACE_FORE}円換算額",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.detail_item2_15_title),
                "${SPACE_FORE}参考為替レート",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)

        // value
        detailItem1_Value = view.findViewById(R.id.detail_item1_value)
        // Placeholder shown until record data arrives, or whenever the record is null.
        setTextView(detailItem1_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_1_Value = view.findViewById(R.id.detail_item1_1_value)
        setTextView(detailItem1_1_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_2_Value = view.findViewById(R.id.detail_item1_2_value)
        setTextView(detailItem1_2_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_3_Value = view.findViewById(R.id.detail_item1_3_value)
        setTextView(detailItem1_3_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_4_Value = view.findViewById(R.id.detail_item1_4_value)
        setTextView(detailItem1_4_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_5_Value = view.findViewById(R.id.detail_item1_5_value)
        setTextView(detailItem1_5_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_6_Value = view.findViewById(R.id.detail_item1_6_value)
        // The maintenance ratio placeholder carries ％, whereas the update step relies on
        // orderLevelFormatter for its formatted unit.
        setTextView(detailItem1_6_Value,
                "${getIllegalValueString()}$UNIT_PERCENT",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_7_Value = view.findViewById(R.id.detail_item1_7_value)
        setTextView(detailItem1_7_Value,
                "${getIllegalValueString()}$UNIT_TIMES_AS",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_8_Value = view.findViewById(R.id.detail_item1_8_value)
        setTextView(detailItem1_8_Value,
                "${getIllegalValueString()}$UNIT_TIMES_AS",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem1_9_Value = view.findViewById(R.id.detail_item1_9_value)
        setTextView(detailItem1_9_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_Value = view.findViewById(R.id.detail_item2_value)
        setTextView(detailItem2_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_1_Value = view.findViewById(R.id.detail_item2_1_value)
        setTextView(detailItem2_1_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_2_Value = view.findViewById(R.id.detail_item2_2_value)
        setTextView(detailItem2_2_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_3_Value = view.findViewById(R.id.detail_item2_3_value)
        setTextView(detailItem2_3_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_4_Value = view.findViewById(R.id.detail_item2_4_value)
        setTextView(detailItem2_4_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_5_Value = view.findViewById(R.id.detail_item2_5_value)
        setTextView(detailItem2_5_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_6_Value = view.findViewById(R.id.detail_item2_6_value)
        setTextView(detailItem2_6_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_7_Value = view.findViewById(R.id.detail_item2_7_value)
        setTextView(detailItem2_7_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_8_Value = view.findViewById(R.id.detail_item2_8_value)
        setTextView(detailItem2_8_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_9_Value = view.findViewById(R.id.detail_item2_9_value)
        setTextView(detailItem2_9_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_10_Value = view.findViewById(R.id.detail_item2_10_value)
        setTextView(detailItem2_10_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_11_Value = view.findViewById(R.id.detail_item2_11_value)
        // This row is a heading, so its value is left empty.
        setTextView(detailItem2_11_Value,
                SPACE_ZERO,
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_12_Value = view.findViewById(R.id.detail_item2_12_value)
        setTextView(detailItem2_12_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_13_Value = view.findViewById(R.id.detail_item2_13_value)
        setTextView(detailItem2_13_Value,
                "${getIllegalValueString()}$UNIT_DOLLAR_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_14_Value = view.findViewById(R.id.detail_item2_14_value)
        setTextView(detailItem2_14_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        detailItem2_15_Value = view.findViewById(R.id.detail_item2_15_value)
        setTextView(detailItem2_15_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Looked up by the detail_item2_16_title id and written in the title colour.
        detailItem2_16_Value = view.findViewById(R.id.detail_item2_16_title)
        setTextView(detailItem2_16_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)

        // The margin-list button starts an SSO request named "MarginList" with a menu tracking
        // parameter. context may be null at click time and is passed through as is.
        detailLeverageButton = view.findViewById(R.id.detail_leverage_button)
        detailLeverageButton?.text = getLocalized("CorporationMarginList")
        detailLeverageButton?.setOnClickListener {
            App.requestSSO(context, "MarginList", SiteCatalystParameter("menu", "menu"))
        }

        // Only corporate accounts see the margin-list button.
        when (App.isCorporate()) {
            true -> { // 法人用の場合
                detailLeverageButton?.visibility = View.VISIBLE
            }
            false -> { // 法人以外の場合
                detailLeverageButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Binds the simple layout the same way as the detail one, but hides nothing and uses the
     * simple size, which is also null.
     */
    private fun setSimpleAccountInfoView(view: View) {
        // title
        setTextView(view.findViewById(R.id.simple_item1_title),
                "純資産",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item2_title),
                "${SPACE_TWO}未決済建玉評価損益",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item3_title),
                "証拠金維持率",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item4_title),
                "有効証拠金",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item5_title),
                "実効レバレッジ",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item6_title),
                "アラート基準額",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        setTextView(view.findViewById(R.id.simple_item7_title),
                "ロスカット基準額",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
        // value
        simpleItem1_Value = view.findViewById(R.id.simple_item1_value)
        // Each value starts as a placeholder plus its unit until updateSimpleAccountInfoValue
        // overwrites it.
        setTextView(simpleItem1_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem2_Value = view.findViewById(R.id.simple_item2_value)
        setTextView(simpleItem2_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem3_Value = view.findViewById(R.id.simple_item3_value)
        setTextView(simpleItem3_Value,
                "${getIllegalValueString()}$UNIT_PERCENT",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem4_Value = view.findViewById(R.id.simple_item4_value)
        setTextView(simpleItem4_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem5_Value = view.findViewById(R.id.simple_item5_value)
        setTextView(simpleItem5_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem6_Value = view.findViewById(R.id.simple_item6_value)
        setTextView(simpleItem6_Value,
                "${getIllegalValueString()}$UNIT_TIMES_AS",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
        simpleItem7_Value = view.findViewById(R.id.simple_item7_value)
        setTextView(simpleItem7_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Same corporate-only margin-list button as in the detail layout, looked up by its own id.
        simpleLeverageButton = view.findViewById(R.id.simple_leverage_button)
        simpleLeverageButton?.text = getLocalized("CorporationMarginList")
        simpleLeverageButton?.setOnClickListener {
            App.requestSSO(context, "MarginList", SiteCatalystParameter("menu", "menu"))
        }

        when (App.isCorporate()) {
            true -> { // 法人用の場合
                simpleLeverageButton?.visibility = View.VISIBLE
            }
            false -> { // 法人以外の場合
                simpleLeverageButton?.visibility = View.GONE
            }
        }
    }
    // End to UI initialize processes

    // Start to update UI value processes
    private fun updateDetailAccountInfoValue() {
        // detail account info
        val record = App.accountMarginInfo

        // fetch all of account marging information

        val detailItem1_Text = record?.netAssets?.let { getComma(it) } ?: getIllegalValueString()
        // Reads App.accountMarginInfo once and fills every detail value from that one record. Most
        // rows pass the field to getComma; when the record is null they show
        // getIllegalValueString() with the unit.
        setTextView(detailItem1_Value,
                "$detailItem1_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_1_Text = record?.marginReceived?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_1_Value,
                "$detailItem1_1_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_2_Text = record?.noClosedPL?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_2_Value,
                "$detailItem1_2_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_3_Text = record?.cashFlow?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_3_Value,
                "$detailItem1_3_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_4_Text = record?.noSetPL?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_4_Value,
                "$detailItem1_4_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_5_Text = record?.noSetSwap?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_5_Value,
                "$detailItem1_5_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // A NaN ratio shows only the placeholder, with no unit. A null record shows the
        // placeholder plus baseLevelUnitString. Any other value is formatted with
        // orderLevelFormatter under Locale.JAPAN.
        setTextView(detailItem1_6_Value,
                record?.let { if (it.orderLevel.isNaN()) getIllegalValueString() else String.format(Locale.JAPAN, orderLevelFormatter, it.orderLevel) } ?: "${getIllegalValueString()}$baseLevelUnitString",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // toInt() drops any fraction, so a course of 25.9 is shown as 25 followed by 倍.
        val detailItem1_7_Text = record?.leverageCource?.toInt()?.toString() ?: getIllegalValueString()
        setTextView(detailItem1_7_Value,
                "$detailItem1_7_Text$UNIT_TIMES_AS",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Only a leverage above 0 is formatted with format(2). Zero, negative values and NaN show
        // the placeholder, since 0f < NaN is false.
        val detailItem1_8_Text = record?.let { if ( 0f < it.leverage) it.leverage.format(2) else getIllegalValueString() } ?: getIllegalValueString()
        setTextView(detailItem1_8_Value,
                "$detailItem1_8_Text$UNIT_TIMES_AS",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem1_9_Text = record?.orderPower?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem1_9_Value,
                "$detailItem1_9_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // The margin total is margin plus orderedMargin, for example 1000.0 + 250.0 = 1250.0
        // passed to getComma. A null record gives 0.0 here, so this row shows a formatted zero
        // rather than the placeholder.
        val guaranteeMoney = record?.let { it.margin + it.orderedMargin } ?: 0.0
        setTextView(detailItem2_Value,
                "${getComma(guaranteeMoney)}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_1_Text = record?.margin?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_1_Value,
                "$detailItem2_1_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_2_Text = record?.orderedMargin?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_2_Value,
                "$detailItem2_2_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_3_Text = record?.preAlarmCash?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_3_Value,
                "$detailItem2_3_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_4_Text = record?.alarmCash?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_4_Value,
                "$detailItem2_4_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_5_Text = record?.losscutCash?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_5_Value,
                "$detailItem2_5_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // losscutA through losscutE fill rows 2_6 to 2_10 in that order.
        val detailItem2_6_Text = record?.losscutA?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_6_Value,
                "$detailItem2_6_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_7_Text = record?.losscutB?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_7_Value,
                "$detailItem2_7_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_8_Text = record?.losscutC?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_8_Value,
                "$detailItem2_8_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_9_Text = record?.losscutD?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_9_Value,
                "$detailItem2_9_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val detailItem2_10_Text = record?.losscutE?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(detailItem2_10_Value,
                "$detailItem2_10_Text$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Rows 2_11 to 2_15 are reset to fixed text on every update, whatever the record holds.
        // Row 2_15 has no unit here, although setup gave it 円.
        setTextView(detailItem2_11_Value,
                SPACE_ZERO,
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        setTextView(detailItem2_12_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        setTextView(detailItem2_13_Value,
                "${getIllegalValueString()}$UNIT_DOLLAR_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        setTextView(detailItem2_14_Value,
                "${getIllegalValueString()}$UNIT_CURRENCY",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        setTextView(detailItem2_15_Value,
                getIllegalValueString(),
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Row 2_16 always gets SPACE_FORE followed by the literal "(null)".
        setTextView(detailItem2_16_Value,
                "${SPACE_FORE}(null)",
                DETAIL_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_TITLE_COLOR)
    }

    /**
     * Uses the same record fields and formatting rules as the detail update for each figure that
     * both layouts show.
     */
    private fun updateSimpleAccountInfoValue() {
        // simple account info
        val record = App.accountMarginInfo

        // fetch all of account marging information

        val simpleItem1_Text = record?.netAssets?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(simpleItem1_Value,
                "$simpleItem1_Text$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val simpleItem2_Text = record?.noClosedPL?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(simpleItem2_Value,
                "$simpleItem2_Text$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Same three-way ratio rule as the detail row: NaN, null record, or a formatted value.
        setTextView(simpleItem3_Value,
                record?.let { if (it.orderLevel.isNaN()) getIllegalValueString() else String.format(Locale.JAPAN, orderLevelFormatter, it.orderLevel) } ?: "${getIllegalValueString()}$baseLevelUnitString",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val simpleItem4_Text = record?.orderPower?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(simpleItem4_Value,
                "$simpleItem4_Text$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        // Same positive-only leverage rule as the detail row.
        val simpleItem5_Text = record?.let { if ( 0f < it.leverage) it.leverage.format(2) else getIllegalValueString() } ?: getIllegalValueString()
        setTextView(simpleItem5_Value,
                "$simpleItem5_Text$UNIT_TIMES_AS",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val simpleItem6_Text = record?.alarmCash?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(simpleItem6_Value,
                "$simpleItem6_Text$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)

        val simpleItem7_Text = record?.losscutCash?.let { getComma(it) } ?: getIllegalValueString()
        setTextView(simpleItem7_Value,
                "$simpleItem7_Text$UNIT_CURRENCY",
                SIMPLE_ACCOUNT_INFO_ITEM_TEXT_SIZE,
                ACCOUNT_INFO_ITEM_VALUE_COLOR)
    }
    // End to update UI value processes

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent (ev: OpenEvent) {
        // Runs on the main thread. The event is marked done only when this screen handled the view
        // name, so other names pass through untouched.
        val openSucceed = openView(ev.viewName)
        if (openSucceed) {
            ev.done()
        }
    }

    /**
     * Maps the account view to mode 0 and the P&L view to mode 1, and returns false for any other
     * name. A match clears isPopViewOnViewCreated so that the page track is sent. The UI is
     * refreshed only if the mode control is bound, but true is returned either way, and
     * accountModeIndex is still set for the next onViewCreated.
     */
    private fun openView(name: String?): Boolean {
        val segIndex = when (name) {
            NGFXViews.account -> ACCOUNT_SEGMENT_INDEX
            NGFXViews.plInfo -> PLINFO_SEGMENT_INDEX
            else -> null
        }
        if (segIndex != null && name != null) {
            accountModeIndex = segIndex
            isPopViewOnViewCreated = false

            accountModeSelect?.let {
                it.items = listOf(getLocalized("AccountInfo"), getLocalized("PLInfo"))
                it.visibility = View.VISIBLE
                it.selectedIndex = accountModeIndex
                setSelectedAccountArea()
                selectDisplaySave()
                sendSiteCatalyst()
            }

            return true
        }
        return false
    }
}
