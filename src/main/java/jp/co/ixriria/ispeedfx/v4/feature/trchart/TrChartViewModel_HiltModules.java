/*
 * Registers TrChartViewModel in Dagger's multibinding maps under one lazy class key. BindsModule
 * maps the key to the view model, typed as ViewModel. KeyModule maps the same key to a true
 * Boolean.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TrChartViewModel_HiltModules {
  private TrChartViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(TrChartViewModel.class)
    public abstract ViewModel binds(TrChartViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TrChartViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
