package jp.co.ixriria.ispeedfx.chart.canvas

/**
 * rawValue is the persisted form, so existing numbers must stay stable.
 */
enum class StrokeType(val rawValue: Int) {
    NORMAL(0),
    DOTTED(1),
    DASHED(2);

    companion object {
        /** Convert raw-value(overriding value for each entry) to its instance.  */
        fun fromRawValue(rawValue: Int): StrokeType {
            // Unknown raw values fall back to NORMAL instead of failing.
            if (rawValue == NORMAL.rawValue) {
                return NORMAL
            }
            if (rawValue == DOTTED.rawValue) {
                return DOTTED
            }
            if (rawValue == DASHED.rawValue) {
                return DASHED
            }
            return NORMAL // If there is no entry for parameters return first
        }
    }
}
