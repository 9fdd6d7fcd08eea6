/*
 * Repeats the TrChartViewModel class name string from the binds entry, here for KeyModule's
 * provide entry.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart;

public final class TrChartViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TrChartViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartViewModel";
}
