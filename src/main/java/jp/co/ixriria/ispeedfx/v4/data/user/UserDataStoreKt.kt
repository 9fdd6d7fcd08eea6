/*
 * Extension functions read one key from a flow of preferences, either as an ongoing flow or as one
 * suspended read. getData builds on getDataFlow, so both share its IOException handling and its
 * default fallback.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

fun <T> Flow<Preferences>.getDataFlow(
    key: Preferences.Key<T>,
    defaultValue: T
): Flow<T> = this
    // Read failures are treated as empty preferences; other errors propagate
    .catch { e ->
        if (e is IOException) {
            emit(emptyPreferences())
        } else {
            throw e
        }
    }
    .map { preference ->
        preference[key] ?: defaultValue
    }

/**
 * Emits null when the key is absent, so callers can tell an unset value from a default.
 */
fun <T> Flow<Preferences>.getDataOrNullFlow(
    key: Preferences.Key<T>,
): Flow<T?> = this
    // Read failures are treated as empty preferences; other errors propagate
    .catch { e ->
        if (e is IOException) {
            emit(emptyPreferences())
        } else {
            throw e
        }
    }
    .map { preference ->
        preference[key]
    }

/**
 * Takes only the first emission; the elvis also returns defaultValue when the flow completes
 * without emitting anything.
 */
suspend fun <T> Flow<Preferences>.getData(
    key: Preferences.Key<T>,
    defaultValue: T
): T = getDataFlow(key, defaultValue).firstOrNull() ?: defaultValue
