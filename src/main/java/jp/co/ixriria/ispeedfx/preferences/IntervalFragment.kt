/*
 * Lists the update intervals from Env.intList("UpdateIntervals") as selectable rows. onSetupRow
 * labels each value and greys out the ones the current login mode may not use. It puts a check on
 * the value stored for that mode: member, demo or visitor, each with its own preference field.
 * onSelectRow writes the chosen value to the same mode's field. For a member whose change crosses
 * NG.HIGH_SPEED_INTERVAL_VALUE_BORDER in either direction, it first asks for confirmation, and on
 * OK it saves and returns to the top with "relogin". reloadData then redraws the rows so the check
 * mark follows the stored value.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.graphics.Color
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.GenericRow
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.backToTop
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class IntervalFragment : NGListFragment() {
    /**
     * The list order sets the row order, and the row index is used in both onSetupRow and
     * onSelectRow to look up the value.
     */
    private val VALUES = Env.intList("UpdateIntervals")

    override val layoutID: Int get() = R.layout.fragment_interval

    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String = getLocalized("PreferencesUpdateInterval")
    override fun enableBackNavigation() = true

    /**
     * The two sentinel values and 0 are matched before the general case. Any other value, such as
     * 5, is passed as the argument to the localized seconds format.
     */
    private fun getLabelString(value: Int): String {
        return when(value) {
            NG.REALTIME_INTERVAL_VALUE -> {
                getLocalized("PreferencesUpdateIntervalReal")
            }
            NG.ONE_HALF_INTERVAL_VALUE -> {
                getLocalized("PreferencesUpdateIntervalOneHalf")
            }
            0 -> {
                getLocalized("PreferencesUpdateIntervalNone")
            }
            else -> {
                val format = getLocalized("PreferencesUpdateIntervalNSeconds")
                String.format(format, value)
            }
        }.toString()
    }

    override fun numberOfRows(): Int = VALUES.size
    override fun rowLayoutID(index: Int): Int = R.layout.row_generic
    override fun heightForRow(index: Int) = dpToPx(50)

    override fun onSetupRow(row: NGListRow, index: Int) {
        val cell = row as? GenericRow ?: return
        val preferences = App.preferences
        val value = VALUES[index]
        cell.mainTitle = getLabelString(value)

        // This branch is checked first, so a demo user, who is not a member, also gets high-speed
        // values greyed out here, before the demo border check is reached.
        if (value >= NG.HIGH_SPEED_INTERVAL_VALUE_BORDER && !App.isMemberLogin()) {
            // 高速表示を会員以外で選択した場合は選択できないようにする
            cell.isEnabled = false
            val color = Color.rgb(60,60,60)
            cell.mainTitleLabel?.let { it.setTextColor(color) }
            cell.canSelectRow = false
        } else if (value < NG.DEMO_ENABLE_INTERVAL_VALUE_BORDER
                    && App.isDemoLogin()
                    && value != 0
        ) {// デモの場合は境界値未満の間隔を選択できないようにグレーアウト
            // Zero is excluded from the demo check, so the "no update" choice stays selectable in
            // demo even though it is below the border.
            cell.isEnabled = false
            val color = Color.rgb(60,60,60)
            cell.mainTitleLabel?.let { it.setTextColor(color) }
            cell.canSelectRow = false
        } else {
            // All three branches set isEnabled, the text color and canSelectRow, so each row's
            // state depends only on its own value and the login mode.
            cell.isEnabled = true
            val color = Skin.basic
            cell.mainTitleLabel?.let { it.setTextColor(color) }
            cell.canSelectRow = true
        }

        // The mode is tested member first, then demo, then visitor, the same order onSelectRow
        // uses when writing. So the check mark lands on the value just saved.
        cell.accessory =
            if ((if (App.isMemberLogin()) {
                preferences.updateInterval
            } else if(App.isDemoLogin()) {
                preferences.demoUpdateInterval
            } else {
                preferences.visitorUpdateInterval
            }) == value) GenericRow.AccessoryType.CHECK else GenericRow.AccessoryType.NONE

        cell.setTag(index)
    }

    override fun onSelectRow(index: Int) {
        val activity = context ?: return

        val row: NGListRow = rowView(index) ?: return
        // Rows greyed out in onSetupRow are ignored here, so a disabled interval is never written.
        if (! row.isEnabled) {
            return
        }

        // 会員ログイン時に高速更新の境界をまたぐ変更では再ログインする前提のダイアログを表示
        if(App.isMemberLogin()
            && ((App.preferences.updateInterval >= NG.HIGH_SPEED_INTERVAL_VALUE_BORDER
                && VALUES[index] < NG.HIGH_SPEED_INTERVAL_VALUE_BORDER)
                || (App.preferences.updateInterval < NG.HIGH_SPEED_INTERVAL_VALUE_BORDER
                    && VALUES[index] >= NG.HIGH_SPEED_INTERVAL_VALUE_BORDER) )
        ){
            // Realtime is tested before one-half. If either the old or the new value is realtime,
            // MSG_9011 is shown. If neither value is realtime or one-half, the message stays
            // empty.
            var message = ""
            // リアルタイム・0.5秒の場合のメッセージを選択
            if(App.preferences.updateInterval == NG.REALTIME_INTERVAL_VALUE || VALUES[index] == NG.REALTIME_INTERVAL_VALUE){
                message = getLocalized("MSG_9011")
            } else if(App.preferences.updateInterval == NG.ONE_HALF_INTERVAL_VALUE || VALUES[index] == NG.ONE_HALF_INTERVAL_VALUE){
                message = getLocalized("MSG_9003")
            }

            // The value is written and saved only in the OK branch of the callback; cancelling
            // leaves updateInterval unchanged.
            App.showOkCancelMessage(activity, "", message) { ok ->
                if (ok) {
                    // 保存
                    App.preferences.updateInterval = VALUES[index]
                    App.preferences.save(false)
                    // トップに戻り再ログインを促す
                    backToTop("relogin")
                }
            }
        } else {
            // Without a border crossing the value is saved directly. Demo and visitor values go to
            // their own fields, and every mode then calls didUpdatePreferences.
            if(App.isMemberLogin()) {
                // 会員用の設定
                App.preferences.updateInterval = VALUES[index]
                App.preferences.save()
                App.instance.didUpdatePreferences()
            } else {
                if (App.isDemoLogin()) {
                    // デモ用の設定
                    App.preferences.demoUpdateInterval = VALUES[index]
                    App.preferences.save()
                } else {
                    // 非会員用(ログインなし)の設定
                    App.preferences.visitorUpdateInterval = VALUES[index]
                    App.preferences.save()
                }
                App.instance.didUpdatePreferences()
            }
        }

        // Redraws every row so the check mark and enabled state reflect the stored preferences
        // after the selection.
        reloadData()
    }
}
