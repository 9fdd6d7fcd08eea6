/*
 * Hilt module that wraps a DataStore of preferences, tagged with UserDataStoreQualifier, in one
 * app-wide UserDataStore singleton. Hilt needs a binding with that qualifier to build it.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class UserDataStoreModule {

    @Provides
    @Singleton
    fun provideUserDataStore(
        @UserDataStoreQualifier
        dataStore: DataStore<Preferences>
    ): UserDataStore {
        return UserDataStore(dataStore)
    }
}
