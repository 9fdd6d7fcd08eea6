/*
 * Stores the Boolean given at construction under the skip-order-confirmation key of the passed
 * MutablePreferences, overwriting any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

/**
 * 注文確認スキップの編集クラス
 */
internal class SkipOrderConfirmationEditor(
    private val skipOrderConfirmation: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.SKIP_ORDER_CONFIRMATION] = skipOrderConfirmation
    }
}
