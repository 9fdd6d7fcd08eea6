/*
 * Holds the fully qualified class name of MainViewModel as a string, next to a static field of
 * type MainViewModel.
 */
package jp.co.ixriria.ispeedfx.v4;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.co.ixriria.ispeedfx.v4.MainViewModel";
}
