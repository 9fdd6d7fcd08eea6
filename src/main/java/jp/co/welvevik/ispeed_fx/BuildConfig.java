package jp.co.welvevik.ispeed_fx;

/**
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hk.com.rakuten.sec.iSPEED_FX";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "hkProd";
  public static final int VERSION_CODE = 400;
  public static final String VERSION_NAME = "2.23.3";
  // Fields from product flavor: hkProd
  public static final String FLAVOR_environ = "prod";
  public static final String FLAVOR_provider = "hk";
}
