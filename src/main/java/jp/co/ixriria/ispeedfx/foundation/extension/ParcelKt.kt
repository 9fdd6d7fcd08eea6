/*
 * Writes a boolean as int 1 or 0; reading treats any nonzero int as true.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.os.Parcel

fun Parcel.writeBoolean2(value: Boolean) {
    writeInt(if (value) 1 else 0)
}

fun Parcel.readBoolean2(): Boolean {
    return readInt() != 0
}
