/*
 * Shows a settings list with a big header row and one switch row that turns news push
 * notifications on or off for the logged-in customer. The switch state is read from the server
 * with APIGetPushSettingNews, and each change is sent with APIUpdPushSettingNews. A full-screen
 * progress is shown before these calls and dismissed in their callbacks. Turning the switch on
 * first runs setupNotify, which may start push registration, and then checks OS notification
 * permission. If permission is missing, a dialog either sets isOSSettingJump, so onResume
 * re-checks the permission on return, or uses the permission launcher created in onViewCreated,
 * whose callback stores the result and updates the server.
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
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPushSettingNews
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APIUpdPushSettingNews
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionBigHeaderRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class NewsNotifySettingFragment() : NGListFragment() {

    // Set when the user is sent to the OS notification settings; checked again in onResume
    var isOSSettingJump: Boolean = false
    /**
     * Flag strings sent to APIUpdPushSettingNews: "1" for on and "0" for off.
     */
    val ALERT_PUSH_ON = "1"
    val ALERT_PUSH_OFF = "0"
    /**
     * Assigned in createPermissionLauncher from onViewCreated, and passed to showSettingDialog
     * when the switch is turned on without permission.
     */
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    /**
     * Each pair is (row id, layout). onSetupRow and indexOf use the id, and rowLayoutID uses the
     * layout; for example, id 1 uses row_generic_switch.
     */
    private val ROWS = mutableListOf(
        0 to R.layout.row_section_big_header,
        1 to R.layout.row_generic_switch,
    )

    /**
     * Copied once at construction. ROWS must be declared above this line, because property
     * initializers run in order and getRows reads it.
     */
    private val rows = getRows()
    private fun getRows(): List<Pair<Int, Int>> {
        val l = mutableListOf<Pair<Int, Int>>()
        for (row in ROWS) {
            l.add(row)
        }
        return l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteCatalyst.shared.track("setting:premium_news:setting", "setting")

    }

    override val layoutID = R.layout.fragment_generic_list

    override fun numberOfRows(): Int {
        return rows.size
    }

    override fun rowLayoutID(index: Int): Int {
        return rows[index].second
    }

    override val noStripeColors = true

    override fun enableBackNavigation(): Boolean {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createPermissionLauncher()
    }


    override fun onResume() {
        super.onResume()
        // indexOf(1) gives the switch row's position. If that row view isn't available yet,
        // nothing is done.
        val switchRows = rowView(indexOf(1)) as? GenericSwitchRow ?: return
        if (isOSSettingJump) {

            // Cleared so that later resumes read the state from the server again instead of
            // re-checking OS permission.
            isOSSettingJump = false

            val pushPermissionSetting = PushPermissionSettingManager()
            // On return from the OS settings, the actual permission decides the switch and the
            // server flag, whatever the user chose before leaving.
            if (pushPermissionSetting.isMobileNotificationEnable(requireContext())) {
                switchRows.isChecked = true
                channelSet()
                setPushSettingAPI(ALERT_PUSH_ON)
            } else {
                switchRows.isChecked = false
                setPushSettingAPI(ALERT_PUSH_OFF)
            }
            reloadData()

        } else {
            // On a normal resume, the switch follows the server's stored flag; the callback
            // dismisses any progress that is showing.
            getPushSettingAPI(switchRows)
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        when (rows[index].first) {
            0 -> {
                val header = row as? NGSectionBigHeaderRow ?: return
                header.mainTitle = getLocalized("NewsNotifySetting")
            }
            1 -> {
                val m = row as? GenericSwitchRow ?: return
                // Shows the local preference at once, until the server response replaces it.
                m.isChecked = App.preferences.executionNotification
                val ctx = context ?: return
                // Dismissed in the getPushSettingAPI callback, on success or on error.
                App.showFullProgress(ctx)
                getPushSettingAPI(switchRow = m)
                m.switch?.setOnClickListener {
                    // Reads the switch state after the tap has toggled it.
                    val isChecked = m.switch?.isChecked ?: false
                    // Runs before the permission check, so any push registration starts in
                    // parallel with the dialog.
                    setupNotify(isChecked)
                    if (isChecked) {
                        val pushPermissionSetting = PushPermissionSettingManager()
                        if (!pushPermissionSetting.isMobileNotificationEnable(requireContext())) {
                            pushPermissionSetting.showSettingDialog(
                                requireActivity(), notificationPermissionLauncher
                            ) { result ->
                                if (result) {
                                    // Tells onResume to re-check permission when the user comes
                                    // back. The server is told "on" right away.
                                    this.isOSSettingJump = true
                                    App.showFullProgress(ctx)
                                    this.setPushSettingAPI(ALERT_PUSH_ON)
                                } else {
                                    // The dialog was declined, so the switch is reverted and the
                                    // server gets "off".
                                    m.switch?.isChecked = false
                                    App.showFullProgress(ctx)
                                    this.setPushSettingAPI(ALERT_PUSH_OFF)
                                }
                            }
                        } else {
                            // Permission is already present, so the news channel is created before
                            // "on" is sent.
                            channelSet()
                            App.showFullProgress(ctx)
                            this.setPushSettingAPI(ALERT_PUSH_ON)
                        }
                    } else {
                        App.showFullProgress(ctx)
                        this.setPushSettingAPI(ALERT_PUSH_OFF)
                    }

                }
                // setMainSwitch finds this row by this tag.
                m.tag = "memberNotifyInfo"
            }

        }
    }

    /**
     * Every row, header included, uses the section header height.
     */
    override fun heightForRow(index: Int): Int {
        return NGSectionHeaderRow.rowHeight
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String? {
        return getLocalized("NewsNotifySetting")
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        super.onTapLeftBarButton(toolbar, index)
    }

    /**
     * A single right button of type NONE, and onTapRightBarButton ignores taps.
     */
    override fun rightBarButtons(): List<BarButtonDefinition>? {
        return listOf(
            BarButtonDefinition(NGToolbar.BarButtonType.NONE)
        )
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

    }

    /**
     * Registers the news channel with a resource-defined id and name, high importance, public
     * lock-screen visibility and vibration. Registering the same id again keeps the settings the
     * user already chose for that channel.
     */
    private fun channelSet() {
        val notificationManager = NotificationManagerCompat.from(requireContext().applicationContext)

        val news_channel_ID = requireContext().getString(R.string.default_news_notification_channel_id)
        val news_channel_Name = requireContext().getString(R.string.default_news_notification_channel_name)
        val nChannel = NotificationChannel(news_channel_ID, news_channel_Name, NotificationManager.IMPORTANCE_HIGH)

        nChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        nChannel.enableVibration(true)

        notificationManager.createNotificationChannel(nChannel)
    }

    private fun getPushSettingAPI(switchRow: GenericSwitchRow) {
        // Needs a logged-in account, because loginAccount is force-unwrapped.
        APIGetPushSettingNews(App.loginAccount!!.customerNo).invoke { _, res, err ->
            App.dismissFullProgress()
            if (err != null) {
                App.showErrorMessage(context, err)
                return@invoke
            }

            // Only the first result row is used; an empty result or a row of another type leaves
            // the switch as it is.
            val row = res?.rows?.firstOrNull() as? APIGetPushSettingNews.Row ?: return@invoke

            val mainPushFlag = row.newsPushFlag

            switchRow.isChecked = mainPushFlag
        }
    }

    private fun setPushSettingAPI(pushflag: String) {
        // Only errors are handled; the switch keeps its current state whatever the outcome.
        APIUpdPushSettingNews(App.loginAccount!!.customerNo, pushflag).invoke { _, _, err ->
            App.dismissFullProgress()
            if (err != null) {
                App.showErrorMessage(context, err)
                return@invoke
            }

        }
    }

    private fun createPermissionLauncher() {
        notificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            val switchRows = rowView(indexOf(1)) as? GenericSwitchRow

            if (it) {
                // The permission result is kept in the global store, which saveRootStore persists
                // after either branch.
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, true)
                switchRows!!.isChecked = true
                App.showFullProgress(context)
                setPushSettingAPI(ALERT_PUSH_ON)
            } else {
                App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, false)
                switchRows!!.isChecked = false
                App.showFullProgress(context)
                setPushSettingAPI(ALERT_PUSH_OFF)
            }
            App.saveRootStore()
        }
    }

    /**
     * Linear search on the row id; returns -1 when no row has it. For example, indexOf(1) returns
     * 1 and indexOf(5) returns -1.
     */
    private fun indexOf(id: Int): Int {
        val size = rows.size
        for (i in 0 until size) {
            if (rows[i].first == id) {
                return i
            }
        }
        return -1
    }

    /**
     * Only switch rows tagged "memberNotifyInfo" are changed.
     */
    private fun setMainSwitch(isChecked: Boolean) {
        for (e in this.allRowViews().entries) {
            val mainNotifySwitch = e.value as? GenericSwitchRow ?: continue
            if (mainNotifySwitch.tag == "memberNotifyInfo") {
                mainNotifySwitch.switch?.isChecked = isChecked
            }
        }
    }

    private fun setupNotify(notify: Boolean) {
        if (App.isVillage) {
            return
        }
        // Registration is attempted only when no id is stored and the user is turning
        // notifications on.
        if (App.preferences.registationID == "" && notify) {
            val ctx = context ?: return
            App.showFullProgress(ctx)
            Push.register(ctx) { id ->
                if (id == null) {
                    App.dismissFullProgress()
                    App.showErrorMessage(ctx, "")
                    setMainSwitch(false)
                } else {
                    App.preferences.apply {
                        // The id is saved before server registration, so a later failure must
                        // clear it.
                        registationID = id
                    }.save(false)
                    // Only logged-in members register the device with the server. Otherwise the id
                    // is kept locally and the progress is dismissed.
                    if (App.isMemberLogin()) {
                        APISetDevice(id).invoke { _, _, err ->
                            App.dismissFullProgress()
                            if (err != null) {
                                App.preferences.apply {
                                    // Clearing the id lets the next switch-on retry the whole
                                    // registration.
                                    registationID = ""
                                }.save(false)
                                App.showErrorMessage(ctx, err)
                                setMainSwitch(false)
                            } else {
                                setMainSwitch(true)
                            }

                        }
                    } else {
                        App.dismissFullProgress()
                    }

                }
            }
        }

        // Runs at once, without waiting for the asynchronous registration above.
        refreshEnabled(notify)
    }


    /**
     * Enables or disables the buttons and switches of rows at index 3 and beyond. Rows before
     * index 3 are never touched.
     */
    private fun refreshEnabled(notify: Boolean) {
        val count = numberOfRows()
        for (i in 3 until count) {
            val row = rowView(i)
            if (row is ExecutionNotifySettingButtonRow) {
                row.button?.isEnabled = notify
            } else if (row is GenericSwitchRow) {
                row.switch?.isEnabled = notify
            }
        }
    }


}
