/*
 * Wraps a DataStore<Preferences>, the type the DataStoreModule factory produces, into a
 * UserDataStore. get() pulls the DataStore from its provider and passes it to provideUserDataStore
 * on the stored UserDataStoreModule instance. Together these factories form a chain: Context, then
 * DataStore, then UserDataStore, then UserPreferencesRepository.
 */
package jp.co.ixriria.ispeedfx.v4.data.user;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class UserDataStoreModule_ProvideUserDataStoreFactory implements Factory<UserDataStore> {
  private final UserDataStoreModule module;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  public UserDataStoreModule_ProvideUserDataStoreFactory(UserDataStoreModule module,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    this.module = module;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public UserDataStore get() {
    // Every call fetches the DataStore and invokes the module again. Any sharing of the resulting
    // UserDataStore depends on scoping applied outside this class.
    return provideUserDataStore(module, dataStoreProvider.get());
  }

  public static UserDataStoreModule_ProvideUserDataStoreFactory create(UserDataStoreModule module,
      Provider<DataStore<Preferences>> dataStoreProvider) {
    return new UserDataStoreModule_ProvideUserDataStoreFactory(module, dataStoreProvider);
  }

  public static UserDataStore provideUserDataStore(UserDataStoreModule instance,
      DataStore<Preferences> dataStore) {
    // A null result from the module method raises a NullPointerException here instead of
    // propagating into dependent objects.
    return Preconditions.checkNotNullFromProvides(instance.provideUserDataStore(dataStore));
  }
}
