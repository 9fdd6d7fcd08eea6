/*
 * Shows a two-row settings list, a big header and one switch, that turns member information push
 * notifications on or off on the server. The switch state is read with APIGetPushSettingInfo and
 * written with APIUpdPushSettingInfo using "1" or "0". Turning the switch on checks the OS
 * notification permission. If it is missing, a dialog either uses the permission launcher
 * registered in onViewCreated or sets isOSSettingJump, so that onResume re-checks the permission
 * once. Each API call is preceded by a full-screen progress that its callback dismisses.
 */
package jp.co.ixriria.ispeedfx.alert

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPushSettingInfo
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.fxapi.APIUpdPushSettingInfo
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionBigHeaderRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class MemberNotifyInfoPushSettingFragment : NGListFragment() {
    /**
     * Set when the permission dialog callback reports ok. onResume clears it on the next resume
     * and re-checks the OS permission instead of reading the server value.
     */
    var isOSSettingJump = false
    /**
     * Assigned by createPermissionLauncher from onViewCreated, and passed to the permission dialog
     * by the switch click listener. Reading it before assignment throws.
     */
    lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Flag values sent as accAlart to APIUpdPushSettingInfo: "1" turns the setting on and "0"
     * turns it off.
     */
    val ALERT_PUSH_ON = "1"
    val ALERT_PUSH_OFF = "0"
    /**
     * Each pair is (row id, row layout). The id selects the setup branch in onSetupRow and is
     * found by indexOf, while the list position is the row index; for example, id 1 sits at index
     * 1.
     */
    private val ROWS = mutableListOf(
        Pair(0, R.layout.row_section_big_header),
        Pair(1, R.layout.row_generic_switch)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SiteCatalyst.shared.track("setting:notice:setting", "setting")
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    /**
     * Declared after ROWS, so the snapshot sees both entries. numberOfRows and rowLayoutID read
     * this copy, never ROWS.
     */
    private val rows: List<Pair<Int, Int>> = ROWS.toList()

    override fun numberOfRows(): Int {
        return rows.size
    }

    override fun rowLayoutID(index: Int): Int {
        return rows[index].second
    }

    override val noStripeColors: Boolean get() {
        return true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        createPermissionLauncher()
    }

    override fun onResume() {
        super.onResume()
        // Stops here if the switch row view cannot be found. In that case the flag is not consumed
        // and the server is not queried.
        val row = rowView(indexOf(1)) as? GenericSwitchRow ?: return
        if (isOSSettingJump) {
            isOSSettingJump = false
            //Push communication permission status check
            val pushPermission = PushPermissionSettingManager()
            // After a trip to OS settings, the current permission decides the value. If it is
            // granted, the channel is created and ON is sent; otherwise the switch is unchecked
            // and OFF is sent.
            if (pushPermission.isMobileNotificationEnable(requireContext())) {
                row.isChecked = true
                channelSet()
                setPushSettingAPI(ALERT_PUSH_ON)
            } else {
                row.isChecked = false
                setPushSettingAPI(ALERT_PUSH_OFF)
            }
            reloadData()
        } else {
            // Normal resume: the switch is refreshed from the server value.
            getPushSettingAPI(row)
        }
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        when (rows[index].first) {
            0 -> {
                (row as? NGSectionBigHeaderRow)?.apply {
                    mainTitle = getLocalized("MemberNotifyInfoPushSetting")
                }
            }
            1 -> {
                val t = (row as? GenericSwitchRow) ?: return
                // The stored local preference is shown at once, then overwritten when the server
                // response from getPushSettingAPI arrives.
                t.isChecked = App.preferences.executionNotification
                // If the fragment has no context, setup stops here, before the progress is shown
                // and the click listener is attached.
                val context = this.context ?: return
                App.showFullProgress(context)
                getPushSettingAPI(t)
                t.switch?.setOnClickListener {
                    // On click, the switch already holds its new state, so this reads the value
                    // the user chose.
                    val on = t.switch?.isChecked == true
                    // Device registration starts before the permission check, so it can run while
                    // the permission dialog is open.
                    setupNotify(on)
                    if (on) {
                        val pushPermission = PushPermissionSettingManager()
                        if (!pushPermission.isMobileNotificationEnable(requireContext())) {
                            pushPermission.showSettingDialog(
                                requireActivity(),
                                notificationPermissionLauncher
                            ) { ok ->
                                if (ok) {
                                    isOSSettingJump = true
                                    App.showFullProgress(context)
                                    setPushSettingAPI(ALERT_PUSH_ON)
                                } else {
                                    // The user declined, so the switch is reverted before OFF is
                                    // sent.
                                    t.switch?.isChecked = false
                                    App.showFullProgress(context)
                                    setPushSettingAPI(ALERT_PUSH_OFF)
                                }
                            }

                        } else {
                            // The permission is already granted, so the channel is created before
                            // ON is sent.
                            channelSet()
                            App.showFullProgress(context)
                            setPushSettingAPI(ALERT_PUSH_ON)
                        }
                    } else {
                        App.showFullProgress(context)
                        setPushSettingAPI(ALERT_PUSH_OFF)
                    }
                }
                // setMainSwitch uses this tag to find this row among all row views.
                t.tag = "memberNotifyInfo"
            }
        }
    }

    override fun heightForRow(index: Int): Int {
        // Every row, the header included, uses the section header height.
        return NGSectionHeaderRow.rowHeight
    }

    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String? {
        return getLocalized("MemberNotifyInfoPushSetting")
    }

    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        super.onTapLeftBarButton(toolbar, index)
    }

    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

    }

    override fun rightBarButtons(): List<BarButtonDefinition> {
        // A single NONE button leaves the right side of the toolbar without an action, which
        // matches the empty onTapRightBarButton.
        return listOf(BarButtonDefinition(NGToolbar.BarButtonType.NONE))
    }

    /**
     * Creates the member information channel with high importance, public lock-screen visibility
     * and vibration. Calling it again with the same id does not add a second channel.
     */
    private fun channelSet() {
        val notificationManager = NotificationManagerCompat.from(requireContext().applicationContext)
        val channelId = requireContext().getString(R.string.default_member_information_notification_channel_id)
        val channelName = requireContext().getString(R.string.default_member_information_notification_channel_name)
        val importance = NotificationManager.IMPORTANCE_HIGH
        NotificationChannel(channelId, channelName, importance).apply {
            lockscreenVisibility =  NotificationCompat.VISIBILITY_PUBLIC
            enableVibration(true)
            notificationManager.createNotificationChannel(this)
        }
    }

    private fun getPushSettingAPI(t: GenericSwitchRow) {
        // Throws if no account is logged in. The switch is updated only from the first row of the
        // response; a missing row leaves it as it was.
        val accCustkey = App.loginAccount!!.customerNo
        APIGetPushSettingInfo(accCustkey).invoke { _, responseRET, error ->
            App.dismissFullProgress()
            if (error != null) {
                App.showErrorMessage(context, error)
            } else {
                val row = responseRET?.rows?.firstOrNull() as? APIGetPushSettingInfo.Row ?: return@invoke
                t.isChecked = row.memberNotifyInfoPushFlag
            }
        }
    }

    /**
     * accAlart is ALERT_PUSH_ON or ALERT_PUSH_OFF. Progress is dismissed before the error check,
     * so it hides on both success and failure.
     */
    private fun setPushSettingAPI(accAlart: String) {
        val accCustkey = App.loginAccount!!.customerNo
        APIUpdPushSettingInfo(accCustkey, accAlart).invoke { _, _, errorCommon ->
            App.dismissFullProgress()
            if (errorCommon != null) {
                App.showErrorMessage(context, errorCommon)
            }
        }
    }

    private fun createPermissionLauncher() {
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
                val row = rowView(indexOf(1)) as? GenericSwitchRow
                if (ok) {
                    // The permission result is stored in the global store, and saveRootStore after
                    // both branches persists it.
                    App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, true)
                    row!!.isChecked = true
                    App.showFullProgress(context)
                    setPushSettingAPI(ALERT_PUSH_ON)
                } else {
                    App.globalStore.set(StoreKeys.POST_NOTIFICATIONS_STATUS, false)
                    row!!.isChecked = false
                    App.showFullProgress(context)
                    setPushSettingAPI(ALERT_PUSH_OFF)
                }
                App.saveRootStore()
            }
    }

    /**
     * Returns the position of the first row with this id, or -1 if no row has it.
     */
    private fun indexOf(id: Int): Int {
        val numberOfRows = numberOfRows()
        for (i in 0 until numberOfRows) {
            if (rows[i].first == id) {
                return i
            }
        }
        return -1
    }

    /**
     * Sets the check state directly. A CompoundButton's OnClickListener does not fire on
     * setChecked, so this does not start another API call.
     */
    private fun setMainSwitch(on: Boolean) {
        for (rv in this.allRowViews()) {
            val row = rv.value as? GenericSwitchRow
            if (row != null && row.tag == "memberNotifyInfo") {
                row.switch?.isChecked = on
            }
        }
    }

    private fun setupNotify(on: Boolean) {
        // Returns before refreshEnabled as well, so rows are neither registered nor enabled or
        // disabled.
        if (App.isVillage) {
            return
        }

        // register device to API
        if (App.preferences.registationID == "" && on) {
            val context = this.context ?: return
            App.showFullProgress(context)
            Push.register(context) { registrationID ->
                if (registrationID == null) {
                    App.dismissFullProgress()
                    App.showErrorMessage(context, "")
                    // Registration returned no ID, so the switch is forced back off.
                    this.setMainSwitch(false)
                } else {
                    // The ID is saved before APISetDevice is called; a failed API call clears it, so
                    // registration runs again later.
                    App.preferences.registationID = registrationID
                    App.preferences.save(false)
                    // Non-members keep the ID locally without calling APISetDevice. Only the
                    // progress is dismissed.
                    if (App.isMemberLogin()) {
                        APISetDevice(registrationID).invoke { _, _, errorCommon ->
                            App.dismissFullProgress()
                            if (errorCommon != null) {
                                App.preferences.registationID = ""
                                App.preferences.save(false)
                                App.showErrorMessage(context, errorCommon)
                                this.setMainSwitch(false)
                            } else {
                                // After successful register, update switch status
                                this.setMainSwitch(true)
                            }
                        }
                    } else {
                        App.dismissFullProgress()
                    }
                }
            }
        }

        // Enable/disable each row
        this.refreshEnabled(on)
    }

    /**
     * Enables or disables the controls of rows from index 3 onward. Only button rows and switch
     * rows are affected; other row types are left unchanged.
     */
    private fun refreshEnabled(on: Boolean) {
        for (i in 3 until this.numberOfRows()) {
            when (val row = this.rowView(i)) {
                is ExecutionNotifySettingButtonRow -> {
                    row.button?.isEnabled = on
                }
                is GenericSwitchRow -> {
                    row.switch?.isEnabled = on
                }
            }
        }
    }

    /**
     * Back navigation is always enabled for this screen.
     */
    override fun enableBackNavigation(): Boolean {
        return true
    }
}
