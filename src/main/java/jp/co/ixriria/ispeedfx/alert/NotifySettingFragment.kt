/*
 * Builds the alert notification settings screen as a list whose rows are chosen by stable numeric
 * ids rather than by screen position. Each id maps to a row layout. onSetupRow fills rows from
 * App.preferences, and indexOf turns an id back into a position so other methods can reach a row's
 * view. Toggling the main switch runs setupNotify, which may register for push and, when logged
 * in, send the device id to the server, while refreshEnabled greys out the dependent controls.
 * Changes reach preferences only when Save is tapped.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APISetDevice
import jp.co.ixriria.ispeedfx.ng.GenericSwitchRow
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionBigHeaderRow
import jp.co.ixriria.ispeedfx.ng.listview.NGSectionHeaderRow
import jp.co.ixriria.ispeedfx.push.Push
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

/*
メニュー
    アラート
        通知欄表示設定
*/

class NotifySettingFragment : NGListFragment() {

    /**
     * Each pair is (row id, layout); the id is the key that onSetupRow, heightForRow and indexOf
     * switch on.
     */
    private val ROWS = mutableListOf(
            0 to R.layout.row_section_big_header,       //有効・無効
            1 to R.layout.row_generic_switch,
            2 to R.layout.row_section_header,           //表示方式
            3 to R.layout.row_notify_setting_button,
            4 to R.layout.row_notify_setting_text,
            5 to R.layout.row_section_header,
            6 to R.layout.row_generic_switch,           //バイブ
            7 to R.layout.row_generic_switch,           //サウンド
            8 to R.layout.row_notify_setting_text,
            9 to R.layout.row_section_header,
            10 to R.layout.row_section_header,          //MiniApp
            11 to R.layout.row_generic_switch,
            12 to R.layout.row_notify_setting_text
    )

