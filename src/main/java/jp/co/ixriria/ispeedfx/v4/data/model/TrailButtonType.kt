/*
 * Preset buttons carry pips with zero delta. MINUS_ONE and PLUS_ONE carry a ±0.1 delta with zero
 * pips.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

enum class TrailButtonType(val pips: Double, val delta: Double) {
    MINUS_ONE(0.0,-0.1),
    PLUS_ONE(0.0, 0.1),
    PIPS_10(10.0,0.0),
    PIPS_30(30.0,0.0),
    PIPS_50(50.0,0.0),
    PIPS_100(100.0,0.0);

    companion object {
        /**
         * Returns only the four pips presets, in ascending order.
         */
        fun getPresetButtons(): List<TrailButtonType> = listOf(
            PIPS_10, PIPS_30, PIPS_50, PIPS_100
        )
    }
}
