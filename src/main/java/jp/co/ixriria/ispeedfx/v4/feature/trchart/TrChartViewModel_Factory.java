/*
 * Creates TrChartViewModel instances for Dagger. get() fetches a UserPreferencesRepository from
 * its provider, then newInstance calls the view model's constructor with it. create wraps a
 * provider in a new factory.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

import dagger.internal.Factory;
import dagger.internal.Provider;

import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository;

public final class TrChartViewModel_Factory implements Factory<TrChartViewModel> {
  private final Provider<UserPreferencesRepository> userPreferencesRepositoryProvider;

  public TrChartViewModel_Factory(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public TrChartViewModel get() {
    // A new view model is constructed on each call; this factory keeps no instance.
    return newInstance(userPreferencesRepositoryProvider.get());
  }

  public static TrChartViewModel_Factory create(
      Provider<UserPreferencesRepository> userPreferencesRepositoryProvider) {
    return new TrChartViewModel_Factory(userPreferencesRepositoryProvider);
  }

  /**
   * Callers that already hold a repository can build the view model through this method without
   * going through a provider.
   */
  public static TrChartViewModel newInstance(UserPreferencesRepository userPreferencesRepository) {
    return new TrChartViewModel(userPreferencesRepository);
  }
}
