/*
 * Wraps each typed Bundle getter so that a missing key gives null rather than the getter's
 * default. A key that is present returns whatever the typed getter returns, so a value stored
 * under another type comes back as that getter's default, not null.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.os.Bundle

/**
 * For primitive getters the containsKey check is the only way to tell a stored 0 from an absent
 * key, since getByte returns 0 for both.
 */
fun Bundle.getByteOrNull(key: String) = if (containsKey(key)) getByte(key) else null
fun Bundle.getByteArrayOrNull(key: String) = if (containsKey(key)) getByteArray(key) else null
fun Bundle.getCharOrNull(key: String) = if (containsKey(key)) getChar(key) else null
fun Bundle.getCharArrayOrNull(key: String) = if (containsKey(key)) getCharArray(key) else null
fun Bundle.getShortOrNull(key: String) = if (containsKey(key)) getShort(key) else null
fun Bundle.getShortArrayOrNull(key: String) = if (containsKey(key)) getShortArray(key) else null
fun Bundle.getIntOrNull(key: String) = if (containsKey(key)) getInt(key) else null
fun Bundle.getIntArrayOrNull(key: String) = if (containsKey(key)) getIntArray(key) else null
fun Bundle.getLongOrNull(key: String) = if (containsKey(key)) getLong(key) else null
fun Bundle.getLongArrayOrNull(key: String) = if (containsKey(key)) getLongArray(key) else null
fun Bundle.getFloatOrNull(key: String) = if (containsKey(key)) getFloat(key) else null
fun Bundle.getFloatArrayOrNull(key: String) = if (containsKey(key)) getFloatArray(key) else null
fun Bundle.getDoubleOrNull(key: String) = if (containsKey(key)) getDouble(key) else null
fun Bundle.getDoubleArrayOrNull(key: String) = if (containsKey(key)) getDoubleArray(key) else null
/**
 * For object types the plain getter already returns null for a missing key, so here the check just
 * keeps the same shape as the primitive forms.
 */
fun Bundle.getStringOrNull(key: String) = if (containsKey(key)) getString(key) else null
fun Bundle.getStringArrayOrNull(key: String) = if (containsKey(key)) getStringArray(key) else null
