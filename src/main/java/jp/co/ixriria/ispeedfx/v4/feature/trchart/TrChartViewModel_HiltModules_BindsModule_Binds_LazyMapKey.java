/*
 * Stores the fully qualified TrChartViewModel class name as a string, beside a static field typed
 * TrChartViewModel.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

public final class TrChartViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static TrChartViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartViewModel";
}
