/*
 * Converts string lists to and from JSON text with Gson; the top-level parse function delegates to
 * the extension.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

fun List<String>.toJsonString(): String = Gson().toJson(this)

@Suppress("ktlint:standard:property-naming")
fun String.fromJsonStringList(): List<String> {
    // The anonymous TypeToken subclass keeps the List<String> type at runtime, which a plain class
    // literal would lose to erasure.
    val Type: Type = object : TypeToken<List<String>>() {}.type
    return Gson().fromJson(this, Type)
}

@JvmName("fromJsonStringListOf")
fun fromJsonStringList(json: String): List<String> = json.fromJsonStringList()
