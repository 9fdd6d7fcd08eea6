/*
 * Exposes KeyModule's constant true value as a Factory<Boolean>. create() returns one shared
 * instance, held in a nested holder class that the JVM initializes on first access.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

import dagger.internal.Factory;

public final class TrChartViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static TrChartViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TrChartViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TrChartViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TrChartViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
