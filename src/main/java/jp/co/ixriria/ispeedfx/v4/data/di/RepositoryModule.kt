/*
 * Hilt module, installed in the singleton component, that tells the injector how to build
 * UserPreferencesRepository from a UserDataStore so classes such as MainViewModel can receive it.
 */
package jp.co.ixriria.ispeedfx.v4.data.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository

@Module
@InstallIn(SingletonComponent::class)
object RepositoryModule {

    /**
     * Provides DataStore implementation of [UserPreferencesRepository]
     */
    @Provides
    @Singleton
    fun provideUserPreferencesRepository(
        dataStore: UserDataStore
    ): UserPreferencesRepository {
        // Because this provider is scoped @Singleton, the constructor runs once and every
        // injection site shares that instance.
        return UserPreferencesRepository(
            dataStore
        )
    }
}
