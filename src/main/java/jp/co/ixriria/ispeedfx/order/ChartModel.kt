/*
 * ChartModel wraps an optional NGChartView and passes bar, trend, oscillator and parameter changes
 * on to it, returning false, an empty string, an empty list or null while no chart is attached. It
 * also owns a stored 1-tick flag. Turning the flag on strips the chart's oscillators into a saved
 * list, and turning it off puts them back. A real change of the flag posts a ChartConfigEvent on
 * the default EventBus, and every assignment writes the flag to App.globalStore. The init block
 * loads the stored flag, and the chart setter re-applies it so a chart attached later gets the
 * same oscillator handling.
 */
package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.ChartTechnicalUpdate
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.ng.StoreKeys

import org.greenrobot.eventbus.EventBus

class ChartModel {
    /**
     * One numeric parameter of a technical: its stored key, a mutable display title, whether it
     * carries a colour, its allowed range, its default and its step. In the schema below only the
     * parabolic entries set decimalDigits, to 3; all others keep 0.
     */
    data class ConfigItem(
        val configKey: String,
        var title: String,
        val hasColor: Boolean,
        val minimumValue: Int,
        val maximumValue: Int,
        val defaultValue: Int,
        val stepping: Int = 1,
        /**
         * すべて満たすのが値域
         * defaultValue in minimumValue..maximumValue
         * defaultValue % stepping == 0
         * minimumValue % stepping == 0
         * maximumValue % stepping == 0
         * 0 < stepping
         */
        val decimalDigits: Int = 0
    )

    /**
     * Oscillator keys taken off the chart while in 1-tick mode, in first-seen order and without
     * duplicates; emptied once they are restored.
     */
    private var savedOscillators: List<String> = emptyList()

    var chart: NGChartView? = null
        set(value) {
            field = value
            // Self-assignment runs the is1Tick setter with an unchanged value, so no event is
            // posted. The new chart still loses its oscillators in 1-tick mode, or receives the
            // saved ones otherwise, and the flag is stored again.
            is1Tick = is1Tick
        }
    var is1Tick = false
        set(value) {
            // Compared before the assignment so the reload event goes out only on a real change,
            // not on the re-apply done by the chart setter and init.
            val shouldLoad = field != value
            field = value
            if (field) {
                // With no chart attached nothing is saved or removed; the chart setter applies the
                // mode once a chart arrives.
                chart?.currentOscillators?.let { oscillators ->
                    savedOscillators = (savedOscillators + oscillators).distinct()
                    for (oscillator in oscillators) {
                        chart?.removeTechnical(oscillator)
                    }
                }
            } else {
                // Leaving 1-tick mode puts back every oscillator that was taken off on entry.
                chart?.let { view ->
                    for (oscillator in savedOscillators) {
                        view.addTechnical(oscillator)
                    }
                    // Cleared only when a chart was present; with a null chart the list survives
                    // until the chart setter restores it onto the next chart.
                    savedOscillators = emptyList()
                }
            }
            if (shouldLoad) {
                EventBus.getDefault().post(
                    ChartConfigEvent(
                        if (field) ChartConfigEvent.CHART_1TICK
                        else ChartConfigEvent.CHART_NORMAL
                    )
                )
            }
            // Runs on every assignment, including the re-apply from init and from the chart
            // setter, so each of those also writes the store and saves the root store.
            App.globalStore.set(StoreKeys.CHART_1TICK, is1Tick)
            App.saveRootStore()
        }

