package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

// I/O failures while reading fall back to empty preferences; anything else is rethrown.
internal suspend fun FlowCollector<Preferences>.handleChartSettingsError(e: Throwable) {
  // Downstream receives an empty Preferences in place of the exception; other errors still reach
  // the collector.
  when (e) {
    is IOException -> emit(emptyPreferences())
    else -> throw e
  }
}
