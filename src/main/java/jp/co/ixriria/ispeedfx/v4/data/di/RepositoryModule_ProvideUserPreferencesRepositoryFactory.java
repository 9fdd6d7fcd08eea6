/*
 * Builds a UserPreferencesRepository for Dagger. get() takes a UserDataStore from the injected
 * provider and passes it to the provider method on the RepositoryModule.INSTANCE singleton. The
 * static provideUserPreferencesRepository lets callers that already hold a data store skip the
 * provider.
 */
package jp.co.ixriria.ispeedfx.v4.data.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore;
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository;

public final class RepositoryModule_ProvideUserPreferencesRepositoryFactory implements Factory<UserPreferencesRepository> {
  private final Provider<UserDataStore> dataStoreProvider;

  public RepositoryModule_ProvideUserPreferencesRepositoryFactory(
      Provider<UserDataStore> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public UserPreferencesRepository get() {
    // The provider is asked again on every get(), so whether repositories share a data store
    // depends on that provider's scoping, not on this factory.
    return provideUserPreferencesRepository(dataStoreProvider.get());
  }

  public static RepositoryModule_ProvideUserPreferencesRepositoryFactory create(
      Provider<UserDataStore> dataStoreProvider) {
    return new RepositoryModule_ProvideUserPreferencesRepositoryFactory(dataStoreProvider);
  }

  public static UserPreferencesRepository provideUserPreferencesRepository(
      UserDataStore dataStore) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // no null repository leaves this factory.
    return Preconditions.checkNotNullFromProvides(RepositoryModule.INSTANCE.provideUserPreferencesRepository(dataStore));
  }
}
