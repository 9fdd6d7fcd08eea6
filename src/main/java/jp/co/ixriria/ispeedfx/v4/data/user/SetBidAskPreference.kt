/*
 * Saves the bid/ask choice into user preferences as the BidAsk raw value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal suspend fun MutablePreferences.setBidAskPreference(bidAsk: BidAsk) {
    // Overwrites any prior value.
    this[PreferencesKeys.BID_ASK_RAW_VALUE] = bidAsk.rawValue
}
