/*
 * Produces the preferences DataStore from an Android Context. get() asks its provider for the
 * Context and calls provideUserDataStore on the DataStoreModule object supplied at construction. A
 * null result from that module method fails immediately instead of being returned.
 */
package jp.co.ixriria.ispeedfx.v4.data.user;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class DataStoreModule_ProvideUserDataStoreFactory implements Factory<DataStore<Preferences>> {
  /**
   * The module object is stored because provideUserDataStore is called on this instance rather
   * than on a static singleton.
   */
  private final DataStoreModule module;

  private final Provider<Context> contextProvider;

  public DataStoreModule_ProvideUserDataStoreFactory(DataStoreModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is fetched afresh on each call and passed straight through; this factory caches
    // neither it nor the resulting DataStore.
    return provideUserDataStore(module, contextProvider.get());
  }

  public static DataStoreModule_ProvideUserDataStoreFactory create(DataStoreModule module,
      Provider<Context> contextProvider) {
    return new DataStoreModule_ProvideUserDataStoreFactory(module, contextProvider);
  }

  public static DataStore<Preferences> provideUserDataStore(DataStoreModule instance,
      Context context) {
    return Preconditions.checkNotNullFromProvides(instance.provideUserDataStore(context));
  }
}
