/*
 * Maps the two-digit Hayabusa order type codes to enum constants and supplies display labels for
 * each. fromCodeString turns a raw code into a constant, and that constant's codeString builds
 * both localization keys, so each code and its labels stay tied together.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class OrderTypeCode(val codeString: String) {
    SINGLE("10"),
    IFD_PARENT("20"),
    IFD_CHILD("21"),
    OCO("30"),
    IFD_OCO_PARENT("40"),
    IFD_OCO_CHILD("41"),
    STREAMING("50"),
    AS_STREAMING("60"),
    ALL_CLOSE("70"),
    LOSSCUT("80"),
    FORCE("90");

    /**
     * The key is built from the code on every read. For example, SINGLE looks up
     * "HayabusaOrderTypeCode_10".
     */
    val labelString: String
        get() = getLocalized("HayabusaOrderTypeCode_$codeString")

    /**
     * Uses the same code with a separate "_Hankaku_" key prefix.
     */
    val hankakuLabelString: String
        get() = getLocalized("HayabusaOrderTypeCode_Hankaku_$codeString")

    companion object {
        // Matches the text exactly, so "10" gives SINGLE, while " 10" or any code not listed gives
        // null.
        fun fromCodeString(codeString: String): OrderTypeCode? = when (codeString) {
            SINGLE.codeString -> SINGLE
            IFD_PARENT.codeString -> IFD_PARENT
            IFD_CHILD.codeString -> IFD_CHILD
            OCO.codeString -> OCO
            IFD_OCO_PARENT.codeString -> IFD_OCO_PARENT
            IFD_OCO_CHILD.codeString -> IFD_OCO_CHILD
            STREAMING.codeString -> STREAMING
            AS_STREAMING.codeString -> AS_STREAMING
            ALL_CLOSE.codeString -> ALL_CLOSE
            LOSSCUT.codeString -> LOSSCUT
            FORCE.codeString -> FORCE
            else -> null
        }
    }

}
