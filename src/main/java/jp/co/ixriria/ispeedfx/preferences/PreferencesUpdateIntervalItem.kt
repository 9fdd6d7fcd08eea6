/*
 * Shows the update interval for the current login kind as a localized label and opens the interval
 * detail screen when selected. The number comes from one of three preferences, chosen by login
 * state and re-read on every value access.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayTarget

internal class PreferencesUpdateIntervalItem : PreferenceItem() {
    private val VALUES = Env.intList("UpdateIntervals")

    private fun getLabelString(value: Int): String =
            when (value) {
                NG.REALTIME_INTERVAL_VALUE ->
                    "PreferencesUpdateIntervalReal".getLocalized()
                NG.ONE_HALF_INTERVAL_VALUE ->
                    "PreferencesUpdateIntervalOneHalf".getLocalized()
                0 ->
                    "PreferencesUpdateIntervalNone".getLocalized()
                else ->
                    String.format("PreferencesUpdateIntervalNSeconds".getLocalized(), value)
            }


    private fun getInternalValue(): Int =
            when {
                App.isMemberLogin() ->
                    preferences.updateInterval
                App.isDemoLogin() ->
                    preferences.demoUpdateInterval
                else ->
                    preferences.visitorUpdateInterval
            }

    override val title: String
        get() = "PreferencesUpdateInterval".getLocalized()

    override val value: String
        get() = getLabelString(getInternalValue())

    override val useTapToDeselect: Boolean
        get() = false

    override fun onSelect() {
        showDetail(RelayTarget.INTERVAL)
    }

    /**
     * Left empty, so this row does nothing with the detail's result.
     */
    override fun onFinishDetail(result: Bundle?) {

    }
}
