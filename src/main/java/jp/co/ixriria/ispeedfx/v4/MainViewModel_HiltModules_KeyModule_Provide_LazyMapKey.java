/*
 * Holds the same MainViewModel class name string as the binds entry, here for KeyModule's provide
 * entry.
 */
package jp.co.ixriria.ispeedfx.v4;

public final class MainViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName = "jp.co.ixriria.ispeedfx.v4.MainViewModel";
}
