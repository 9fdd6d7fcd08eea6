/*
 * Describes the four chart-settings tabs and builds their FxTabInfo list, moving the selection
 * away from tabs that tick data disables. getTabInfoList first corrects the selected index through
 * getNewSelectedTabIndex. It then maps every entry, in declaration order, to its label, selection,
 * enabled flag and weight.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.v4.data.user.DefaultSettings

enum class ChartSettingsTabType(val index: Int) {

    OVERALL_SETTINGS(0),
    CHART_TYPE(1),
    TREND(2),
    OSCILLATOR(3);

    val labelId: Int
        get() = when (this) {
            OVERALL_SETTINGS -> R.string.chart_settings_overall_settings
            CHART_TYPE -> R.string.chart_settings_chart_type
            TREND -> R.string.chart_settings_trend
            OSCILLATOR -> R.string.chart_settings_oscillator
        }

    val weight: Float
        get() = when (this) {
            OVERALL_SETTINGS -> 4.0f
            CHART_TYPE -> 5.0f
            TREND -> 4.0f
            OSCILLATOR -> 6.0f
        }

    /**
     * Tick data leaves only OVERALL_SETTINGS enabled, while plus-tick disables OSCILLATOR alone.
     */
    fun enabled(isTick: Boolean, isPlusTick: Boolean): Boolean {
        return when (this) {
            OVERALL_SETTINGS -> true
            CHART_TYPE -> !isTick
            TREND -> !isTick
            OSCILLATOR -> !isTick && !isPlusTick
        }
    }

    companion object {

        fun getTabInfoList(
            selectedTabIndex: Int,
            isTick: Boolean,
            isPlusTick: Boolean,
        ): List<FxTabInfo> {
            val newSelectedTabIndex = getNewSelectedTabIndex(
                selectedTabIndex = selectedTabIndex,
                isTick = isTick,
                isPlusTick = isPlusTick,
            )
            return entries.map {
                FxTabInfo(
                    labelId = it.labelId,
                    selected = it.index == newSelectedTabIndex,
                    enabled = it.enabled(isTick, isPlusTick),
                    weight = it.weight,
                )
            }
        }

        /**
         * Moves the selection to OVERALL_SETTINGS whenever the selected tab would be disabled, and
         * isTick takes precedence over isPlusTick. Example: 3 with isPlusTick gives 0, while 2
         * stays 2. An index outside 0..3 passes through unchanged, and then no tab is marked
         * selected.
         */
        fun getNewSelectedTabIndex(
            selectedTabIndex: Int,
            isTick: Boolean,
            isPlusTick: Boolean,
        ): Int {
            return if (isTick) {
                OVERALL_SETTINGS.index
            } else if (isPlusTick && selectedTabIndex == OSCILLATOR.index) {
                OVERALL_SETTINGS.index
            } else {
                selectedTabIndex
            }
        }

        fun getDefaultTabInfoList(): List<FxTabInfo> {
            // isTick is true only when the default period equals the tick period.
            return getTabInfoList(
                selectedTabIndex = 0,
                isTick = DefaultSettings.DEFAULT_PERIOD_RAW_VALUE == Period.TICK.rawValue,
                isPlusTick = false,
            )
        }

    }

}