    companion object {
        /**
         * Key groups by kind; their order is array order, which callers may use for display.
         */
        val ALL_TRANSACTION_LINE = arrayOf(
            ChartKeys.ORDER_LINE,
            ChartKeys.LIST_LINE,
            ChartKeys.SUMMARY_LINE
        )

        val ALL_BARS = arrayOf(
            ChartKeys.CANDLE, //ローソク
            ChartKeys.POLY,
            ChartKeys.BAR,
            ChartKeys.DOT,    //ドット
            ChartKeys.AVERAGE//平均足
        )

        val ALL_TRENDS = arrayOf(
            ChartKeys.SMA,
            ChartKeys.EMA,
            ChartKeys.PEAK_BOTTOM,
            ChartKeys.BOLLINGER,
            ChartKeys.ICHIMOKU,
            ChartKeys.PARABOLIC
        )
        val ALL_OSCILLATORS = arrayOf(
            ChartKeys.MACD,
            ChartKeys.RSI,
            ChartKeys.STOCHASTICS,
            ChartKeys.SLOW_STOCHASTICS,
            ChartKeys.DMI,
            ChartKeys.RCI
        )
        /**
         * Smaller sets of bars and technicals, separate from the full ALL_BARS and ALL_TRENDS
         * lists.
         */
        val MINI_CHART_BARS = arrayOf(
            ChartKeys.CANDLE,
            ChartKeys.POLY,
            ChartKeys.BAR
        )
        val MINI_CHART_TECHNICALS = arrayOf(ChartKeys.SMA, ChartKeys.BOLLINGER)

        /**
         * Trend terms in the schema allow TERM_MIN..TERM_MAX + EXTRA_TERM, i.e. 3..300, while
         * oscillator terms stop at TERM_MAX, i.e. 3..100.
         */
        val TERM_MIN = 3
        val TERM_MAX = 100
        val EXTRA_TERM = 200
        val TRENDS_MAX = 3
        val OSCILLATORS_MAX = 3
        /**
         * Parameter definitions per technical key, in array order. Bollinger's MA entry is stored
         * under MA but titled SIGMA_0. Parabolic entries have no colour and use their own ranges,
         * 10..100 and 50..1000.
         */
        val CONFIG_SCHEMA = mapOf(
            ChartKeys.SMA to arrayOf(
                ConfigItem(ChartKeys.TERM_SHORT, ChartKeys.TERM_SHORT, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 5),
                ConfigItem(ChartKeys.TERM_MIDDLE, ChartKeys.TERM_MIDDLE, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.TERM_LONG, ChartKeys.TERM_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 75),
                ConfigItem(ChartKeys.TERM_EXTRA_LONG, ChartKeys.TERM_EXTRA_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 100),
                ConfigItem(ChartKeys.TERM_EXTRA_EXTRA_LONG, ChartKeys.TERM_EXTRA_EXTRA_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 200)
            ),
            ChartKeys.EMA to arrayOf(
                ConfigItem(ChartKeys.TERM_SHORT, ChartKeys.TERM_SHORT, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 5),
                ConfigItem(ChartKeys.TERM_MIDDLE, ChartKeys.TERM_MIDDLE, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.TERM_LONG, ChartKeys.TERM_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 75),
                ConfigItem(ChartKeys.TERM_EXTRA_LONG, ChartKeys.TERM_EXTRA_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 100),
                ConfigItem(ChartKeys.TERM_EXTRA_EXTRA_LONG, ChartKeys.TERM_EXTRA_EXTRA_LONG, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 200)
            ),
            ChartKeys.PEAK_BOTTOM to arrayOf(ConfigItem(ChartKeys.TERM, ChartKeys.TERM, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 10)),
            ChartKeys.BOLLINGER to arrayOf(
                ConfigItem(ChartKeys.TERM, ChartKeys.TERM, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.SIGMA_1, ChartKeys.SIGMA_1, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.SIGMA_2, ChartKeys.SIGMA_2, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.SIGMA_3, ChartKeys.SIGMA_3, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25),
                ConfigItem(ChartKeys.MA, ChartKeys.SIGMA_0, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 25)
            ),
            ChartKeys.ICHIMOKU to arrayOf(
                ConfigItem(ChartKeys.CONVERSION, ChartKeys.CONVERSION, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 9),
                ConfigItem(ChartKeys.CRITERIA, ChartKeys.CRITERIA, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 26),
                ConfigItem(ChartKeys.SPAN, ChartKeys.SPAN, true, TERM_MIN, TERM_MAX + EXTRA_TERM, 26)
            ),
            ChartKeys.PARABOLIC to arrayOf(
                ConfigItem(ChartKeys.PARABOLIC_STEP, ChartKeys.PARABOLIC_STEP, false, 10, 100, 20, 1, 3),
                ConfigItem(ChartKeys.PARABOLIC_MAX, ChartKeys.PARABOLIC_MAX, false, 50, 1000, 200, 1, 3),
                ConfigItem(ChartKeys.PARABOLIC_INIT, ChartKeys.PARABOLIC_INIT, false, 10, 100, 20, 1, 3)
            ),
            ChartKeys.MACD to arrayOf(
                ConfigItem(ChartKeys.TERM_SHORT, ChartKeys.TERM_SHORT, true, TERM_MIN, TERM_MAX, 5),
                ConfigItem(ChartKeys.TERM_LONG, ChartKeys.TERM_LONG, true, TERM_MIN, TERM_MAX, 20),
                ConfigItem(ChartKeys.SIGNAL, ChartKeys.SIGNAL, true, TERM_MIN, TERM_MAX, 9)
            ),
            ChartKeys.RSI to arrayOf(
                ConfigItem(ChartKeys.TERM1, ChartKeys.RSI, true, TERM_MIN, TERM_MAX, 14)
            ),
            ChartKeys.STOCHASTICS to arrayOf(
                ConfigItem(ChartKeys.PERCENT_K, ChartKeys.PERCENT_K, true, TERM_MIN, TERM_MAX, 14),
                ConfigItem(ChartKeys.PERCENT_D, ChartKeys.PERCENT_D, true, TERM_MIN, TERM_MAX, 3)
            ),
            ChartKeys.SLOW_STOCHASTICS to arrayOf(
                ConfigItem(ChartKeys.PERCENT_K, ChartKeys.PERCENT_K, true, TERM_MIN, TERM_MAX, 14),
                ConfigItem(ChartKeys.PERCENT_D, ChartKeys.PERCENT_D, true, TERM_MIN, TERM_MAX, 3),
                ConfigItem(ChartKeys.SLOW_PERCENT_D, ChartKeys.SLOW_PERCENT_D, true, TERM_MIN, TERM_MAX, 3)
            ),
            ChartKeys.DMI to arrayOf(
                ConfigItem(ChartKeys.DMI_DI, ChartKeys.DMI_DI, true, TERM_MIN, TERM_MAX, 14),
                ConfigItem(ChartKeys.DMI_ADX, ChartKeys.DMI_ADX, true, TERM_MIN, TERM_MAX, 14)
            ),
            ChartKeys.RCI to arrayOf(
                ConfigItem(ChartKeys.TERM_SHORT, ChartKeys.TERM_SHORT, true, TERM_MIN, TERM_MAX, 5),
                ConfigItem(ChartKeys.TERM_MIDDLE, ChartKeys.TERM_MIDDLE, true, TERM_MIN, TERM_MAX, 10),
                ConfigItem(ChartKeys.TERM_LONG, ChartKeys.TERM_LONG, true, TERM_MIN, TERM_MAX, 20)
            )
        )
    }

