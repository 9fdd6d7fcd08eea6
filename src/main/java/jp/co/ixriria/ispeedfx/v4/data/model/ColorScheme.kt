/*
 * getOrDefault maps null to DARK_SCHEME; a non-null name must match a constant exactly, or valueOf
 * throws.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

enum class ColorScheme {

    LIGHT_SCHEME, DARK_SCHEME;

    companion object {

        val default = DARK_SCHEME

        fun getOrDefault(name: String?): ColorScheme {
            return name?.let {
                valueOf(name)
            } ?: default
        }

    }

}
