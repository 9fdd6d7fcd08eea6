/*
 * Shows the execution-notification settings list: a master switch, an explanatory text and a
 * button that cycles the notification style. The list is backed by the push setting on the server
 * and by App.preferences. Turning the switch on first checks OS notification permission, then
 * rebuilds the Android notification channel and sends "1" to the server; turning it off deletes
 * the current channel and sends "0". The row views hold the working values, and settingSave copies
 * them into preferences, so it has to run after a row changes. isOSSettingJump carries state
 * across a trip to the OS settings screen, and isApplyingServerSetting mutes the switch listener
 * while the server value is applied.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPushSetting
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APIUpdPushSetting
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionBigHeaderRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class ExecutionNotifySettingFragment : NGListFragment() {

    /**
     * Values passed as the push-state argument of APIUpdPushSetting.
     */
    val ALERT_PUSH_ON = "1"
    val ALERT_PUSH_OFF = "0"

    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Set when the permission dialog callback reports true; onResume consumes and clears it, so
     * the OS permission is re-read once after the user returns.
     */
    var isOSSettingJump = false
    /**
     * True only while getPushSettingAPI writes the server value into the switch, so the listener
     * returns at once and does not send that value straight back to the server.
     */
    private var isApplyingServerSetting = false

    override val layoutID = R.layout.fragment_generic_list

    /**
     * Each pair holds a row id, used by onSetupRow, heightForRow and indexOf, and the layout
     * inflated for that row.
     */
    private val ROWS: MutableList<Pair<Int, Int>> = mutableListOf(
        Pair(0, R.layout.row_section_big_header),
        Pair(1, R.layout.row_generic_switch),
        Pair(2, R.layout.row_notify_setting_text),
        Pair(3, R.layout.row_section_header),
        Pair(4, R.layout.row_execution_notify_setting_button),
        Pair(5, R.layout.row_section_header),
        Pair(6, R.layout.row_generic_switch),
        Pair(7, R.layout.row_generic_switch),
        Pair(8, R.layout.row_notify_setting_text),
        Pair(9, R.layout.row_section_header)
    )

    /**
     * Rows actually shown: with ids 5 to 8 removed, these are ids 0, 1, 2, 3, 4 and 9. Positions
     * therefore differ from ids (id 9 sits at position 5), and numberOfRows returns 6.
     */
    private val rows = ROWS
        .filter { it.first != 5 && it.first != 6 && it.first != 7 && it.first != 8 }

    override val noStripeColors = true

    override fun enableBackNavigation() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteCatalyst.shared.track("setting:execalert:setting", "setting")
    }

    override fun numberOfRows(): Int {
        return rows.size
    }

    override fun rowLayoutID(index: Int): Int {
        return rows[index].second
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registering here means the launcher exists before the switch listener can hand it to
        // showSettingDialog.
        createPermissionLauncher()
    }

    override fun onResume() {
        super.onResume()

        // Runs once after returning from the OS settings screen; the switch, the channel and the
        // server value follow whatever permission the user left there, and settingSave then stores
        // the switch state.
        if (isOSSettingJump) {
            isOSSettingJump = false
            val owner = rowView(indexOf(1)) as? GenericSwitchRow
            val pushPermissionSettingManager = PushPermissionSettingManager()
            if (pushPermissionSettingManager.isMobileNotificationEnable(requireContext())) {
                owner!!.isChecked = true
                // The channel is rebuilt before the server is told to send, so a channel with the
                // current style exists.
                channelReset()
                setPushSettingAPI(ALERT_PUSH_ON)
            } else {
                owner!!.isChecked = false
                setPushSettingAPI(ALERT_PUSH_OFF)
            }
            settingSave()
            reloadData()
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        when (rows[index].first) {
            0 -> {
                // 「通知機能設定」
                val theRow = (row as? NGSectionBigHeaderRow) ?: return
                theRow.mainTitle = getLocalized("ExecutionNotifySetting")
            }

            1 -> {
                // 「約定通知機能」
                val theRow = (row as? GenericSwitchRow) ?: return
                // Shows the stored value first; getPushSettingAPI below replaces it with the
                // server value, and its callback dismisses the progress shown here.
                theRow.isChecked = App.preferences.executionNotification

                val context = context ?: return
                App.showFullProgress(context)
                getPushSettingAPI(theRow)

                // スイッチの変更イベント通知を受信
                theRow.switch?.setOnCheckedChangeListener { _, _ ->
                    if (isApplyingServerSetting) return@setOnCheckedChangeListener
                    // チェック状態を取得
                    val checked = theRow.switch?.isChecked ?: false
                    // Called for both states: turning on may register the device for push, and
                    // either way it enables or disables the inputs below.
                    setupNotify(checked)
                    if (checked) {
                        val manager = PushPermissionSettingManager()
                        if (manager.isMobileNotificationEnable(requireContext())) {
                            channelReset()
                            App.showFullProgress(context)
                            setPushSettingAPI(ALERT_PUSH_ON)
                        } else {
                            // Without OS permission the server is not updated yet; the dialog
                            // callback decides, and the early return skips settingSave while the
                            // switch may still change.
                            manager.showSettingDialog(
                                requireActivity(),
                                notificationPermissionLauncher
                            ) {
                                if (it) {
                                    isOSSettingJump = true
                                    App.showFullProgress(context)
                                    setPushSettingAPI(ALERT_PUSH_ON)
                                } else {
                                    // Permission refused: resetting the switch also runs this
                                    // listener again with checked false, taking the off branch.
                                    theRow.switch?.isChecked = false
                                    App.showFullProgress(context)
                                    setPushSettingAPI(ALERT_PUSH_OFF)
                                }
                            }
                            return@setOnCheckedChangeListener
                        }
                    } else {
                        // Off: the channel id is the base string plus the current number, e.g.
                        // base + "3". The number is not advanced here, so a later channelReset
                        // deletes that id before creating base + "4".
                        val now = App.preferences.executionNotificationIdNumber
                        val notificationChannelId =
                            context.getString(R.string.default_execution_notification_channel_id) + now

                        val notificationManager =
                            context.getSystemService(NotificationManager::class.java)
                        notificationManager?.deleteNotificationChannel(notificationChannelId)

                        App.showFullProgress(context)
                        setPushSettingAPI(ALERT_PUSH_OFF)
                    }
                    settingSave()
                }
                // setMainSwitch finds the master switch by this tag.
                theRow.tag = "notify"
            }

            2 -> {
                // 「とあるテキスト」
                val theRow = (row as? NotifySettingTextRow) ?: return
                theRow.textLabel?.text = getLocalized("ExecutionNotifyMessage")
            }

            3 -> {
                // 「通知スタイル」
                val theRow = (row as? NGSectionHeaderRow) ?: return
                theRow.mainTitle = getLocalized("NotifyStyle")
            }

            4 -> {
                // （約定通知）ボタン
                val theRow = row as? ExecutionNotifySettingButtonRow ?: return
                theRow.titleLabel?.text = getLocalized("MSG_2204")
                theRow.doLabelIndent()
                // The row starts from the stored style; settingSave later copies the row's value
                // back.
                theRow.executionNotificationStyle =
                    App.preferences.executionNotificationStyle
                // The style can only be changed while notifications are on; refreshEnabled updates
                // this afterwards.
                theRow.button?.isEnabled = App.preferences.executionNotification
                theRow.button?.setOnClickListener {
                    // Cycles through ExecutionNotificationStyle.ITEMS, wrapping from the last
                    // index back to 0. channelReset then rebuilds the channel using the style it
                    // reads from this row.
                    theRow.executionNotificationStyle =
                        (theRow.executionNotificationStyle + 1) % ExecutionNotificationStyle.ITEMS.size
                    channelReset()
                    settingSave()
                }
            }

            6 -> {
                // 「バイブ」
                val theRow = (row as? GenericSwitchRow) ?: return
                theRow.mainTitleLabel?.text = getLocalized("Vibration")
                theRow.switch?.isEnabled = App.preferences.executionNotification
                theRow.isChecked = App.preferences.executionNotificationVibration
                theRow.doLabelIndent()
            }

            7 -> {
                // 「音」
                val theRow = (row as? GenericSwitchRow) ?: return
                theRow.mainTitleLabel?.text = getLocalized("Sound")
                theRow.switch?.isEnabled = App.preferences.executionNotification
                theRow.isChecked = App.preferences.executionNotificationSound
                theRow.doLabelIndent()
            }

            8 -> {
                val theRow = (row as? NotifySettingTextRow) ?: return
                theRow.textLabel?.text = getLocalized("MSG_2202")
                theRow.doLabelIndent()
            }
        }
    }

    override fun heightForRow(index: Int): Int {
        return when (rows[index].first) {
            // Section header ids get the shared header height; every other row is 45 dp.
            0, 3, 5, 9 -> NGSectionHeaderRow.rowHeight
            else -> 45.dpToPx()
        }
    }

    override fun titleType() = TitleType.TEXT
    override fun titleText() = getLocalized("ExecutionNotifySetting")

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        super.onTapLeftBarButton(toolbar, index)
        // Saving on back keeps preferences in step with what the rows show when the screen closes.
        settingSave()
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.NONE))
    }

    /**
     * Reads the first row of the server's push settings for the logged-in customer. Its flag
     * becomes the preference and the switch state, then the inputs are enabled to match and saved.
     * An error or an empty result dismisses progress and leaves the stored value and the switch as
     * they were.
     */
    private fun getPushSettingAPI(owner: GenericSwitchRow) {
        // プッシュ通知設定の取得
        APIGetPushSetting(App.loginAccount!!.customerNo).invoke { _, r, e ->
            App.dismissFullProgress()
            if (e != null) {
                App.showErrorMessage(context, e)
                return@invoke
            }

            val res = r?.rows?.firstOrNull()
            val row = (res as? APIGetPushSetting.Row) ?: return@invoke

            App.preferences.executionNotification = row.executionAlertFlag
            isApplyingServerSetting = true
            owner.isChecked = App.preferences.executionNotification
            isApplyingServerSetting = false
            refreshEnabled(App.preferences.executionNotification)
            settingSave()
        }
    }

    /**
     * Sends "1" or "0" for the execution alert; the callback only dismisses progress and reports
     * an error, so all local state is left to the caller.
     */
    private fun setPushSettingAPI(alterPushStateValue: String) {
        // プッシュ通知設定の更新
        APIUpdPushSetting(App.loginAccount!!.customerNo, alterPushStateValue)
            .invoke { _, _, e ->
                App.dismissFullProgress()
                if (e != null) {
                    App.showErrorMessage(context, e)
                    return@invoke
                }
            }
    }

    private fun createPermissionLauncher() {
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {
                val owner = rowView(indexOf(1)) as? GenericSwitchRow
                if (it) {
                    App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = true
                    owner!!.isChecked = true
                    channelReset()
                    App.showFullProgress(context)
                    setPushSettingAPI(ALERT_PUSH_ON)
                    settingSave()
                } else {
                    App.globalStore[StoreKeys.POST_NOTIFICATIONS_STATUS] = false
                    owner!!.isChecked = false
                    App.showFullProgress(context)
                    setPushSettingAPI(ALERT_PUSH_OFF)
                }
                App.saveRootStore()
            }
    }

    /**
     * Android does not let an existing channel's importance change, so a new style is applied by
     * deleting the current channel and creating one under a new id.
     */
    private fun channelReset() {
        val now = App.preferences.executionNotificationIdNumber
        val notificationChannelId =
            this.getString(R.string.default_execution_notification_channel_id) + now

        val notificationManager =
            requireContext().getSystemService(NotificationManager::class.java)
        notificationManager?.deleteNotificationChannel(notificationChannelId)

        // The counter is stored as a string and advanced by parsing it, e.g. "3" becomes "4"; the
        // new channel id is the base plus that value.
        App.preferences.executionNotificationIdNumber =
            (App.preferences.executionNotificationIdNumber.toInt() + 1).toString()
        val nowContext = App.preferences.executionNotificationIdNumber
        val row =
            (rowView(indexOf(4)) as? ExecutionNotifySettingButtonRow)
        // NONE creates a low-importance channel, and BANNER a high-importance one with public
        // lock-screen visibility and vibration. Any other style, or no row view, leaves no channel
        // under the new id.
        when (row?.executionNotificationStyle) {
            ExecutionNotificationStyle.NONE -> {
                val notificationManagerCompat =
                    NotificationManagerCompat.from(requireContext().applicationContext)
                notificationManagerCompat.createNotificationChannel(
                    NotificationChannel(
                        getString(R.string.default_execution_notification_channel_id) + nowContext,
                        getString(R.string.default_execution_notification_channel_name),
                        NotificationManagerCompat.IMPORTANCE_LOW
                    )
                )
            }

            ExecutionNotificationStyle.BANNER -> {
                val notificationManagerCompat =
                    NotificationManagerCompat.from(requireContext().applicationContext)
                val channelExecution = NotificationChannel(
                    getString(R.string.default_execution_notification_channel_id) + nowContext,
                    getString(R.string.default_execution_notification_channel_name),
                    NotificationManagerCompat.IMPORTANCE_HIGH
                )
                channelExecution.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                channelExecution.enableVibration(true)
                notificationManagerCompat.createNotificationChannel(channelExecution)
            }
        }
    }

    /**
     * Copies row states into preferences and then persists them; a lookup that yields no matching
     * row view leaves that preference untouched.
     */
    private fun settingSave() {
        // 通知機能設定（スイッチ）
        (rowView(indexOf(1)) as? GenericSwitchRow)
            ?.also {
                App.preferences.executionNotification = it.isChecked
            }
        // 通知スタイル（ボタン）
        (rowView(indexOf(4)) as? ExecutionNotifySettingButtonRow)
            ?.also {
                App.preferences.executionNotificationStyle = it.executionNotificationStyle
            }
        // バイブ
        (rowView(indexOf(6)) as? GenericSwitchRow)
            ?.also {
                App.preferences.executionNotificationVibration = it.isChecked
            }
        // 音
        (rowView(indexOf(7)) as? GenericSwitchRow)
            ?.also {
                App.preferences.executionNotificationSound = it.isChecked
            }

        App.preferences.saveExecutionNotification()
    }

    /**
     * Maps a row id to its position in rows, or -1 when the id is absent; e.g. id 9 gives 5.
     */
    private fun indexOf(id: Int): Int = rows.indexOfFirst { it.first == id }

    // メイン機能のスイッチを設定
    private fun setMainSwitch(flag: Boolean) {
        // Changing the switch this way runs its change listener, so the listener's on or off path
        // follows.
        allRowViews().forEach { (_, v) ->
            (v as? GenericSwitchRow)
                ?.let {
                    if (it.tag == "notify") {
                        it.switch?.isChecked = flag
                    }
                }
        }
    }

    private fun setupNotify(notify: Boolean) {
        // When App.isVillage is true, neither registration nor refreshEnabled runs. Registration
        // is only attempted when turning on with an empty stored ID; an existing ID goes straight
        // to refreshEnabled, which runs before any registration result arrives.
        if (App.isVillage) {
            return
        }
        // 登録ID
        if (App.preferences.registationID == "" && notify) {
            val context = context ?: return
            App.showFullProgress(context)
            // 端末の登録ID発行
            Push.register(context) {
                // A null ID means registration failed: the error is shown and the master switch is
                // turned off.
                if (it == null) {
                    // 端末の登録ID発行に失敗
                    App.dismissFullProgress()
                    App.showErrorMessage(context, "")
                    // メイン機能のチェックを外す
                    setMainSwitch(false)
                    return@register
                } else {
                    App.preferences.registationID = it
                    App.preferences.save(false)
                    // The device is sent to the server only for a logged-in member; otherwise the
                    // ID is just stored.
                    if (App.isMemberLogin()) {
                        // 端末の情報を設定
                        APISetDevice(it)
                            .invoke { _, _, e ->
                                App.dismissFullProgress()
                                if (e != null) {
                                    // Clearing the ID makes the next switch-on attempt register
                                    // again.
                                    App.preferences.registationID = ""
                                    App.preferences.save(false)
                                    App.showErrorMessage(context, e)
                                    // メイン機能のチェックを外す
                                    setMainSwitch(false)
                                    return@invoke
                                }
                                // メイン機能にチェック付け
                                setMainSwitch(true)
                            }
                    } else {
                        App.dismissFullProgress()
                    }
                }
            }
        }
        // 各入力設定
        refreshEnabled(notify)
    }

    // 各入力項目の有効無効設定
    private fun refreshEnabled(notify: Boolean) {
        (3 until numberOfRows()).forEach { i ->
            (rowView(i))?.let { row ->
                if (row is ExecutionNotifySettingButtonRow) {
                    // The loop starts at position 3, so the master switch and text are skipped.
                    // With the shown rows it covers ids 3, 4 and 9, and only button and switch
                    // rows are changed.
                    row.button?.isEnabled = notify
                } else if (row is GenericSwitchRow) {
                    row.switch?.isEnabled = notify
                }
            }
        }
    }
}