    init {
        // The backing field starts false, so a stored true counts as a change: it posts
        // CHART_1TICK during construction. The chart is still null then, so no oscillators move
        // yet.
        is1Tick = App.globalStore.boolean(StoreKeys.CHART_1TICK, false)
    }

    fun setBar(bar: String) {
        chart?.setBar(bar)
    }

    fun addTrend(trend: String) {
        chart?.addTechnical(trend)
    }

    fun removeTrend(trend: String) {
        chart?.removeTechnical(trend)
    }

    fun isActiveTrend(trend: String): Boolean {
        // False when no chart is attached or it reports no trend list.
        return chart?.currentTrends?.contains(trend) ?: false
    }

    fun addOscillator(oscillator: String) {
        chart?.addTechnical(oscillator)
    }

    fun removeOscillator(oscillator: String) {
        chart?.removeTechnical(oscillator)
    }

    fun isActiveOscillator(oscillator: String): Boolean {
        // False when no chart is attached or it reports no oscillator list.
        return chart?.currentOscillators?.contains(oscillator) ?: false
    }

    fun getTechnicalParam(technicalName: String, configKey: String): Any? {
        // Null when no chart is attached, so callers cannot tell a missing chart from a missing
        // parameter.
        return chart?.getTechnicalParam(technicalName, configKey)
    }

    /**
     * 1件のテクニカル設定値を変更
     */
    fun updateTechnicalParam(technicalName: String, configKey: String, value: Any?) {
        // A null value is dropped here and never reaches the chart.
        if (value == null) {
            return
        }
        // The single change is wrapped in a one-element array to fit the chart's batch update
        // call.
        chart?.updateTechnicalParam(arrayOf(ChartTechnicalUpdate(technicalName, configKey, value)), true)
    }

    /**
     * An empty string stands for "no chart" and matches no ChartKeys entry, so callers should not
     * treat it as a bar key.
     */
    val currentBar: String
        get() = chart?.currentBar ?: ""

    val currentTrends: List<String>
        get() = chart?.currentTrends ?: emptyList()

    /**
     * A fresh empty list when no chart is attached; in 1-tick mode this reflects the chart after
     * its oscillators were stripped.
     */
    val currentOscillators: List<String>
        get() = chart?.currentOscillators ?: emptyList()

}
