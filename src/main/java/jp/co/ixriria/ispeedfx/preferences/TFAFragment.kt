/*
 * Drives a three-screen settings list for choosing between SMS and biometric second-factor
 * authentication, and for binding this device to the logged-in account. The single `stage` value
 * selects which row table feeds the list callbacks (count, layout, height, setup), and `setView`
 * swaps the table and reloads. Stage 1 shows the current method and device, stage 2 offers the two
 * methods, and stage 3 shows a notice that must be scrolled to its end before its confirm button
 * enables. Server state is read by `sendAPIGetTFASetting` and written by three `APIUpdTFASetting`
 * senders, and each of these four calls `stopAPI` first. Choosing biometrics runs a chain:
 * name-change call, account-binding dialogs, notification permission, push registration, then the
 * biometric update, which ends by re-reading the setting and returning to stage 1.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.PublicKey

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BiometricPromptManager
import jp.co.ixriria.ispeedfx.RSAKeyPair
import jp.co.ixriria.ispeedfx.alert.PushPermissionSettingManager
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetTFASetting
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APIUpdTFASetting
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.push.Push

class TFAFragment : NGListFragment() {
    var title: TextView? = null
    /**
     * Set when the user chooses to leave for the OS notification settings from a settings dialog;
     * `onResume` consumes it once on return.
     */
    var isOSSettingJump = false
    /**
     * Replaced by a fresh instance in `serverCommunication` before each run, because an AsyncTask
     * instance can be executed only once.
     */
    var serverCommunicationTask = ServerCommunicationTask()

    // 自分の口座に紐付いた別端末の場合のエラーコード
    val NOT_MY_DEVICE_COMBINED_MY_ACCOUNT_ERROR = 1115

    // 端末が別の口座に紐付いている場合のエラーコード
    val MY_DEVICE_COMBINED_OTHER_ACCOUNT_ERROR = 1117

    /**
     * Each pair is (row code, layout id). `rowLayoutID` returns the layout, while stage setup and
     * `heightForRow` switch on the code. Codes 1 and 3 are section headers and get
     * `NGSectionHeaderRow.rowHeight`; the rest get 45dp.
     */
    private val ROWS1 = mutableListOf(
        Pair(0, R.layout.row_tfa_setting_text),
        Pair(1, R.layout.row_section_header),
        Pair(2, R.layout.row_tfa_setting_button),
        Pair(3, R.layout.row_section_header),
        Pair(4, R.layout.row_tfa_setting_device_text))

    /**
     * Index 0 is the SMS row and index 1 the biometric row; this order must match `SELECTOR` and
     * the 0/1 cases in `onSelectRow`.
     */
    private val ROWS2 = mutableListOf(
        Pair(0, R.layout.row_generic),
        Pair(1, R.layout.row_generic))

    /**
     * Single row whose height `heightForRow` sets to the fragment view height minus the toolbar,
     * so the notice fills the screen.
     */
    private val ROWS3 = mutableListOf(
        Pair(0, R.layout.row_tfa_method_scroll)
    )

    /**
     * Each access returns a new read-only copy, so `rows` keeps the snapshot taken when `setView`
     * ran.
     */
    private val rows1: List<Pair<Int, Int>>
        get() = ROWS1.toList()

    private val rows2: List<Pair<Int, Int>>
        get() = ROWS2.toList()

    private val rows3: List<Pair<Int, Int>>
        get() = ROWS3.toList()

    /**
     * `stage` and `rows` must always change together; after initialisation only `setView` assigns
     * them.
     */
    private var stage = TFAStage.stage1
    private var rows = this.rows1
    /**
     * Updated from the name-change response and read by `checkRegister` and the binding dialogs to
     * decide which dialog, if any, comes before push registration.
     */
    private var isMyAccountCombined = true
    private var isOtherAccountCombined = false

    /**
     * Holds the method name from the server. Stage 1 shows it on its button, and
     * `sendAPIGetTFASetting` compares it with the localized labels to derive `mode`.
     */
    var getTFASettingName = ""
    var getDeviceName = ""

    /**
     * `stage2` takes each row label by list index, so the order here decides which row is SMS and
     * which is biometric.
     */
    val SELECTOR = listOf(
        Pair(1, getLocalized("TFASettingSMS")),
        Pair(2, getLocalized("TFASettingBiometric"))
    )

    enum class TFAStage {
        stage1,
        stage2,
        stage3
    }

    /**
     * Decides which stage 2 row shows a check mark and whether tapping the SMS row asks for
     * confirmation.
     */
    enum class TFAMode {
        SMS,
        BIOMETRIC
    }

    /**
     * Becomes true only when `canAuthenticate` returns BIOMETRIC_SUCCESS; every other result
     * leaves it false. While false, the biometric row shows a note and ignores taps.
     */
    private var isBiometricSupportDevice = false

    var mode = TFAMode.SMS

    /**
     * Assigned in `onViewCreated`; reading it before that throws
     * UninitializedPropertyAccessException. Every permission dialog path passes it on.
     */
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Set in stage 3 to the confirm-button area height plus the scroll view height.
     */
    var rowHeight = 0

    /**
     * Kept so that each stage 3 bind removes the previous global-layout listener before adding a
     * new one, so listeners do not pile up across reloads.
     */
    private var noticeLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Captured while stage 1 rows are bound, so the settings callback can update the visible texts
     * in place; null until then.
     */
    var TFASettingNameButton: Button? = null
    var deviceNameText: TextView? = null

    /**
     * Request object and invocation id for each call; `stopAPI` stops both pairs and resets them
     * to null and 0.
     */
    var getTFASettingAPI: APIGetTFASetting? = null
    var getTFASettingInvokeID: Int = 0

    var updTFASettingAPI: APIUpdTFASetting? = null
    var updTFASettingInvokeID: Int = 0

    companion object {
        /**
         * Notice text shared by every instance. It is written by the background task and read by
         * stage 3, where an empty string means it is unavailable.
         */
        var tfaImportantNotice = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ビューへの参照を初期化
        title = this.view?.findViewById(androidx.media.R.id.title)

        // Biometrics(生体認証)対応デバイスの確認
        val biometricManager = BiometricManager.from(requireContext())
        // Only BIOMETRIC_SUCCESS enables biometrics. The empty branches and the explicit false
        // assignments all leave the flag at its default false.
        when (biometricManager.canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                isBiometricSupportDevice = true
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> {}
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> {} // Biometricsに対応していない
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                isBiometricSupportDevice = false
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                isBiometricSupportDevice = false
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
                isBiometricSupportDevice = false
            BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED -> {} // 対応状態をセットできていない
        }

        // Passing false makes the callback fill the name, mode and device fields without calling
        // `setView`, since the list already starts at stage 1.
        sendAPIGetTFASetting(false)

        // 2段階認証で使用するお知らせメッセージを取得
        try {
            // `getValue` throws NoSuchElementException when the key is absent; the catch then
            // leaves the notice empty, so stage 3 will show MSG_1100.
            serverCommunication(App.URLs.getValue("2FA_IMPORTANT_NOTICE"))
        } catch (e: Exception) {
            tfaImportantNotice = ""
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        title = view.findViewById(androidx.media.R.id.title)
        // The launcher is created here, before any dialog from a row tap or API callback can hand
        // it to `showSettingDialog`.
        createPermissionLauncher()
    }

    override fun onResume() {
        super.onResume()

        // OS設定から戻ってきた後のジャンプ処理
        if (this.isOSSettingJump) {
            // Cleared before anything else, so a later resume without another trip to the OS
            // settings does not repeat this check.
            this.isOSSettingJump = false

            val pushPermissionSettingManager = PushPermissionSettingManager()

            // OSの通知設定が登録されているかの判定
            if (pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
                this.registerPush()
            } else {
                // The callback's true means the user chose to go to the settings again, so the
                // flag is re-armed. False abandons the chain and re-reads the setting, which
                // returns the list to stage 1.
                pushPermissionSettingManager.showSettingDialog(requireContext(), notificationPermissionLauncher, true) {
                    if (it) {
                        this.isOSSettingJump = true
                    } else {
                        sendAPIGetTFASetting(true)
                    }
                }
                // The chain pauses here on a user choice, so the full-screen progress from the
                // confirm tap is removed.
                App.dismissFullProgress()
            }
        }
    }

    override fun numberOfRows(): Int {
        return this.rows.size
    }

    override fun rowLayoutID(index: Int): Int {
        return this.rows[index].second
    }

    /**
     * Every row bind is routed by the current stage, so `stage` must already match `rows` when
     * `reloadData` runs.
     */
    override fun onSetupRow(row: NGListRow, index: Int) {
        when (this.stage) {
            TFAStage.stage1 -> this.stage1(row, index)
            TFAStage.stage2 -> this.stage2(row, index)
            TFAStage.stage3 -> this.stage3(row, index)
        }
    }

    fun stage1(row: NGListRow, index: Int) {
        this.title?.text = titleText()
        val code = this.rows[index].first
        val data = row

        when (code) {
            0 -> {
                // A row whose class does not match its code is left untouched.
                data as? TFASettingTextRow ?: return
                data.textLabel?.text = getLocalized("TFASettingDisplayMessage1")
            }
            1 -> {
                data as? NGSectionHeaderRow ?: return
                data.mainTitle = getLocalized("TFASettingDisplayTitle2")
            }
            2 -> {
                data as? TFASettingButtonRow ?: return
                TFASettingNameButton = data.button
                // This is empty until the first settings response arrives; the callback then
                // writes the button through `TFASettingNameButton`.
                data.button?.text = getTFASettingName
                data.button?.setOnClickListener {
                    this.setView(TFAStage.stage2)
                }
            }
            3 -> {
                data as? NGSectionHeaderRow ?: return
                data.mainTitle = getLocalized("TFASettingDisplayMessage2")
            }
            4 -> {
                data as? TFASettingDeviceTextRow ?: return
                deviceNameText = data.textLabel
                // Like the button, this shows the cached value, and the settings callback
                // overwrites it through `deviceNameText`.
                data.textLabel?.text = getDeviceName
            }
        }
    }

    fun stage2(row: NGListRow, index: Int) {
        this.title?.text = titleText()
        // `tag` stores the row index, and the label is chosen by that same index from `SELECTOR`.
        val data = row as? GenericRow ?: return
        data.mainTitle = SELECTOR[index].second
        data.tag = index
        // The branch is chosen by comparing the label with the localized strings, so both labels
        // must stay distinct for the check marks to be right.
        when (data.mainTitle) {
            (getLocalized("TFASettingSMS")) -> {
                if (this.mode == TFAMode.SMS) {
                    data.accessory = GenericRow.AccessoryType.CHECK
                } else {
                    data.accessory = GenericRow.AccessoryType.NONE
                }
            }
            (getLocalized("TFASettingBiometric")) -> {
                // The note only informs the user; `onSelectRow` is what actually ignores taps
                // while the flag is false.
                if (!this.isBiometricSupportDevice) {
                    data.subTitle = getLocalized("TFASettingNoDeviceSupported")
                }
                data.subTitleLabel?.setTextSize(dpToPxFloat(4))
                if (mode == TFAMode.BIOMETRIC) {
                    data.accessory = GenericRow.AccessoryType.CHECK
                } else {
                    data.accessory = GenericRow.AccessoryType.NONE
                }
            }
        }
    }

    fun stage3(row: NGListRow, index: Int) {
        this.title?.text = titleText()
        val code = this.rows[index].first
        val data = row as? TFAMethodScrollRow ?: return
        var confirmButtonHeight = 0

        when (code) {
            0 -> {
                // The button starts grey and disabled; only the layout or scroll checks below turn
                // it red and enabled.
                data.button?.text = getLocalized("TFASettingButtonConfirm")
                data.button?.setTextColor(Color.parseColor("#000000"))
                data.button?.setBackgroundColor(Color.parseColor("#D3D3D3"))
                data.button?.isEnabled = false

                // An empty notice means the fetch failed or has not finished yet; the error is
                // shown and the button stays disabled.
                if (tfaImportantNotice == "") {
                    this.showErrorMessage(getLocalized("MSG_1100"))
                    return
                }
                data.textLabel?.text = tfaImportantNotice

                // レイアウト確定後に、確認ボタンが押せるか制御
                val viewTreeObserver = data.scrollView?.viewTreeObserver
                if (viewTreeObserver != null) {
                    // Runs after layout, so the heights are real. `scrollDifference` is the inner
                    // height minus the viewport height, which is the largest scroll offset. For
                    // example, with 1500px of content in a 1000px viewport it is 500, and
                    // scrolling to y = 500 enables the button.
                    val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                        val scrollViewHeight = data.scrollView?.height
                        val scrollLayoutHeight = data.scrollInnerLayout?.height
                        val scrollDifference = scrollLayoutHeight!! - scrollViewHeight!! // scrollViewのスクロール値取得

                        // 文章短い場合は、スクロールせずに押せるようにしたい
                        if (scrollViewHeight >= scrollLayoutHeight) {
                            data.button?.setTextColor(Color.parseColor("#FFFFFF"))
                            data.button?.setBackgroundColor(Color.parseColor("#D4181F"))
                            data.button?.isEnabled = true
                        }
                        data.scrollView?.setOnScrollListener(object : ScrollViewWithListener.OnScrollChangedListener {
                            override fun onScrollChanged(
                                x: Int,
                                y: Int,
                                oldX: Int,
                                oldY: Int
                            ) {
                                if (y == scrollDifference) {
                                    data.button?.setTextColor(Color.parseColor("#FFFFFF"))
                                    data.button?.setBackgroundColor(Color.parseColor("#D4181F"))
                                    data.button?.isEnabled = true
                                }
                            }
                        })
                    }
                    // Removes the listener from any earlier bind before registering this one and
                    // remembering it for the next bind.
                    this.noticeLayoutListener?.let { viewTreeObserver.removeOnGlobalLayoutListener(it) }
                    this.noticeLayoutListener = layoutListener
                    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
                }
                // These heights are read during the bind, before the layout listener runs.
                confirmButtonHeight = data.tfaConfirmButtonLayout!!.height
                this.rowHeight = confirmButtonHeight + data.scrollView!!.height
                // Confirm starts the binding chain: name-change call, then `checkRegister`
                // dialogs, permission, push registration, and the biometric update.
                data.button?.setOnClickListener {
                    App.showFullProgress(context)
                    sendAPIUpdTFASettingNameChange()
                }
            }
        }
    }

    /**
     * Stops both the request objects and their invocations by id through the inherited
     * `stopAPI(Int)`. The ids are reset so a second call does nothing extra.
     */
    fun stopAPI() {
        this.getTFASettingAPI?.stop()
        this.getTFASettingAPI = null
        this.stopAPI(this.getTFASettingInvokeID)
        this.getTFASettingInvokeID = 0

        this.updTFASettingAPI?.stop()
        this.updTFASettingAPI = null
        this.stopAPI(this.updTFASettingInvokeID)
        this.updTFASettingInvokeID = 0
    }

    override fun onSelectRow(index: Int) {
        super.onSelectRow(index)
        // Only stage 2 reacts to row taps. Stage 1 uses its button listener and stage 3 its
        // confirm button.
        when (this.stage) {
            TFAStage.stage1 -> {}
            TFAStage.stage2 -> {
                when (index) {
                    0 -> {
                        when (this.mode) {
                            TFAMode.SMS -> {}
                            TFAMode.BIOMETRIC -> {
                                // Switching from biometrics back to SMS first asks for
                                // confirmation; tapping SMS while already on SMS does nothing.
                                changeSMSDialog()
                            }
                        }
                    }
                    1 -> {
                        // On a supported device both modes open the notice screen, so a biometric
                        // user can register again. On an unsupported device the tap does nothing.
                        if (this.isBiometricSupportDevice) {
                            when (this.mode) {
                                TFAMode.SMS -> {
                                    this.setView(TFAStage.stage3)
                                }
                                TFAMode.BIOMETRIC -> {
                                    this.setView(TFAStage.stage3)
                                }
                            }
                        }
                    }
                }
            }
            TFAStage.stage3 -> {}
        }
    }

    override fun heightForRow(index: Int): Int {
        when (this.stage) {
            TFAStage.stage1 -> {
                return when (this.rows[index].first) {
                    1,3 -> {
                        NGSectionHeaderRow.rowHeight
                    } else -> dpToPx(45)
                }
            }
            TFAStage.stage2 -> return when (this.rows[index].first) {
                else -> dpToPx(45)
            }
            TFAStage.stage3 -> return when (this.rows[index].first) {
                else -> this.requireView().height - this.toolbar!!.height
            }
        }
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    /**
     * Stages 2 and 3 share a title; stage setup writes this text into `title` on every row bind.
     */
    override fun titleText(): String {
        return when (this.stage) {
            TFAStage.stage1 -> getLocalized("TFASettingDisplayTitle1")
            TFAStage.stage2 -> getLocalized("TFASettingDisplayTitle2")
            TFAStage.stage3 -> getLocalized("TFASettingDisplayTitle2")
        }
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        when (this.stage) {
            TFAStage.stage1 -> finish()
            // Back from stage 2 goes through the server: the callback re-reads the setting and
            // only then returns to stage 1. Back from stage 3 switches locally.
            TFAStage.stage2 -> sendAPIGetTFASetting(true)
            TFAStage.stage3 -> this.setView(TFAStage.stage2)
        }
    }

    override val noStripeColors: Boolean get() {
        return true
    }

    /**
     * Each branch sets the stage before its rows and then reloads with true, so every row is bound
     * again under the new stage.
     */
    fun setView(stage: TFAStage) {
        when (stage) {
            TFAStage.stage1 -> {
                this.stage = TFAStage.stage1
                this.rows = this.rows1
                this.reloadData(true)
            }
            TFAStage.stage2 -> {
                this.stage = TFAStage.stage2
                this.rows = this.rows2
                this.reloadData(true)
            }
            TFAStage.stage3 -> {
                this.stage = TFAStage.stage3
                this.rows = this.rows3
                this.reloadData(true)
            }
        }
    }

    /**
     * Checks run in a fixed order: a device bound to another account first, then a device not
     * bound to this account, then the OS notification permission. Each dialog branch returns, and
     * its buttons continue the chain.
     */
    fun checkRegister() {
        if (this.isOtherAccountCombined) {
            otherCombinedDialog()
            return
        }
        if (!this.isMyAccountCombined) {
            notMineCombinedDialog()
            return
        }

        val pushPermissionSettingManager = PushPermissionSettingManager()
        // OSの通知設定が登録されているかの判定
        if (pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
            // 登録
            this.registerPush()
        } else {
            // OSの通知設定が無効のときは確認ポップアップを表示する
            pushPermissionSettingManager.showSettingDialog(requireContext(), this.notificationPermissionLauncher, true) {
                if (it) {
                    this.isOSSettingJump = true
                } else {
                    sendAPIGetTFASetting(true)
                }
            }
            // Progress is removed while the settings dialog waits for the user.
            App.dismissFullProgress()
        }

    }

    fun otherCombinedDialog() {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getLocalized("TFASettingDialogMessage1") + " (" + App.loginID +") ?")
            setPositiveButton(getLocalized("TFASettingButtonYes")) { _, _ ->
                if (!this@TFAFragment.isMyAccountCombined) {
                    notMineCombinedDialog()
                    return@setPositiveButton
                }
                val pushPermissionSettingManager = PushPermissionSettingManager()
                if (pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
                    this@TFAFragment.registerPush()
                } else {
                    pushPermissionSettingManager.showSettingDialog(requireContext(), this@TFAFragment.notificationPermissionLauncher, true) {
                        if (it) {
                            this@TFAFragment.isOSSettingJump = true
                        } else {
                            sendAPIGetTFASetting(true)
                        }
                    }
                    App.dismissFullProgress()
                }
            }
            // Declining shows a confirmation, and its only button re-reads the setting, which
            // returns to stage 1.
            setNegativeButton(getLocalized("TFASettingButtonNo")) { _, _ ->
                AlertDialog.Builder(requireContext()).apply {
                    setMessage(getLocalized("TFASettingDialogMessage3_1"))
                    setPositiveButton(getLocalized("TFASettingButtonConfirm")) { _, _ ->
                        this@TFAFragment.sendAPIGetTFASetting(true)
                    }
                    setCancelable(false)
                    show()
                }
            }
            setCancelable(false)
            show()
        }
    }

    fun notMineCombinedDialog() {
        AlertDialog.Builder(requireContext()).apply {
            // The message wraps the login id between two localized halves.
            setMessage(getLocalized("TFASettingDialogMessage2_1") + " (" + App.loginID + ") " + getLocalized("TFASettingDialogMessage2_2"))
            // Accepting continues straight to the permission check and push registration.
            setPositiveButton(getLocalized("TFASettingButtonYes")) { _, _ ->
                val pushPermissionSettingManager = PushPermissionSettingManager()
                if (pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
                    this@TFAFragment.registerPush()
                } else {
                    pushPermissionSettingManager.showSettingDialog(requireContext(), this@TFAFragment.notificationPermissionLauncher, true) {
                        if (it) {
                            this@TFAFragment.isOSSettingJump = true
                        } else {
                            sendAPIGetTFASetting(true)
                        }
                    }
                    App.dismissFullProgress()
                }
            }
            setNegativeButton(getLocalized("TFASettingButtonNo")) { _, _ ->
                AlertDialog.Builder(requireContext()).apply {
                    setMessage(getLocalized("TFASettingDialogMessage3_2"))
                    setPositiveButton(getLocalized("TFASettingButtonConfirm")) { _, _ ->
                        this@TFAFragment.sendAPIGetTFASetting(true)
                    }
                    setCancelable(false)
                    show()
                }
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * Two-step consent: Allow at either step registers push, and a second refusal re-reads the
     * setting and returns to stage 1.
     */
    fun notUsedPushNotificationDialog() {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getLocalized("TFASettingDialogMessage4"))
            setPositiveButton(getLocalized("TFASettingButtonAllow")) { _, _ ->
                this@TFAFragment.registerPush()
            }
            setNegativeButton(getLocalized("TFASettingButtonNotAllow")) { _, _ ->
                AlertDialog.Builder(requireContext()).apply {
                    setMessage(getLocalized("TFASettingDialogMessage5"))
                    setPositiveButton(getLocalized("TFASettingButtonAllow")) { _, _ ->
                        this@TFAFragment.registerPush()
                    }
                    setNegativeButton(getLocalized("TFASettingButtonNotAllow")) { _, _ ->
                        this@TFAFragment.sendAPIGetTFASetting(true)
                    }
                    setCancelable(false)
                    show()
                }
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * Confirm sends the SMS update; Cancel leaves the mode and the screen unchanged.
     */
    fun changeSMSDialog() {
        AlertDialog.Builder(requireContext()).apply {
            setMessage(getLocalized("TFASettingDialogMessage6"))
            setPositiveButton(getLocalized("TFASettingButtonConfirm")) { _, _ ->
                // SMS認証方式に変更
                this@TFAFragment.sendAPIUpdTFASettingSMS()
            }
            setNegativeButton(getLocalized("TFASettingButtonCancel")) { _, _ ->
                // 何もしない
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * Does nothing when there is no logged-in customer number. Otherwise, every reply first
     * removes the progress overlay. An error shows the code and message and forces stage 1.
     */
    fun sendAPIGetTFASetting(isReturnStage1: Boolean) {
        stopAPI()
        App.loginAccount?.customerNo?.let {
            this.getTFASettingAPI = APIGetTFASetting(it)

            this.getTFASettingAPI?.invoke { _, result, error ->
                App.dismissFullProgress()

                if (error != null) {
                    App.showErrorMessage(context, "${result?.errorCode}\n$error")
                    this.setView(TFAStage.stage1)
                    return@invoke
                }

                // A missing result or an empty row list ends the callback without any change or
                // message.
                val row = result?.rows?.firstOrNull() as? APIGetTFASetting.Row ?: return@invoke

                this.getTFASettingName = row.tfaSettingName
                this.TFASettingNameButton?.let { button ->
                    button.text = this.getTFASettingName

                    // A name equal to the SMS label selects SMS and one equal to the biometric
                    // label selects BIOMETRIC; any other name leaves `mode` as it was.
                    if (this.getTFASettingName == getLocalized("TFASettingSMS")) {
                        this.mode = TFAMode.SMS
                    } else if(this.getTFASettingName == getLocalized("TFASettingBiometric")) {
                        this.mode = TFAMode.BIOMETRIC
                    }
                }

                this.deviceNameText?.let { textView ->
                    if (row.deviceName != "") {
                        this.getDeviceName = row.deviceName
                        textView.text = this.getDeviceName
                    } else {
                        // デバイスが登録されていない→「未登録」表示
                        this.getDeviceName = getLocalized("TFASettingNoDeviceCombined")
                        textView.text = this.getDeviceName
                    }
                }
                // True from every path except the first fetch in `onCreate`, which is already on
                // stage 1.
                if (isReturnStage1) {
                    this.setView(TFAStage.stage1)
                }
            }
        }
    }

    fun sendAPIUpdTFASettingBIO() {
        stopAPI()
        // A new RSA key pair is created on each call, and its public key is sent Base64-encoded.
        val keyPair = RSAKeyPair()
        keyPair.createKeyPair()
        val publicKey = keyPair.keyEncodeBase64(keyPair.publicKey as PublicKey)
        val registrationID = App.preferences.registationID

        // Without a push registration ID, `registerPush` fetches one and calls this method again.
        if (registrationID == "") {
            registerPush()
        } else {
            this.updTFASettingAPI = APIUpdTFASetting(
                App.loginAccount!!.customerNo,
                "1",
                registrationID,
                "2",
                publicKey,
                TradeChannelCode.SMART_PHONE,
                TradeChannelDetailCode.ANDROID
            )

            this.updTFASettingAPI?.invoke { _, result, error ->
                if (error != null) {
                    App.showErrorMessage(context, "${result?.errorCode}\n$error")
                    return@invoke
                }
                // On success the old biometric key is deleted and the encryption prompt is run,
                // then the setting is re-read and the list returns to stage 1. Errors show a
                // message and stop the chain.
                BiometricPromptManager().deleteKey()
                BiometricPromptManager().encryptPrompt()
                this.sendAPIGetTFASetting(true)
            }
        }
    }

    fun sendAPIUpdTFASettingSMS() {
        stopAPI()
        val keyPair = RSAKeyPair()
        // Only a stored key pair that loads is used; otherwise the method returns without sending
        // a request.
        if (keyPair.load()) {
            val publicKey = keyPair.keyEncodeBase64(keyPair.publicKey as PublicKey)
            val registrationID = App.preferences.registationID
            this.updTFASettingAPI = APIUpdTFASetting(
                App.loginAccount!!.customerNo,
                "1",
                registrationID,
                "1",
                publicKey,
                TradeChannelCode.SMART_PHONE,
                TradeChannelDetailCode.ANDROID
            )

            this.updTFASettingAPI?.invoke { _, result, error ->
                if (error != null) {
                    App.showErrorMessage(context, "${result?.errorCode}\n$error")
                    return@invoke
                }
                this.sendAPIGetTFASetting(true)
            }
        }
    }

    fun sendAPIUpdTFASettingNameChange() {
        stopAPI()
        val keyPair = RSAKeyPair()
        // A stored key pair is required. Without one, the device is treated as not bound to this
        // account, and `checkRegister` shows that dialog.
        if (keyPair.load()) {
            val publicKey = keyPair.keyEncodeBase64(keyPair.publicKey as PublicKey)
            this.updTFASettingAPI = APIUpdTFASetting(
                App.loginAccount!!.customerNo,
                "2",
                App.preferences.registationID,
                null,
                publicKey,
                TradeChannelCode.SMART_PHONE,
                TradeChannelDetailCode.ANDROID
            )

            this.updTFASettingAPI?.invoke { _, result, error ->

                // 端末紐付処理

                if (error != null) {
                    // Only codes 1115 and 1117 continue to `checkRegister`, each setting one flag.
                    // Any other error shows the message and stops the chain.
                    val errorCode = result?.errorCode
                    if (errorCode == this.NOT_MY_DEVICE_COMBINED_MY_ACCOUNT_ERROR) {
                        this.isMyAccountCombined = false
                    } else if (errorCode == this.MY_DEVICE_COMBINED_OTHER_ACCOUNT_ERROR) { // 該当デバイス紐付け済の場合
                        this.isOtherAccountCombined = true
                    } else {
                        App.showErrorMessage(context, error)
                        return@invoke
                    }
                } else {
                    // Success clears both flags, so `checkRegister` goes straight to the
                    // permission check.
                    this.isOtherAccountCombined = false
                    this.isMyAccountCombined = true
                }

                // 生体認証対応デバイス紐付け確認ダイアログ、決定とダイアログ非表示で処理分岐
                checkRegister()
            }
        } else {
            this.isMyAccountCombined = false

            checkRegister()
        }
    }

    fun registerPush() {
        // When `App.isVillage` is set, nothing is registered and the chain stops here.
        if (App.isVillage) {
            return
        }
        // A saved registration ID skips push registration and goes straight to the biometric
        // update.
        if (App.preferences.registationID != "") {
            sendAPIUpdTFASettingBIO()
        } else { // 通知登録IDを取得してから登録
            Push.register(requireContext()) {
                // A null ID from `Push.register` means registration failed; progress is removed
                // and an error dialog is shown.
                if (it == null) {
                    App.dismissFullProgress()
                    App.showErrorMessage(context, "")
                } else {
                    // The ID is saved before the device call, and it is cleared again if
                    // `APISetDevice` fails, so the next attempt registers afresh.
                    App.preferences.registationID = it
                    App.preferences.save(false)

                    // The biometric update runs only for a member login after `APISetDevice`
                    // succeeds; otherwise the chain stops after removing progress.
                    if (App.isMemberLogin()) {
                        APISetDevice(it).invoke { _, _, error ->
                            App.dismissFullProgress()
                            if (error != null) {
                                App.preferences.registationID = ""
                                App.preferences.save(false)
                                App.showErrorMessage(context, error)
                                return@invoke
                            }
                            sendAPIUpdTFASettingBIO()
                        }
                    } else {
                        App.dismissFullProgress()
                    }
                }
            }
        }
    }

    private fun createPermissionLauncher() {
        // Either way the permission result is stored in the global store and persisted by
        // `saveRootStore`. A grant continues to push registration, and a denial reopens the
        // settings dialog with the same launcher.
        this.notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            if (it) {
                App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = true
                this.registerPush()
            } else {
                App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = false
                // OSの通知設定が無効のときは確認ポップアップを表示する
                val pushPermissionSettingManager = PushPermissionSettingManager()
                pushPermissionSettingManager.showSettingDialog(requireContext(), notificationPermissionLauncher, true) {
                    if (it) {
                        this.isOSSettingJump = true
                    } else {
                        sendAPIGetTFASetting(true)
                    }
                }
            }
            App.saveRootStore()
        }
    }

    fun serverCommunication(url: String?) {
        // Null or empty URL clears the notice and skips the network call.
        if (url.isNullOrEmpty()) {
            tfaImportantNotice = ""
            return
        } else {
            this.serverCommunicationTask = ServerCommunicationTask()
            this.serverCommunicationTask.execute(url)
        }
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }

    /**
     * Fetches the notice off the main thread and writes the text straight into the companion
     * field. It reports "Success" both after a read and after an exception, which it handles by
     * clearing the notice.
     */
    class ServerCommunicationTask : AsyncTask<String, Int, String>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: String): String {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(params[0])
                conn = url.openConnection() as HttpURLConnection
                conn.useCaches = false
                conn.defaultUseCaches = false
                conn.allowUserInteraction = false
                conn.doInput = true
                // POST with no request body; the response body is the notice text.
                conn.requestMethod = "POST"
                conn.connectTimeout = HttpGetClient.TIMEOUT_MILLIS
                conn.readTimeout = HttpGetClient.TIMEOUT_MILLIS
                conn.connect() // コネクションを取得

                // レスポンスデータを取得
                val br = BufferedReader(InputStreamReader(conn.inputStream))

                // `i` is the 1-based number of the current line. It is compared with `max` so that
                // no newline follows the last line. For example, the lines "a", "b", "c" give max
                // 3 and the text "a\nb\nc".
                var i = 1
                val messageText = StringBuilder()
                // コンテンツ行単位で取得
                val line = br.use { it.readLines() }
                val max = line.size

                for (s in line) {
                    // contentがnullじゃなければメッセージとして表示
                    if (s != null) {
                        messageText.append(s)
                        // 行末チェック
                        if (i != max) {
                            messageText.append("\n")
                        }
                    }
                    i++
                }
                br.close()
                // The field is written from the background thread; stage 3 reads it later on the
                // main thread.
                tfaImportantNotice = messageText.toString()
            } catch (e: Exception) {
                tfaImportantNotice = ""
                return "Success"
            } finally {
                conn?.disconnect()
            }
            return "Success"
        }

        override fun onProgressUpdate(vararg values: Int?) {
        }

        override fun onPostExecute(result: String?) {
            // Both comparison branches are empty, so every result just removes the progress
            // overlay on the main thread.
            if (result == "Success") {
            } else if (result == "Error") {
            }
            App.dismissFullProgress()
        }

        override fun onCancelled() {
        }
    }
}