    // Rows 5 to 8 are hidden
    private val rows: List<Pair<Int, Int>> = run{
        // After this filter the positions are ids 0,1,2,3,4,9,10,11,12, so position 3 holds id 3
        // and position 7 holds id 11.
        ROWS.map{ it }.filter {
            it.first != 5 &&
            it.first != 6 &&
            it.first != 7 &&
            it.first != 8
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Analytics page view, recorded once each time the fragment is created.
        SiteCatalyst.shared.track("setting:alert:setting", "setting")
    }

    override fun numberOfRows(): Int {
        return rows.size
    }

    override fun rowLayoutID(index: Int): Int {
        return rows[index].second
    }

    override fun onSetupRow(row: NGListRow, index: Int) {
        // The id decides the setup; if the row view is not the expected class, the row is left
        // unchanged through the early return.
        val (id, _) = rows[index]
        when (id) {
            0 -> {
                val c = row as? NGSectionBigHeaderRow ?: return
                c.mainTitle = getLocalized("EnableNotification")
            }
            1 -> {
                val c = row as? GenericSwitchRow ?: return
                c.isChecked = App.preferences.notification
                // The listener reads the switch's own state, so both user taps and programmatic
                // changes from setMainSwitch run setupNotify.
                c.switch?.setOnCheckedChangeListener { _, _ ->
                    setupNotify(c.switch?.isChecked ?: false)
                }

                // setMainSwitch finds this row by this tag instead of by position.
                c.tag = "notify"
            }
            2 -> {
                val c = row as? NGSectionHeaderRow ?: return
                c.mainTitle = getLocalized("NotifyStyle")
            }
            3 -> {
                val c = row as? NotifySettingButtonRow ?: return
                c.titleLabel?.text = getLocalized("MSG_2204")
                c.doLabelIndent()
                c.notificationStyle = App.preferences.notificationStyle
                // Style choice is usable only while notifications are enabled in preferences.
                c.button?.isEnabled = App.preferences.notification
            }
            4 -> {
                val c = row as? NotifySettingTextRow ?: return
                c.textLabel?.text = getLocalized("MSG_2203")
                c.doLabelIndent()
            }
            6 -> {
                val c = row as? GenericSwitchRow ?: return
                c.mainTitleLabel?.text = getLocalized("Vibration")
                c.doLabelIndent()
                c.switch?.isEnabled = App.preferences.notification
                c.isChecked = App.preferences.notificationVibration
            }
            7 -> {
                val c = row as? GenericSwitchRow ?: return
                c.mainTitleLabel?.text = getLocalized("Sound")
                c.doLabelIndent()
                c.switch?.isEnabled = App.preferences.notification
                c.isChecked = App.preferences.notificationSound
            }
            8 -> {
                val c = row as? NotifySettingTextRow ?: return
                c.textLabel?.text = getLocalized("MSG_2202")
                c.doLabelIndent()
            }
            10 -> { //MiniApp
                val c = row as? NGSectionHeaderRow ?: return
                c.mainTitle = getLocalized("MiniApp")
            }
            11 -> {
                val c = row as? GenericSwitchRow ?: return
                // The label is left blank; only the section header names this option.
                c.mainTitleLabel?.text = ""
                c.switch?.isEnabled = App.preferences.notification
                c.isChecked = App.preferences.notificationMiniApp

                c.switchListener = object : GenericSwitchRow.SwitchListener {
                    override fun onSwitchChanged(sender: GenericSwitchRow) {
                        // Turning the option off needs no permission, so only a switch to on is
                        // checked.
                        if (!sender.isChecked) {
                            return
                        }

                        // Showing the mini app over other apps needs the draw-over-other-apps
                        // permission; without it the switch cannot stay on.
                        if (!Settings.canDrawOverlays(context)) {
                            App.showMultiButtonMessage(
                                    context,
                                    "",
                                    getLocalized("MSG_1702"),
                                    getLocalized("Set"),
                                    getLocalized("Cancel"),
                            ) { i ->
                                sender.isChecked = false
                                // Whichever button is pressed, the switch has already been reset
                                // to off; button 1 (Set) also opens this app's overlay permission
                                // screen, and the user must switch it on again afterwards.
                                when (i) {
                                    1 -> startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${App.instance.packageName}")))
                                }
                            }
                        }
                    }
                }
            }
            12 -> {
                val c = row as? NotifySettingTextRow ?: return
                c.textLabel?.text = getLocalized("MSG_2201")
                c.doLabelIndent()
            }
        }
    }

    override fun heightForRow(index: Int): Int {
        val (id, _) = rows[index]
        return when (id) {
            // Header ids use the shared header height; every other id, including row 10, gets
            // 45dp.
            0, 2, 5, 9 -> NGSectionHeaderRow.rowHeight
            else -> 45.dpToPx()
        }
    }

    override val layoutID: Int get() {
        return R.layout.fragment_generic_list
    }

    override val noStripeColors: Boolean get() {
        return true
    }

    override fun titleType(): NGFragment.TitleType {
        return NGFragment.TitleType.TEXT
    }

    override fun titleText(): String {
        return getLocalized("NotifySetting")
    }

    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition> {
        return listOf(
                NGFragment.BarButtonDefinition(
                        NGToolbar.BarButtonType.TEXT, getLocalized("Save")
                )
        )
    }

    /**
     * There is one bar button, so index is not checked. Values are read from the row views on
     * screen, so any edits not saved here are lost when the screen closes.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        (rowView(indexOf(1)) as? GenericSwitchRow)?.let {
            App.preferences.notification = it.isChecked
        }

        (rowView(indexOf(3)) as? NotifySettingButtonRow)?.let {
            App.preferences.notificationStyle = it.notificationStyle
        }

        (rowView(indexOf(6)) as? GenericSwitchRow)?.let {
            App.preferences.notificationVibration = it.isChecked
        }

        (rowView(indexOf(7)) as? GenericSwitchRow)?.let {
            App.preferences.notificationSound = it.isChecked
        }

        (rowView(indexOf(11)) as? GenericSwitchRow)?.let {
            App.preferences.notificationMiniApp = it.isChecked
        }

        // All fields are written first and then saved together before the screen is closed.
        App.preferences.saveNotification()
        finish()
    }

    /**
     * Linear search from an id to its current position; returns -1 when the id is not in rows.
     */
    private fun indexOf(id: Int): Int {
        for (i in 0 until rows.size) {
            if (rows[i].first == id) return i
        }
        return -1
    }

    /**
     * Setting isChecked fires the switch's listener, so this also reruns setupNotify with the new
     * value.
     */
    private fun setMainSwitch(enabled: Boolean) {
        val rows = allRowViews()
        rows.forEach { entry ->
            (entry.value as? GenericSwitchRow)?.let {
                if (it.tag == "notify")
                    it.switch?.isChecked = enabled
            }
        }
    }

    private fun setupNotify(notify: Boolean) {
        // When App.isVillage is set, nothing happens, including the refreshEnabled call at the
        // end.
        if (App.isVillage) {
            return
        }

        // Registration runs only when switching on with no stored registration id. An id that is
        // already stored is reused without contacting the push service.
        if(App.preferences.registationID == "" && notify) {
            val row = rowView(indexOf(1)) as? GenericSwitchRow
            val switch = row?.switch
            val c = context ?: return
            // The main switch stays disabled while the async registration runs, so it cannot be
            // toggled again in the meantime.
            switch?.isEnabled = false
            App.showFullProgress(c)
            Push.register(c) { registrationID ->
                if (registrationID == null) {
                    App.dismissFullProgress()

                    App.showErrorMessage(c, "")
                    // Turning the switch off fires its listener, so setupNotify(false) disables
                    // the dependent rows again.
                    setMainSwitch(false)
                    switch?.isEnabled = true
                } else {
                    App.preferences.registationID = registrationID
                    // The id is stored before the server call; if that call fails, it is cleared
                    // so the next attempt registers again.
                    App.preferences.save(false)

                    if (App.isMemberLogin()) {
                        val api = APISetDevice(registrationID)
                        api.invoke { _, _, errorMessage ->
                            App.dismissFullProgress()
                            if (errorMessage != null) {
                                App.preferences.registationID = ""
                                App.preferences.save(false)
                                App.showErrorMessage(c, errorMessage)
                                setMainSwitch(false)
                            } else {
                                setMainSwitch(true)
                            }
                        }
                    } else {
                        App.dismissFullProgress()
                    }

                    switch?.isEnabled = true
                }
            }
        }

        // Runs at once, before any async registration ends, so dependent rows are enabled at once
        // and disabled again only if the switch is later turned off.
        refreshEnabled(notify)
    }

    private fun refreshEnabled(enabled: Boolean) {
        // Starts at position 3 so the header rows and the main switch at position 1 are skipped.
        // With the rows as filtered, this covers the style button (3) and the mini app switch (7).
        for(i in 3 until numberOfRows()) {
            val row = rowView(i)
            if (row is NotifySettingButtonRow) {
                row.button?.isEnabled = enabled
            }
            else if (row is GenericSwitchRow) {
                row.switch?.isEnabled = enabled
            }
        }
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }
}
