/*
 * Hilt module that gives the singleton graph two preferences DataStores, each backed by its own
 * file in the app's files directory; a consumer picks one by injecting DataStore<Preferences> with
 * or without the user qualifier.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
class DataStoreModule {

    /**
     * Singleton scope matters because DataStore allows only one active instance per file in a
     * process.
     */
    @Provides
    @Singleton
    fun provideDataStore(
        @ApplicationContext context: Context,
    ): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = {
            context.preferencesDataStoreFile(
                name = DATA_STORE_FILE_NAME
            )
        })

    /**
     * The qualifier separates this binding from the unqualified one of the same type; without it
     * Hilt reports a duplicate binding.
     */
    @Provides
    @Singleton
    @UserDataStoreQualifier
    fun provideUserDataStore(
        @ApplicationContext context: Context,
    ): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = {
            context.preferencesDataStoreFile(
                name = USER_DATA_STORE_FILE_NAME
            )
        })

    companion object {
        private const val DATA_STORE_FILE_NAME = "datastore"
        private const val USER_DATA_STORE_FILE_NAME = "user_datastore"
    }
}
