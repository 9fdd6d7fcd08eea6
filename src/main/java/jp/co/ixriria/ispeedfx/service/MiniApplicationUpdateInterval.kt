/*
 * Enumerates four fixed update intervals, each with an integer raw value, and converts between raw
 * integers and localized labels.
 */
package jp.co.ixriria.ispeedfx.service

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class MiniApplicationUpdateInterval(val rawValue : Int) {
    _5(5),
    _10(10),
    _30(30),
    _60(60);

    companion object {
        /**
         * Any integer other than 5, 10, 30 or 60 yields null; for example, 15 returns null.
         */
        fun fromRawValue(rawValue: Int): MiniApplicationUpdateInterval? {
            return when (rawValue) {
                _5.rawValue -> _5
                _10.rawValue -> _10
                _30.rawValue -> _30
                _60.rawValue -> _60

                else -> null
            }
        }
    }

    /**
     * Each constant uses its own localization key.
     */
    fun labelString(): String {
        return when (this) {
            _5 -> getLocalized("MiniApplicationUpdate5")
            _10 -> getLocalized("MiniApplicationUpdate10")
            _30 -> getLocalized("MiniApplicationUpdate30")
            _60 -> getLocalized("MiniApplicationUpdate60")

        }
    }


}
